package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import dragparams.DragParams;
import ru.zenrenix.taxophone.view.view.main_menu.MenuActionListener;

/**
 * Moves the main menu's container between its resting heights: expanded (TOP_POSITION), the main
 * screen (MAIN_POSITION and PRE_POSITION) and collapsed to nothing (BOTTOM_POSITION), animated or
 * at once, and lets the finger drag it between them. An unknown main or expanded height (0) leaves
 * the container at its own height.
 */
public class BaseDragAnimator2 extends BaseDragAnimator {
    private static final long DURATION = 200;

    private final View menu;
    private View draggedView;
    private Position position = Position.NONE;
    private State state = State.MAIN_SCREEN;
    private int targetHeight;
    private int expandedHeight;
    private ValueAnimator animator;
    private AnimatorTask.Action endAction;
    private boolean expandable = true;
    private int heightBeforeDrag;

    public BaseDragAnimator2(View menu) {
        this.menu = menu;
    }

    /**
     * Attaches the view and sets it to the height of the current position: a screen placed at the
     * top (the address search, the pager's pages) takes the expanded height.
     */
    public void attachView(View view) {
        draggedView = view;
        applyHeight(heightOf(position));
    }

    public void attachTo(View view) {
        attachView(view);
    }

    public void applyTo(View view) {
        attachView(view);
    }

    /**
     * The content of the dragged container, or the dragged view itself when it holds none.
     */
    public Object getDraggedView() {
        if (draggedView instanceof ViewGroup && ((ViewGroup) draggedView).getChildCount() > 0) {
            return ((ViewGroup) draggedView).getChildAt(0);
        }
        return draggedView;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * Sets the position and puts the attached view at its height at once.
     */
    public void moveTo(Position position) {
        this.position = position;
        applyHeight(heightOf(position));
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setTargetHeight(int height) {
        targetHeight = height;
    }

    public void setExpandedHeight(int height) {
        expandedHeight = height;
    }

    /**
     * Above this height a swipe down can collapse the menu.
     */
    public int getThresholdHeight() {
        return targetHeight;
    }

    /**
     * Animates the attached view to the state's height; then, run or thenRun give what runs at the
     * end.
     */
    public BaseDragAnimator2 animateTo(State state) {
        stopAnimation();
        this.state = state;
        position = positionOf(state);
        int height = heightOf(position);
        if (draggedView == null || height == ViewGroup.LayoutParams.WRAP_CONTENT
                || draggedView.getHeight() == height) {
            applyHeight(height);
            return this;
        }
        animator = ValueAnimator.ofInt(draggedView.getHeight(), height);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation ->
                AnimationUtils.setHeight(draggedView, (int) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                AnimatorTask.Action action = endAction;
                endAction = null;
                if (action != null) {
                    action.run();
                }
            }
        });
        animator.start();
        return this;
    }

    /**
     * Runs the action when the animation started by animateTo ends, or now when none runs.
     */
    public void run(AnimatorTask.Action action) {
        if (animator == null) {
            action.run();
        } else {
            endAction = action;
        }
    }

    public void thenRun(AnimatorTask.Action action) {
        run(action);
    }

    public void then(AnimatorTask.Action action) {
        run(action);
    }

    /**
     * Stops a running animation where it is; its end action does not run.
     */
    public void stopAnimation() {
        endAction = null;
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    /**
     * Fades both views in (the second may be null), then runs the action.
     */
    public void animateAppearance(View first, View second, AnimatorTask.Action action) {
        if (second != null) {
            second.animate().alpha(1f).setDuration(DURATION).start();
        }
        first.animate().alpha(1f).setDuration(DURATION).withEndAction(action::run).start();
    }

    /**
     * The finger left the view: an animation still running on it stops.
     */
    public void release(View view) {
        if (view == draggedView) {
            stopAnimation();
        }
    }

    /**
     * Down starts a drag and holds the attached view at its shown height (a touch that never moves
     * it gives the view its own height back), a move resizes it by the finger's travel (no higher
     * than the expanded height, or the main height when the params do not allow expanding), and up
     * settles it: expanded when last moving up, else the main screen or, below half of it,
     * collapsed. Without a known expanded height the menu's own height is the limit. The menu hears
     * onClose once a gesture, at its first move, while the position is still where the drag began
     * (as PanelDragAnimator's onDragStarted), then of the settle before its animation starts:
     * onRefresh2 for expanded, onReset for the main screen.
     */
    public void handleTouch(DragParams params, MenuActionListener listener) {
        MotionEvent event = params.event;
        if (event == null || draggedView == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopAnimation();
                expandable = params.expandable;
                lastTouchY = (int) event.getRawY();
                moveDirection = MoveDirection.NONE;
                heightBeforeDrag = draggedView.getLayoutParams().height;
                AnimationUtils.setHeight(draggedView, draggedView.getHeight());
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastTouchY == -1) {
                    lastTouchY = (int) event.getRawY();
                    break;
                }
                updateMoveDirection(event);
                if (!dragStarted && moveDirection != MoveDirection.NONE) {
                    dragStarted = true;
                    listener.onClose();
                }
                int limit = !expandable ? targetHeight
                        : expandedHeight > 0 ? expandedHeight : this.menu.getHeight();
                int height = draggedView.getHeight() + lastTouchY - (int) event.getRawY();
                if (limit > 0) {
                    height = Math.min(height, limit);
                }
                AnimationUtils.setHeight(draggedView, Math.max(height, 0));
                lastTouchY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (lastTouchY != -1 && moveDirection != MoveDirection.NONE) {
                    if (moveDirection == MoveDirection.MOVE_UP && expandable) {
                        listener.onRefresh2();
                        animateTo(State.EXPANDED);
                    } else if (draggedView.getHeight() >= targetHeight / 2) {
                        listener.onReset();
                        animateTo(State.MAIN_SCREEN);
                    } else {
                        animateTo(State.COLLAPSE);
                    }
                } else {
                    AnimationUtils.setHeight(draggedView, heightBeforeDrag);
                }
                lastTouchY = -1;
                dragStarted = false;
                moveDirection = MoveDirection.NONE;
                break;
        }
    }

    private static Position positionOf(State state) {
        switch (state) {
            case EXPANDED:
                return Position.TOP_POSITION;
            case COLLAPSE:
                return Position.BOTTOM_POSITION;
            case PRE_SCREEN:
                return Position.PRE_POSITION;
            default:
                return Position.MAIN_POSITION;
        }
    }

    private int heightOf(Position position) {
        int height;
        if (position == Position.BOTTOM_POSITION) {
            return 0;
        } else if (position == Position.TOP_POSITION) {
            height = expandedHeight;
        } else {
            height = targetHeight;
        }
        return height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private void applyHeight(int height) {
        if (draggedView != null && position != Position.NONE) {
            AnimationUtils.setHeight(draggedView, height);
        }
    }
}
