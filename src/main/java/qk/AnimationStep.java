package qk;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask;

/**
 * One step of a panel animation: its tasks run together, and when the last one ends the step's
 * callback runs. Null tasks in the list are skipped; a step with no task ends at once.
 */
public class AnimationStep {
    private final List<AnimatorTask> tasks = new ArrayList<>();
    private final AnimatorTask.AnimationCallback callback;
    private int running;

    public AnimationStep(List<AnimatorTask> tasks, AnimatorTask.AnimationCallback callback) {
        if (tasks != null) {
            for (AnimatorTask task : tasks) {
                if (task != null) {
                    this.tasks.add(task);
                }
            }
        }
        this.callback = callback;
    }

    /**
     * Starts the tasks; next runs after the step's own callback.
     */
    public void run(Runnable next) {
        running = tasks.size();
        if (running == 0) {
            finish(next);
            return;
        }
        for (AnimatorTask task : tasks) {
            task.setOnEndCallback(() -> {
                running--;
                if (running == 0) {
                    finish(next);
                }
            });
            task.start();
        }
    }

    private void finish(Runnable next) {
        if (callback != null) {
            callback.onComplete();
        }
        if (next != null) {
            next.run();
        }
    }
}
