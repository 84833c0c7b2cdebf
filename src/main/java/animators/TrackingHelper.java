package animators;

import java.util.Queue;

import qk.AnimationStep;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask.AnimationCallback;

/**
 * Runs two queues of animation steps one after the other, each step after the one before it has
 * ended, with a callback at the end or between the two.
 */
public class TrackingHelper {

    /**
     * The start queue runs first, then the end queue, then onEnd.
     */
    public void runTransition(Queue<AnimationStep> end, Queue<AnimationStep> start,
                              AnimationCallback onEnd) {
        runQueue(start, () -> runQueue(end, () -> {
            if (onEnd != null) {
                onEnd.onComplete();
            }
        }));
    }

    /**
     * The hide queue runs, then the transition (the screen's content changes), then the show
     * queue.
     */
    public void start(Queue<AnimationStep> show, Queue<AnimationStep> hide,
                      AnimationCallback transition) {
        runQueue(hide, () -> {
            if (transition != null) {
                transition.onComplete();
            }
            runQueue(show, () -> {
            });
        });
    }

    public void runAnimation(Queue<AnimationStep> show, Queue<AnimationStep> hide,
                             AnimationCallback transition) {
        start(show, hide, transition);
    }

    public void runSteps(Queue<AnimationStep> hide, Queue<AnimationStep> show,
                         AnimationCallback transition) {
        start(show, hide, transition);
    }

    private void runQueue(Queue<AnimationStep> steps, Runnable then) {
        AnimationStep step = steps == null ? null : steps.poll();
        if (step == null) {
            then.run();
        } else {
            step.run(() -> runQueue(steps, then));
        }
    }
}
