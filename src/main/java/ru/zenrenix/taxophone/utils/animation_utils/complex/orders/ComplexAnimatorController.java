/*
 * Builds FIFO queues of AnimationStep objects that animate the alpha and height of a DragHolder's
 * views for expand, collapse, select, status, chat and bottom-block transitions. getAnimationQueue
 * picks a builder by Animation constant and wraps the caller's callbacks in a list; each builder
 * asks getCallback for the entry whose position matches the step's slot. Start heights come from
 * the views when the queue is built, so a queue reflects the layout at that moment. The
 * bottom-block collapse and expand builders share state through the bottom container's view tag:
 * collapse stores the height and expand reads it back through getIntTag.
 */
package ru.zenrenix.taxophone.utils.animation_utils.complex.orders;

import static ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.ALPHA;
import static ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.HEIGHT;

import android.content.res.Resources;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.util.DisplayUtils;

import holders.DragHolder;

import qk.AnimationStep;
import qk.BaseAnimatorController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask.AnimationCallback;

import logging.ErrorReporter;

public class ComplexAnimatorController extends BaseAnimatorController {

    @Keep
    public enum Animation {
        EXPAND,
        STATUS,
        SELECT,
        COLLAPSE,
        ACCELERATE_EXPAND,
        ACCELERATE_SEMI_EXPAND,
        CANCEL_EXPAND,
        ACCELERATE_COLLAPSE,
        CHAT_EXPAND,
        COLLAPSE_BOTTOM_BLOCK,
        EXPAND_BOTTOM_BLOCK,
    }

    /**
     * Every Animation constant has its own case. A null type makes the switch throw
     * NullPointerException. Callbacks are matched to steps by position, so the caller must pass
     * them in step order, for example (onFade, onResize).
     */
    public Queue<AnimationStep> getAnimationQueue(@NonNull DragHolder holder, Animation type, AnimationCallback... animationCallbacks) {
        // The list is read-only, so a builder cannot add or remove callbacks and shift the
        // index-to-step mapping for the others.
        final List<AnimationCallback> animationCallbackList = Collections.unmodifiableList(Arrays.asList(animationCallbacks));

        switch (type) {
            case EXPAND:
                return buildExpand(holder, animationCallbackList);
            case COLLAPSE:
                return buildCollapse(holder, animationCallbackList);
            case SELECT:
                return buildSelect(holder, animationCallbackList);
            case STATUS:
                return buildStatus(holder, animationCallbackList);
            case ACCELERATE_EXPAND:
                return buildAccelerateExpand(holder, animationCallbackList);
            case ACCELERATE_SEMI_EXPAND:
                return buildAccelerateSemiExpand(holder, animationCallbackList);
            case CANCEL_EXPAND:
                return buildCancelExpand(holder, animationCallbackList);
            case ACCELERATE_COLLAPSE:
                return buildAccelerateCollapse(holder, animationCallbackList);
            case CHAT_EXPAND:
                return buildChatExpand(holder, animationCallbackList);
            case EXPAND_BOTTOM_BLOCK:
                return buildExpandBottomBlock(holder, animationCallbackList);
            case COLLAPSE_BOTTOM_BLOCK:
                return buildCollapseBottomBlock(holder, animationCallbackList);
        }

        // Lets the method compile. Every current constant returns earlier.
        return new LinkedList<>();
    }

    /**
     * Fades the footer out, then shrinks the top container to the order's info text height. A top
     * margin is added when the holder has one.
     */
    public Queue<AnimationStep> buildCollapse(DragHolder holder, final List<AnimationCallback> animationCallbackList) {
        final Queue<AnimationStep> animationEngine = new LinkedList<>();

        // The callback indices stay fixed, so when footerView is null only the callback at index 1
        // is attached and the one at index 0 is never used.
        if (holder.footerView != null) {
            final List<AnimatorTask> step1 = new ArrayList<>();
            step1.add(AnimationUtils.createAnimatorTask(holder.footerView, ALPHA,
                    1, 0,
                    300 / 2));
            animationEngine.offer(new AnimationStep(step1, getCallback(animationCallbackList, 0)));
        }

        final List<AnimatorTask> step2 = new ArrayList<>();
        // Target example: info text height 120 plus a normal_margin of 16 gives 136. When
        // hasTopMargin is false the target is 120. The margin is cast to int, so any fraction of a
        // pixel is dropped.
        step2.add(AnimationUtils.createAnimatorTask(holder.topContainer, HEIGHT,
                holder.topContainer.getMeasuredHeight(),
                holder.orderContent.getInfoTextHeight() + (holder.hasTopMargin ? (int) resources.getDimension(R.dimen.normal_margin) : 0),
                300 / 2));
        animationEngine.offer(new AnimationStep(step2, getCallback(animationCallbackList, 1)));

        return animationEngine;
    }

    /**
     * Returns one step that fades alphaView in or out over 400. The fade always starts from a
     * fixed end value (0 or 1), not from the view's current alpha.
     */
    public @NonNull Queue<AnimationStep> buildFadeQueue(@NonNull DragHolder holder, boolean isVisible, AnimationCallback animationCallback) {
        final Queue<AnimationStep> animationEngine = new LinkedList<>();

        final List<AnimatorTask> step1 = new ArrayList<>();
        AnimatorTask animatorTask = null;
        // The task is created only when the view is not already at the target end. Otherwise
        // animatorTask stays null and that value is still added to the step list.
        if (isVisible) {
            if (holder.alphaView.getAlpha() < 1) {
                animatorTask = AnimationUtils.createAnimatorTask(holder.alphaView, ALPHA, 0, 1, 400);
            }
        } else {
            if (holder.alphaView.getAlpha() > 0) {
                animatorTask = AnimationUtils.createAnimatorTask(holder.alphaView, ALPHA, 1, 0, 400);
            }
        }

        step1.add(animatorTask);
        animationEngine.offer(new AnimationStep(step1, animationCallback));

        return animationEngine;
    }

    /**
     * Hides the order's info text in two steps. First it fades the text, then it collapses the
     * text height to 0 while resizing the top container.
     */
    public Queue<AnimationStep> buildSelect(DragHolder holder, final List<AnimationCallback> animationCallbackList) {
        final Queue<AnimationStep> animationEngine = new LinkedList<>();

        final List<AnimatorTask> step1 = new ArrayList<>();
        step1.add(AnimationUtils.createAnimatorTask(holder.orderContent.getTextInfoView(), ALPHA,
                1, 0,
                300 / 2));
        animationEngine.offer(new AnimationStep(step1, getCallback(animationCallbackList, 0)));

        final List<AnimatorTask> step2 = new ArrayList<>();
        // The text view's start height comes from getHeight, which is its laid-out size. The top
        // container uses getMeasuredHeight instead.
        step2.add(AnimationUtils.createAnimatorTask(holder.orderContent.getTextInfoView(), HEIGHT,
                holder.orderContent.getTextInfoView().getHeight(), 0,
                300 / 2));
        // In selection mode the container settles at the selection item height. Otherwise it
        // settles at the plain info text height.
        step2.add(AnimationUtils.createAnimatorTask(holder.topContainer, HEIGHT,
                holder.topContainer.getMeasuredHeight(),
                holder.selectionMode ? holder.orderContent.getItemHeightForSelection() : holder.orderContent.getInfoTextHeight(),
                300 / 2));
        animationEngine.offer(new AnimationStep(step2, getCallback(animationCallbackList, 1)));

        return animationEngine;
    }

    /**
     * Returns the animation item height, reduced by the driver photo size and two small margins
     * when the holder shows a photo. Example: 400 - 64 - 8 - 8 = 320.
     */
    private int getItemHeight(@NonNull DragHolder holder) {
        if (holder.hasDriverPhoto) {
            final Resources resources = TaxophoneApplication.getApplication().getResources();

            // Each dimension is cast to int on its own, so fractional pixels are dropped per term
            // before subtracting.
            return holder.orderContent.getItemHeightForAnimation() - (int) resources.getDimension(R.dimen.driver_photo_size) - (int) resources.getDimension(R.dimen.small_margin) - (int) resources.getDimension(R.dimen.small_margin);
        }
        return holder.orderContent.getItemHeightForAnimation();
    }

    /**
     * Unlike buildCollapse and buildExpand, this builder adds the footer fade with no null check,
     * so both steps are always queued and callbacks 0 and 1 are both attached.
     */
    public Queue<AnimationStep> buildStatus(DragHolder holder, List<AnimationCallback> animationCallbackList) {
        final Queue<AnimationStep> animationEngine = new LinkedList<>();
        final List<AnimatorTask> step1 = new ArrayList<>();

        step1.add(AnimationUtils.createAnimatorTask(holder.footerView, ALPHA,
                1, 0,
                300 / 2));
        animationEngine.offer(new AnimationStep(step1, getCallback(animationCallbackList, 0)));
        final List<AnimatorTask> step2 = new ArrayList<>();
        // Start height uses getHeight here, while the collapse and expand builders use
        // getMeasuredHeight.
        step2.add(AnimationUtils.createAnimatorTask(holder.topContainer, HEIGHT,
                holder.topContainer.getHeight(),
                getItemHeight(holder),
                300 / 2));
        animationEngine.offer(new AnimationStep(step2, getCallback(animationCallbackList, 1)));

        return animationEngine;
    }

    /**
     * Fades the footer, then grows the top container to fill the available height left after the
     * bottom container.
     */
    public Queue<AnimationStep> buildExpand(DragHolder holder, List<AnimationCallback> animationCallbackList) {
        final Queue<AnimationStep> animationEngine = new LinkedList<>();

        if (holder.footerView != null) {
            final List<AnimatorTask> step1 = new ArrayList<>();
            step1.add(AnimationUtils.createAnimatorTask(holder.footerView, ALPHA,
                    1, 0,
                    300 / 2));
            animationEngine.offer(new AnimationStep(step1, getCallback(animationCallbackList, 0)));
        }

        final List<AnimatorTask> step2 = new ArrayList<>();
        // Example: maxHeight 1000, heightOffset 100 and a bottom container of 200 give a target of
        // 700. maxHeight, heightOffset and resources are inherited, as this class does not declare
        // them.
        step2.add(AnimationUtils.createAnimatorTask(holder.topContainer, HEIGHT,
                holder.topContainer.getMeasuredHeight(),
                maxHeight - heightOffset - holder.bottomContainer.getMeasuredHeight(),
                300 / 2));
        animationEngine.offer(new AnimationStep(step2, getCallback(animationCallbackList, 1)));

        return animationEngine;
    }


    /**
     * Fades the first child of both containers, then collapses the top to 0 and grows the bottom
     * to the full maxHeight, ignoring heightOffset.
     */
    private @NonNull Queue<AnimationStep> buildChatExpand(@NonNull DragHolder holder, List<AnimationCallback> animationCallbackList) {
        final Queue<AnimationStep> animationEngine = new LinkedList<>();
        final List<AnimatorTask> step1 = new ArrayList<>();
        // getChildAt(0) returns null when a container has no children, so both containers are
        // expected to hold their content view at index 0.
        step1.add(AnimationUtils.createAnimatorTask(holder.topContainer.getChildAt(0),
                ALPHA, 1, 0,
                300 / 2));
        step1.add(AnimationUtils.createAnimatorTask(holder.bottomContainer.getChildAt(0),
                ALPHA, 1, 0,
                300 / 2));

        animationEngine.offer(new AnimationStep(step1, getCallback(animationCallbackList, 0)));
        final List<AnimatorTask> step2 = new ArrayList<>();
        step2.add(AnimationUtils.createAnimatorTask(holder.topContainer, HEIGHT,
                holder.topContainer.getMeasuredHeight(),
                0,
                300 / 2));

        step2.add(AnimationUtils.createAnimatorTask(holder.bottomContainer, HEIGHT,
                holder.bottomContainer.getHeight(),
                maxHeight,
                300 / 2));

        animationEngine.offer(new AnimationStep(step2, getCallback(animationCallbackList, 1)));

        return animationEngine;
    }

    /**
     * The reverse of buildChatExpand. The top container takes maxHeight - heightOffset and the
     * bottom collapses to 0. CANCEL_EXPAND reuses this queue.
     */
    private @NonNull Queue<AnimationStep> buildAccelerateExpand(@NonNull DragHolder holder, List<AnimationCallback> animationCallbackList) {
        final Queue<AnimationStep> animationEngine = new LinkedList<>();

        final List<AnimatorTask> step1 = new ArrayList<>();
        step1.add(AnimationUtils.createAnimatorTask(holder.topContainer.getChildAt(0),
                ALPHA, 1, 0,
                300 / 2));
        step1.add(AnimationUtils.createAnimatorTask(holder.bottomContainer.getChildAt(0),
                ALPHA, 1, 0,
                300 / 2));

        animationEngine.offer(new AnimationStep(step1, getCallback(animationCallbackList, 0)));

        final List<AnimatorTask> step2 = new ArrayList<>();
        step2.add(AnimationUtils.createAnimatorTask(holder.topContainer, HEIGHT,
                holder.topContainer.getMeasuredHeight(),
                maxHeight - heightOffset,
                300 / 2));
        step2.add(AnimationUtils.createAnimatorTask(holder.bottomContainer, HEIGHT,
                holder.bottomContainer.getHeight(),
                0,
                300 / 2));

        animationEngine.offer(new AnimationStep(step2, getCallback(animationCallbackList, 1)));

        return animationEngine;
    }

    /**
     * A faster version of buildAccelerateExpand. Each task runs for 100 instead of 150, and the
     * top stops at a third of the screen height.
     */
    private @NonNull Queue<AnimationStep> buildAccelerateSemiExpand(@NonNull DragHolder holder, List<AnimationCallback> animationCallbackList) {
        final Queue<AnimationStep> animationEngine = new LinkedList<>();

        final List<AnimatorTask> step1 = new ArrayList<>();
        step1.add(AnimationUtils.createAnimatorTask(holder.topContainer.getChildAt(0),
                ALPHA, 1, 0,
                100));
        step1.add(AnimationUtils.createAnimatorTask(holder.bottomContainer.getChildAt(0),
                ALPHA, 1, 0,
                100));

        animationEngine.offer(new AnimationStep(step1, getCallback(animationCallbackList, 0)));

        final List<AnimatorTask> step2 = new ArrayList<>();
        // Integer division. A 1920 screen height gives 640, and a 1000 height gives 333.
        step2.add(AnimationUtils.createAnimatorTask(holder.topContainer, HEIGHT,
                holder.topContainer.getHeight(),
                DisplayUtils.getScreenHeight() / 3,
                100));
        step2.add(AnimationUtils.createAnimatorTask(holder.bottomContainer, HEIGHT,
                holder.bottomContainer.getHeight(),
                0,
                100));

        animationEngine.offer(new AnimationStep(step2, getCallback(animationCallbackList, 1)));

        return animationEngine;
    }

    /**
     * Same steps and callback indices as ACCELERATE_EXPAND.
     */
    private @NonNull Queue<AnimationStep> buildCancelExpand(@NonNull DragHolder holder, List<AnimationCallback> animationCallbackList) {
        return buildAccelerateExpand(holder, animationCallbackList);
    }

    /**
     * Three steps in order. First it fades both containers' content, then it restores the heights
     * saved on the holder as expandedTopHeight and expandedBottomHeight, then it fades only the
     * bottom content back in. The top content is left at alpha 0 by this queue.
     */
    private @NonNull Queue<AnimationStep> buildAccelerateCollapse(@NonNull DragHolder holder, List<AnimationCallback> animationCallbackList) {
        final Queue<AnimationStep> animationEngine = new LinkedList<>();

        final List<AnimatorTask> step0 = new ArrayList<>();
        step0.add(AnimationUtils.createAnimatorTask(holder.topContainer.getChildAt(0),
                ALPHA, 1, 0,
                300 / 2));
        step0.add(AnimationUtils.createAnimatorTask(holder.bottomContainer.getChildAt(0),
                ALPHA, 1, 0,
                300 / 2));

        animationEngine.offer(new AnimationStep(step0, getCallback(animationCallbackList, 0)));

        final List<AnimatorTask> step1 = new ArrayList<>();
        step1.add(AnimationUtils.createAnimatorTask(holder.topContainer, HEIGHT,
                holder.topContainer.getHeight(),
                holder.expandedTopHeight,
                300 / 2));
        step1.add(AnimationUtils.createAnimatorTask(holder.bottomContainer, HEIGHT,
                holder.bottomContainer.getHeight(),
                holder.expandedBottomHeight,
                300 / 2));

        animationEngine.offer(new AnimationStep(step1, getCallback(animationCallbackList, 1)));

        final List<AnimatorTask> step2 = new ArrayList<>();
        step2.add(AnimationUtils.createAnimatorTask(holder.bottomContainer.getChildAt(0),
                ALPHA, 0, 1,
                300 / 2));
        // The only builder besides buildExpandBottomBlock that uses a third callback, at index 2.
        animationEngine.offer(new AnimationStep(step2, getCallback(animationCallbackList, 2)));

        return animationEngine;
    }

    /**
     * Reopens a bottom block hidden by buildCollapseBottomBlock, so that collapse must run first
     * to leave the height in the tag.
     */
    private Queue<AnimationStep> buildExpandBottomBlock(DragHolder holder, List<AnimationCallback> animationCallbackList) {
        final Queue<AnimationStep> animationEngine = new LinkedList<>();

        final List<AnimatorTask> step0 = new ArrayList<>();
        step0.add(AnimationUtils.createAnimatorTask(holder.bottomContainer.getChildAt(0),
                ALPHA, 1, 0,
                300 / 2));

        animationEngine.offer(new AnimationStep(step0, getCallback(animationCallbackList, 0)));

        final List<AnimatorTask> step1 = new ArrayList<>();
        // A missing or non-numeric tag yields 0. In that case the top keeps its height and the
        // bottom animates from 0 to 0.
        final int bottomBlockHeight = getIntTag(holder.bottomContainer);
        // The top gives up exactly the space the bottom regains. Example: top 500 and saved 200
        // give top 500 → 300 and bottom 0 → 200.
        step1.add(AnimationUtils.createAnimatorTask(holder.topContainer, HEIGHT,
                holder.topContainer.getHeight(),
                holder.topContainer.getHeight() - bottomBlockHeight,
                300 / 2));
        // The bottom starts from 0 rather than its current height, matching the height
        // buildCollapseBottomBlock leaves it at.
        step1.add(AnimationUtils.createAnimatorTask(holder.bottomContainer, HEIGHT,
                0,
                bottomBlockHeight,
                300 / 2));

        animationEngine.offer(new AnimationStep(step1, getCallback(animationCallbackList, 1)));

        final List<AnimatorTask> step2 = new ArrayList<>();
        // The content fades back in only after the resize step, so it does not show while the
        // block is still growing.
        step2.add(AnimationUtils.createAnimatorTask(holder.bottomContainer.getChildAt(0),
                ALPHA, 0, 1,
                300 / 2));
        animationEngine.offer(new AnimationStep(step2, getCallback(animationCallbackList, 2)));

        return animationEngine;
    }

    /**
     * Fades the bottom content out, then moves all of the bottom container's height into the top
     * container. The content stays at alpha 0 until buildExpandBottomBlock fades it in.
     */
    private Queue<AnimationStep> buildCollapseBottomBlock(DragHolder holder, List<AnimationCallback> animationCallbackList) {
        final Queue<AnimationStep> animationEngine = new LinkedList<>();

        final List<AnimatorTask> step0 = new ArrayList<>();
        step0.add(AnimationUtils.createAnimatorTask(holder.bottomContainer.getChildAt(0),
                ALPHA, 1, 0,
                300 / 2));

        animationEngine.offer(new AnimationStep(step0, getCallback(animationCallbackList, 0)));

        final List<AnimatorTask> step1 = new ArrayList<>();
        // Remember the block height so the expand animation can restore it
        holder.bottomContainer.setTag(holder.bottomContainer.getHeight());
        // Example: top 300 and bottom 200 give top 300 → 500 while the bottom goes 200 → 0, so the
        // total stays at 500.
        step1.add(AnimationUtils.createAnimatorTask(holder.topContainer, HEIGHT,
                holder.topContainer.getHeight(),
                holder.topContainer.getHeight() + holder.bottomContainer.getHeight(),
                300 / 2));
        step1.add(AnimationUtils.createAnimatorTask(holder.bottomContainer, HEIGHT,
                holder.bottomContainer.getHeight(),
                0,
                300 / 2));

        animationEngine.offer(new AnimationStep(step1, getCallback(animationCallbackList, 1)));

        return animationEngine;
    }

    /**
     * Reads a view tag as an int by parsing its string form, so both an Integer and a numeric
     * String work. A null tag returns 0. A tag that is not a number is reported through
     * ErrorReporter and also returns 0, so callers cannot tell a failure from a real 0.
     */
    public int getIntTag(View v) {
        Object tag = v.getTag();
        if (tag != null) {
            try {
                return Integer.parseInt(tag.toString());
            } catch (NumberFormatException e) {
                ErrorReporter.getInstance().report(e);
            }
        }
        return 0;
    }
}
