package layout;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.crew.CrewTypeManager;
import app.order.OrderManager;
import menustate.MenuDisplayingType;
import qk.AnimationStep;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask.AnimationCallback;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectorView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsView;

/**
 * Which panels of the main menu are shown (the crew type row, the tabs, the bottom view's
 * additional group), and the step queues that switch the menu's main container between screens:
 * hide steps fade the container out, show steps fade it (and the bottom view) back in. The callbacks
 * passed run one per step, in order.
 */
public class LayoutHelper {
    private static final long DURATION = 150;

    private final ViewGroup menuContainer;
    private final MenuView bottomView;
    private final PaymentOptionsView tabsView;
    private final CrewTypeSelectorView crewTypesView;
    private MenuDisplayingType state = MenuDisplayingType.NOTHING_SELECTED;
    private View selectedView;
    private ViewGroup pendingLayout;
    private boolean layoutReady;
    private int bottomViewHeight;

    public LayoutHelper(ViewGroup menuContainer, MenuView bottomView, PaymentOptionsView tabsView,
                        CrewTypeSelectorView crewTypesView) {
        this.menuContainer = menuContainer;
        this.bottomView = bottomView;
        this.tabsView = tabsView;
        this.crewTypesView = crewTypesView;
    }

    /**
     * Called on the menu's first layout; a container not measured yet is tried again after its
     * next layout pass.
     */
    public void updateLayout(ViewGroup container) {
        if (container.getHeight() == 0) {
            pendingLayout = container;
            container.post(() -> updateLayout(container));
            return;
        }
        pendingLayout = null;
        layoutReady = true;
        bottomViewHeight = AnimationUtils.measureHeight(bottomView);
    }

    public boolean isLayoutReady() {
        return layoutReady;
    }

    public ViewGroup getPendingLayout() {
        return pendingLayout;
    }

    public int getBottomViewHeight() {
        return bottomViewHeight > 0 ? bottomViewHeight : AnimationUtils.measureHeight(bottomView);
    }

    // The crew type row is shown when there is a choice of crew types and the order does not
    // hide the choice.
    public boolean hasCrewTypes() {
        List<CrewType> types = CrewTypeManager.getInstance().getFilteredCrewTypes(false);
        return types != null && types.size() > 1
                && !OrderManager.getInstance().isCrewTypeSelectionHidden();
    }

    public boolean isCrewTypesEnabled() {
        return hasCrewTypes();
    }

    public boolean isCrewTypesAvailable() {
        return hasCrewTypes();
    }

    public boolean isCrewTypesVisible() {
        return hasCrewTypes();
    }

    public boolean isCrewTypesViewVisible() {
        return hasCrewTypes() && crewTypesView.getVisibility() == View.VISIBLE;
    }

    public boolean isCrewTypesViewEnabled() {
        return hasCrewTypes();
    }

    public boolean isEnabled() {
        return hasCrewTypes();
    }

    public boolean isCrewTypeSettingsVisible() {
        return hasCrewTypes();
    }

    public boolean isCrewTypeSelectorShown() {
        return hasCrewTypes();
    }

    /**
     * The only crew type when the choice is hidden and there is exactly one, else null.
     */
    public CrewType getSingleHiddenCrewType() {
        List<CrewType> types = CrewTypeManager.getInstance().getFilteredCrewTypes(false);
        return OrderManager.getInstance().isCrewTypeSelectionHidden() && types != null
                && types.size() == 1 ? types.get(0) : null;
    }

    /**
     * Super-groups open as a list of crew types, the other groups as the detail pager.
     */
    public boolean isCrewTypeListEnabled() {
        return CrewTypeManager.getInstance().isSuperGroupCrew();
    }

    public boolean isPagerHidden() {
        return OrderManager.getInstance().isCrewTypeSelectionHidden()
                && !CrewTypeManager.getInstance().isPagerAlwaysShown();
    }

    public boolean isCrewTypeTabsShown() {
        return tabsView.hasTwoOrMoreFeatures();
    }

    // The bottom view's additional group holds the order's options when there are several.
    public boolean hasAdditionalGroup() {
        return OrderManager.getInstance().isOptionsMenuVisible();
    }

    public boolean isAdditionalGroupAvailable() {
        return hasAdditionalGroup();
    }

    public boolean isSettingsEnabled() {
        return hasAdditionalGroup();
    }

    /** On the main screen: the options, or the fast form's tabs (MenuView's edit flow). */
    public boolean isAdditionalGroupShown() {
        return (hasAdditionalGroup() || OrderManager.getInstance().isFastOrderMode()) && state == MenuDisplayingType.NOTHING_SELECTED;
    }

    public boolean isAdditionalGroupShownForInput() {
        return hasAdditionalGroup() && OrderManager.getInstance().isAutoChangeEnabled();
    }

    /**
     * Bus selection keeps the bottom view under the crew list.
     */
    public boolean isBottomViewKept() {
        return state == MenuDisplayingType.BUS_SELECTED;
    }

    public boolean isPartnerExpanded() {
        return state == MenuDisplayingType.PARTNER;
    }

    public void setState(MenuDisplayingType state) {
        this.state = state;
    }

    public void setLayoutType(MenuDisplayingType state) {
        setState(state);
    }

    public void onDisplayingTypeChanged(MenuDisplayingType state) {
        setState(state);
    }

    /**
     * The view whose content the steps fade; the main container when none is selected.
     */
    public void selectView(View view) {
        selectedView = view;
    }

    public Queue<AnimationStep> showSteps(MenuDisplayingType state, AnimationCallback... callbacks) {
        setState(state);
        return buildShow(callbacks);
    }

    public Queue<AnimationStep> getShowSteps(MenuDisplayingType state, AnimationCallback... callbacks) {
        return showSteps(state, callbacks);
    }

    public Queue<AnimationStep> createShowSteps(boolean full, AnimationCallback... callbacks) {
        return buildShow(callbacks);
    }

    public Queue<AnimationStep> createDefaultSteps() {
        return buildShow();
    }

    /**
     * With full set the bottom view fades out with the main container.
     */
    public Queue<AnimationStep> hideSteps(boolean full, AnimationCallback... callbacks) {
        return buildHide(full, callbacks);
    }

    public Queue<AnimationStep> getResetSteps(boolean full, AnimationCallback... callbacks) {
        return buildHide(full, callbacks);
    }

    public Queue<AnimationStep> getHideSteps() {
        return buildHide(false);
    }

    public Queue<AnimationStep> closeCurrentSteps() {
        return buildHide(false);
    }

    public Queue<AnimationStep> createHideSteps(MenuDisplayingType state, AnimationCallback... callbacks) {
        setState(state);
        return buildHide(false, callbacks);
    }

    /**
     * Step 1 runs the first callback; step 2 fades the content and the bottom view in and runs
     * the second; each further callback is a step of its own.
     */
    private Queue<AnimationStep> buildShow(AnimationCallback... callbacks) {
        Queue<AnimationStep> steps = new LinkedList<>();
        steps.offer(new AnimationStep(null, callbackAt(callbacks, 0)));
        List<AnimatorTask> fadeIn = new ArrayList<>();
        fadeIn.add(fade(content(), 1));
        fadeIn.add(fade(bottomView, 1));
        steps.offer(new AnimationStep(fadeIn, callbackAt(callbacks, 1)));
        for (int i = 2; callbacks != null && i < callbacks.length; i++) {
            steps.offer(new AnimationStep(null, callbacks[i]));
        }
        return steps;
    }

    private Queue<AnimationStep> buildHide(boolean full, AnimationCallback... callbacks) {
        Queue<AnimationStep> steps = new LinkedList<>();
        List<AnimatorTask> fadeOut = new ArrayList<>();
        fadeOut.add(fade(content(), 0));
        if (full) {
            fadeOut.add(fade(bottomView, 0));
        }
        steps.offer(new AnimationStep(fadeOut, callbackAt(callbacks, 0)));
        for (int i = 1; callbacks != null && i < callbacks.length; i++) {
            steps.offer(new AnimationStep(null, callbacks[i]));
        }
        return steps;
    }

    private View content() {
        return selectedView != null ? selectedView : menuContainer.findViewById(R.id.main_view_container);
    }

    /**
     * From the view's alpha when the step runs, which an earlier step may have changed.
     */
    private static AnimatorTask fade(View view, float to) {
        return view == null ? null : AnimationUtils.createAnimatorTask(view,
                AnimationUtils.AnimatedProperty.ALPHA, Float.NaN, to, DURATION);
    }

    private static AnimationCallback callbackAt(AnimationCallback[] callbacks, int index) {
        return callbacks != null && index < callbacks.length ? callbacks[index] : null;
    }
}
