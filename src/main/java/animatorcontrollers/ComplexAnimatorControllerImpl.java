package animatorcontrollers;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import holders.DragHolder;
import qk.AnimationStep;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask.AnimationCallback;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;

/**
 * The step queues ("links") of a screen made of a background overlay and a middle panel:
 * fading the overlay (R.id.background_view) in or out, and switching the middle panel
 * (R.id.middle_container) to another display mode.
 */
public class ComplexAnimatorControllerImpl extends ComplexAnimatorController {
    private static final long DURATION = 150;
    private ViewGroup root;

    public ComplexAnimatorControllerImpl(ViewGroup root) {
        this.root = root;
    }

    /**
     * Called once the root is laid out: its height is the most the panels may take.
     */
    public void attach(ViewGroup root) {
        this.root = root;
        maxHeight = root.getHeight();
    }

    public Queue<AnimationStep> getEmptyLink() {
        return new LinkedList<>();
    }

    /**
     * The overlay fades to visible or invisible, then onEnd runs. With no overlay only onEnd
     * runs.
     */
    public Queue<AnimationStep> createOverlayLink(boolean visible, AnimationCallback onEnd) {
        View overlay = root.findViewById(R.id.background_view);
        if (overlay == null) {
            return single(null, onEnd);
        }
        DragHolder holder = new DragHolder();
        holder.alphaView = overlay;
        return buildFadeQueue(holder, visible, onEnd);
    }

    /**
     * The middle panel fades out and onStart runs; then, unless the mode is NONE, it fades back in,
     * and onEnd runs.
     */
    public Queue<AnimationStep> createDisplayModeLink(BundlesStatusActivity.DisplayMode mode,
                                                      AnimationCallback onStart,
                                                      AnimationCallback onEnd) {
        View middle = root.findViewById(R.id.middle_container);
        Queue<AnimationStep> link = new LinkedList<>();
        AnimatorTask fadeOut = middle == null ? null
                : AnimationUtils.createAnimatorTask(middle, AnimationUtils.AnimatedProperty.ALPHA,
                Float.NaN, 0, DURATION);
        link.addAll(single(fadeOut, onStart));
        AnimatorTask fadeIn = middle == null || mode == BundlesStatusActivity.DisplayMode.NONE ? null
                : AnimationUtils.createAnimatorTask(middle, AnimationUtils.AnimatedProperty.ALPHA,
                0, 1, DURATION);
        link.addAll(single(fadeIn, onEnd));
        return link;
    }

    private static Queue<AnimationStep> single(AnimatorTask task, AnimationCallback callback) {
        List<AnimatorTask> tasks = new ArrayList<>();
        tasks.add(task);
        Queue<AnimationStep> link = new LinkedList<>();
        link.offer(new AnimationStep(tasks, callback));
        return link;
    }
}
