package animators;

import java.util.Queue;

import qk.AnimationStep;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask.AnimationCallback;

/**
 * Runs two queues of animation steps one after the other, each step after the one before it has
 * ended, then a closing callback.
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
     * The hide queue runs, then the show queue (which readies the panels), then the transition
     * puts the new screen's content in place.
     */
    public void start(Queue<AnimationStep> show, Queue<AnimationStep> hide,
                      AnimationCallback transition) {
        runTransition(show, hide, transition);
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
