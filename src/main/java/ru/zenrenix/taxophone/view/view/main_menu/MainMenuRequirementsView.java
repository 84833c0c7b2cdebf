/*
 * Hosts a tab strip over one container, with a requirements list page and a pre-order time page,
 * each present only when its manager enables it. Tab i and menuViews entry i are built in the same
 * order. Selecting a tab logs analytics, marks only that page active and swaps it into the
 * container. Callbacks from both pages, such as changes, scroll state and previous/next, are
 * passed on to a RequirementsViewListener. Without pre-order the strip consumes all touches, so
 * the first page stays shown.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import app.crew.CrewTypeManager;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import app.order.OrderManager;

import requirements.RequirementsManager;

public class MainMenuRequirementsView extends AbstractMenuView implements MenuSelectRequirementsListView.RequirementsListListener, MenuSelectPreOrderView.PreOrderListener {

    private TabLayout tabLayout;

    /**
     * Pages in tab order: index 0 is the requirements list when requirements are enabled,
     * otherwise the pre-order page.
     */
    private final List<AbstractMenuView> menuViews = new ArrayList<>();

    private RequirementsViewListener listener;
    /**
     * Defaults to 0, so the first page is shown and counted as selected before any tab is chosen.
     */
    private int selectedTabPosition;

    public MainMenuRequirementsView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Example: with selectedTabPosition 1 and enable true, page 0 is set inactive and page 1
     * active; enable false deactivates every page.
     */
    @Override
    public void setActive(boolean enable) {

        for (int i = 0, size = menuViews.size(); i < size; i++) {
            AbstractMenuView menuSectionView = menuViews.get(i);
            if (menuSectionView != null) {
                menuSectionView.setActive(enable && i == selectedTabPosition);
            }
        }
    }

    /**
     * Returning true consumes every touch, which keeps the user from switching tabs when pre-order
     * is off.
     */
    private static boolean onTabTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onChanged() {
        if (listener != null) {
            listener.onRequirementsAction();
        }
    }

    @Override
    public void onRequirementsChanged() {
        if (listener != null) {
            listener.onRequirementsAction();
        }
    }

    @Override
    public void onScrollStateChanged(boolean active, boolean fixed) {
        if (listener != null) {
            listener.onScrollStateChanged(active, fixed);
        }
    }

    /**
     * Refreshes page 0 only when it is the requirements list; a lone pre-order page is left alone.
     */
    @Override
    protected void onContentReady() {
        if (!menuViews.isEmpty() && menuViews.get(0) instanceof MenuSelectRequirementsListView) {
            ((MenuSelectRequirementsListView) menuViews.get(0)).onContentReady();
        }
    }

    @Override
    public void clearSubscriptions() {
        if (menuViews == null || menuViews.isEmpty()) {
            return;
        }

        for (AbstractMenuView menuSectionView : menuViews) {
            if (menuSectionView != null) {
                menuSectionView.clearSubscriptions();
            }
        }
    }

    @Override
    public void onPrevious() {
        if (listener != null) {
            listener.onPrevious();
        }
    }

    @Override
    public void onNext() {
        if (listener != null) {
            listener.onNext();
        }
    }

    /**
     * Pages are built before tabs so their indices line up. The selection listener is attached
     * after addTab, so the tab that TabLayout selects on the first add does not trigger logging.
     * showMenuForPosition then puts page 0 in the container.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_requirements_view, this, true);
        tabLayout = findViewById(R.id.requirements_tabs);

        createMenuViews();
        addTabs();
        setupTabListener();
        showMenuForPosition(selectedTabPosition);
    }

    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTabPosition = tab.getPosition();
                // Position 1 exists only when both tabs were added, so menuViews holds the
                // pre-order page there.
                if (selectedTabPosition == 1) {
                    hideSoftKeyboard(tabLayout);
                    trackPreOrderOpened();
                    stopPreOrderTimer();
                    notifyListenerTabSelected();
                    // The page sets up its switch and time as it opens, as selectPreOrderTab has it
                    ((MenuSelectPreOrderView) menuViews.get(1)).onContentReady();
                } else if (selectedTabPosition == 0) {
                    trackRequirementsOpened();
                    stopRequirementsTimer();
                }
                setActive(true);
                showMenuForPosition(selectedTabPosition);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Pre-order being enabled decides both whether the second tab exists and whether the tabs
        // take touches.
        boolean isSplitModeEnabled = OrderManager.getInstance().isPreOrderEnabled();

        if (!isSplitModeEnabled) {

            tabLayout.setOnTouchListener(MainMenuRequirementsView::onTabTouch);
            tabLayout.setTabRippleColor(null);

        } else {

            // The tab strip is the TabLayout's first child; its two tabs get LinearLayout weights
            // 1 and 1.5, so the second gets the larger share.
            if (OrderManager.getInstance().isWeightedTabsEnabled()) {

                ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
                View tab1 = slidingTabStrip.getChildAt(0);
                setTabWeight(tab1, 1.0f);
                setTabWeight(slidingTabStrip.getChildAt(1), 1.5f);
            }

            // Selects the stored position again now that the listener is attached.
            reselectCurrentTab();
        }
    }

    private void setTabWeight(View tab, float weight) {
        if (tab != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
            layoutParams.weight = weight;
            tab.setLayoutParams(layoutParams);
            tab.requestLayout();
        }
    }

    private void addTabs() {
        TabLayout.Tab tabRequirements = tabLayout.newTab();
        if (RequirementsManager.getInstance().isEnabled()) {
            tabRequirements.setText(R.string.requirements_views_list_title);
            tabLayout.addTab(tabRequirements);
        }
        if (OrderManager.getInstance().isPreOrderEnabled()) {
            TabLayout.Tab tabPreOrder = tabLayout.newTab();
            tabPreOrder.setText(R.string.requirements_views_pre_order_time);
            tabLayout.addTab(tabPreOrder);
        }
    }

    private void createMenuViews() {
        menuViews.clear();

        boolean isRequirementsEnabled = RequirementsManager.getInstance().isEnabled();
        int index = 0;

        if (isRequirementsEnabled) {
            MenuSelectRequirementsListView requirementSelectView = new MenuSelectRequirementsListView(getContext());
            requirementSelectView.setListener(this);
            menuViews.add(index++, requirementSelectView);
        }

        if (OrderManager.getInstance().isPreOrderEnabled()) {
            MenuSelectPreOrderView preOrderView = new MenuSelectPreOrderView(getContext());
            preOrderView.setListener(this);
            menuViews.add(index, preOrderView);
        }
    }

    /**
     * Out-of-range positions are ignored. Position 1 shows page 1, and every other valid position
     * shows page 0. Example: with only the pre-order page, position 0 shows it.
     */
    private void showMenuForPosition(int pos) {

        if (pos < 0 || pos >= menuViews.size()) return;

        if (pos != 1) {
            showInContainer(R.id.requirements_container, menuViews.get(0));
            return;
        }
        showInContainer(R.id.requirements_container, menuViews.get(1));
    }

    private void reselectCurrentTab() {
        TabLayout.Tab currentTab = tabLayout.getTabAt(selectedTabPosition);
        if (currentTab != null) currentTab.select();
    }

    private void stopPreOrderTimer() {
        Analytics.getInstance().onPreOrderTabSelected();
    }

    private void stopRequirementsTimer() {
        Analytics.getInstance().onRequirementsTabSelected();
    }

    private void trackPreOrderOpened() {
        Analytics.getInstance().logEvent("on_pre_order_open", new Bundle());
    }

    private void trackRequirementsOpened() {
        // The flag is the string true when the current crew type has any selected requirements,
        // and false when the list is empty or null.
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        List<Requirement> requirementsList = RequirementsManager.getInstance().getSelectedRequirements(crewType, true, true);

        Bundle params = new Bundle();
        params.putString("requirements_selected", requirementsList != null && !requirementsList.isEmpty() ? "true" : "false");
        Analytics.getInstance().logEvent("on_requirements_open", params);
    }

    private void notifyListenerTabSelected() {
        if (listener != null) {
            listener.onScrollStateChanged(false, false);
        }
    }

    public void selectRequirementsTab() {
        // Tab 0 is whichever page comes first, so with requirements disabled this selects the
        // pre-order tab and the refresh below leaves it alone.
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.select();
        }
        // The list shows the current tariff's requirements each time the page opens
        onContentReady();
    }

    public void selectPreOrderTab() {
        // Example: with requirements enabled the pre-order tab sits at 1, otherwise at 0; the page
        // is then refreshed and its switch checked after a delay.
        int index = RequirementsManager.getInstance().isEnabled() ? 1 : 0;
        TabLayout.Tab tab = tabLayout.getTabAt(index);

        if (tab != null) {
            tab.select();
        }

        if (menuViews.get(index) instanceof MenuSelectPreOrderView) {
            ((MenuSelectPreOrderView) menuViews.get(index)).onContentReady();
            ((MenuSelectPreOrderView) menuViews.get(index)).checkSwitchDelayed();
        }
    }

    public void setListener(RequirementsViewListener listener) {
        this.listener = listener;
    }

    public interface RequirementsViewListener {

        void setMainContainerDraggingState(boolean active);

        void onScrollStateChanged(boolean active, boolean fixed);

        void onPrevious();

        void onNext();

        void onRequirementsAction();
    }

    /**
     * Passes the dragging flag straight to the listener; nothing happens without one.
     */
    public void setMainContainerDraggingState(boolean isDraggable) {
        if (listener != null) {
            listener.setMainContainerDraggingState(isDraggable);
        }
    }

    /**
     * Returns the position last stored by the tab listener, or 0 before any selection.
     */
    public int getTabSelectedPosition() {
        return selectedTabPosition;
    }

}
