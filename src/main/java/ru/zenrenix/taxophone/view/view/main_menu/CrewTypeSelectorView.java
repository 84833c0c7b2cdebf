/*
 * Horizontal crew-type picker: a RecyclerView filled from getWorkingList, plus a separate selector
 * view that is placed or animated over the selected item. A click passes through onCrewTypeClick
 * to onCrewTypeSelected, which stores the choice with setSelectedCrewType and then scrolls the
 * list to it; setSelectedCrewType updates CrewTypeManager, OrderManager, RequirementsManager,
 * AppPreferences and Analytics. Each programmatic scroll sets scrollPending, and only the first
 * later selector move (the idle-state animation or the delayed moveSelectorTo) acts and clears it.
 * A user drag sets userScrolling, which blocks programmatic smooth scrolls until 250 ms after the
 * list goes idle. Preliminary-info updates call refreshList, which reloads the adapter and
 * reselects the current crew type.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.crew.CrewTypeManager;

import preferences.AppPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.util.DisplayUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.view.NoFlingRecyclerView;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import s8.a_2;
import s8.b_2;

import app.order.OrderManager;

import logging.ErrorReporter;
import analytics.Analytics;
import requirements.RequirementsManager;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class CrewTypeSelectorView extends BaseOverScrollView implements CrewTypeAdapter.CrewTypeListener {
    // UI Components
    private CrewTypeAdapter adapter;
    private View selectorView;
    private NoFlingRecyclerView recyclerView;
    private View topDivider;
    private CustomLayoutManager layoutManager;
    private Vibrator vibrator;

    // State
    private CrewMenuListener listener;
    /**
     * First value seen in onSizeChanged; getViewOriginalHeight never returns less than this.
     */
    private int height;
    private boolean selectable;
    private boolean partialSelectable;
    private boolean needToFilterBuses;
    /**
     * Set before every programmatic scroll; animateSelectorToSelected and moveSelectorTo act only
     * while it is true and clear it, so a single scroll request moves the selector once.
     */
    private boolean scrollPending;
    /**
     * True from the first drag frame until resetUserScrolling runs; while true, scrollListToType
     * and scrollToCurrentType skip smoothScrollToPosition so they do not fight the user's finger.
     */
    private boolean userScrolling;
    /**
     * Guards addOnScrollListener so the listener is added once; that listener keeps the
     * selectedIndex from the first scrollListToType call.
     */
    private boolean scrollListenerAttached;
    private boolean hasPreliminaryInfo;

    // Scrolling
    private Handler handler;
    /**
     * Non-null only while an unlock is scheduled; together with handler it keeps
     * scheduleScrollUnlock to one pending runnable at a time.
     */
    private Runnable pendingScrollRunnable;
    private final TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();

    // Subscriptions
    private final a_2 subscriptions = new a_2();
    private b_2 selectorSubscription;
    private b_2 positionSubscription;
    /**
     * Receives the selected index each time the list goes idle; subscribeToPositionChanges links
     * it to refreshAdapterPosition.
     */
    private final p9.b_2<Integer> positionSubject = p9.b_2.j0();

    public CrewTypeSelectorView(Context context) {
        super(context);
        // Inflates the layout and wires the adapter; no listener can be set yet, so the
        // onViewInitialized call inside initView does not fire from here.
        initView();
    }

    /**
     * Sizes the selector overlay to the measured width and height of an adapter item, so the
     * highlight matches one cell.
     */
    @Override
    public void onItemSizeMeasured(int height, int width) {
        ViewGroup.LayoutParams layoutParams = selectorView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        selectorView.setLayoutParams(layoutParams);
        selectorView.requestLayout();
    }

    @Override
    public void onBeforeCrewTypeSelected() {
        disposeSelectorSubscription();
    }

    @Override
    public void onCrewTypeClickedAgain(CrewType crewType) {
        if (!selectable) return;

        // A repeated tap is reported as a double click only when full selection is allowed: not in
        // partial-selectable mode and not while buses are filtered out.
        if (listener != null && !partialSelectable && !needToFilterBuses) {
            listener.onCrewGroupDoubleClick(crewType);
            notifyDoubleClick();
        }
    }

    public void notifyDoubleClick() {
        Analytics.getInstance().logEvent("on_crew_group_double_click", new Bundle());
    }

    public void refresh() {
        refreshList();
    }

    public interface CrewMenuListener {
        void onCrewGroupDoubleClick(CrewType crewType);
        void setMenuEnabled(boolean selectable);
        void onViewInitialized();
        void onCrewTypeChanged();
    }

    public void updateLayoutHeight() {
        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        // The root keeps at least the original height, so a measured height smaller than the
        // approximate container dimension does not shrink it.
        layoutParams.height = Math.max(AnimationUtils.measureHeight(this), getViewOriginalHeight());
        root.setLayoutParams(layoutParams);
        root.requestLayout();
    }

    public void setNeedToFilterBuses(boolean mNeedToFilterBuses) {
        needToFilterBuses = mNeedToFilterBuses;
    }

    public void resetSelection() {
        adapter.clearSelection();
    }

    /**
     * Maps a group-member current type to its super group when super groups are on, then
     * smooth-scrolls to the first entry with the same name; unlike onAttachedToWindow, ids are not
     * compared.
     */
    public void scrollToCurrentType() {
        List<CrewType> workingList = getWorkingList();
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();

        if (currentCrewType != null &&
                currentCrewType.isGroupMember() &&
                OrderManager.getInstance().isSuperGroupsEnabled()) {
            currentCrewType = CrewTypeManager.getInstance().getMatchingCrewType(currentCrewType);
        }

        if (workingList != null &&
                !workingList.isEmpty() &&
                currentCrewType != null) {

            // Stays equal to the list size when no item matches
            int selectedIndex = 0;
            int size = workingList.size();
            for (; selectedIndex < size; selectedIndex++) {
                CrewType item = workingList.get(selectedIndex);

                if (item != null &&
                        item.getName().equals(currentCrewType.getName())) {
                    break;
                }
            }

            if (!userScrolling) {
                scrollPending = true;
                // With no match, selectedIndex equals size, which is passed here as is.
                recyclerView.smoothScrollToPosition(selectedIndex);
            }
        }
    }

    public void setPartialSelectable(boolean partialSelectable) {
        this.partialSelectable = partialSelectable;
    }

    public void setSelectable(boolean mSelectable) {
        selectable = mSelectable;
    }

    /**
     * Calls f() on the group holding the preliminary-info and menu-reset subscriptions, then
     * disposes the position subscription; subscribeToCrewTypes runs only from initView, so
     * preliminary-info updates do not resume after this.
     */
    public void clearSubscriptions() {
        subscriptions.f();
        disposePositionSubscription();
    }

    public View getTopDivider() {
        return topDivider;
    }

    /**
     * Returns the larger of the first recorded view height and the approximate container
     * dimension; for example, a recorded 0 yields the dimension alone.
     */
    public int getViewOriginalHeight() {
        int originalHeight = (int) getContext().getResources()
                .getDimension(R.dimen.crew_types_container_approximate_height);
        return Math.max(height, originalHeight);
    }

    /**
     * Chooses super groups when enabled, else cached crew types when crew types are enabled, else
     * null. When bus filtering is on, it returns a new list without null and bus entries, so the
     * cached list is never changed.
     */
    public List<CrewType> getWorkingList() {
        List<CrewType> workingList = null;

        if (OrderManager.getInstance().isSuperGroupsEnabled()) {
            workingList = CrewTypeManager.getInstance().getSuperGroupList();
        } else if (OrderManager.getInstance().isCrewTypesEnabled()) {
            workingList = CrewTypeManager.getInstance().getCachedCrewTypes(true, true);
        }

        if (needToFilterBuses &&
                workingList != null &&
                !workingList.isEmpty()) {

            List<CrewType> filteredList = new ArrayList<>();

            for (CrewType crewType : workingList) {
                if (crewType != null && !crewType.isBus()) {
                    filteredList.add(crewType);
                }
            }

            return filteredList;
        }

        return workingList;
    }

    /**
     * A null crew type and a disabled menu are ignored. In partial-selectable mode, a standalone
     * (non-group-member) type that uses manual cost, needs no destination or is a rental cannot be
     * picked.
     */
    @Override
    public void onCrewTypeClick(CrewType crewType) {
        if (!selectable) return;

        if (crewType == null) return;

        if (partialSelectable &&
                !crewType.isGroupMember() &&
                (crewType.isManualCost() || crewType.isWithoutDestination() || crewType.isRental())) {
            return;
        }

        onCrewTypeSelected(crewType);

        // Vibrates only while attached, because the vibration is haptic feedback for a visible
        // tap.
        if (isAttachedToWindow()) {
            vibrate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs on every attach, before the early return below. The subscription is disposed on
        // detach.
        subscribeToPositionChanges();

        List<CrewType> workingList = getWorkingList();
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();

        // Fallback values for the match below; they are never used when currentCrewType is null,
        // because that case returns early.
        String selectedCrewGroupName = currentCrewType != null ? currentCrewType.getName() : "";
        int selectedCrewGroupId = currentCrewType != null ? currentCrewType.getId() : -1;

        if (OrderManager.getInstance().isSuperGroupsEnabled() &&
                (currentCrewType != null && currentCrewType.isGroupMember())) {

            // If a group member has no matching super group, the member's own name and id stay as
            // the match key.
            CrewType superGroup = CrewTypeManager.getInstance().getMatchingCrewType(currentCrewType);

            if (superGroup != null) {
                selectedCrewGroupName = superGroup.getName();
                selectedCrewGroupId = superGroup.getId();
            }
        }

        if (workingList == null ||
                workingList.isEmpty() ||
                currentCrewType == null) {
            return;
        }

        int selectedIndex = 0;
        int size = workingList.size();

        // Matches on both name and id. If nothing matches, the index ends equal to size.
        for (; selectedIndex < size; selectedIndex++) {
            CrewType item = workingList.get(selectedIndex);

            if (item != null &&
                    item.getName().equals(selectedCrewGroupName) &&
                    item.getId() == selectedCrewGroupId) {
                break;
            }
        }

        if (layoutManager != null) {
            // Centres the item using a fixed 152.5 dp item width. For example, at density 2 that
            // is 305 px, and on a 1080 px screen the offset is 540 - 152.5 = 387.5, passed as 387.
            float halfWidth = DisplayUtils.dpToPixelsF(152.5f);
            float displayWidth = DisplayUtils.getScreenWidth();
            float offset = displayWidth / 2 - halfWidth / 2;

            layoutManager.scrollToPositionWithOffset(selectedIndex, (int) offset);
            recyclerView.requestLayout();
            // Marks the jump as pending so the delayed scrollToSelected moves the selector once
            // the layout has placed the selected item.
            scrollPending = true;
            // The 100 ms delay gives the requested layout time to run, so adapter.getSelectedView
            // has a position to read; if it is still null, the centring offset is used instead.
            new Handler().postDelayed(() -> scrollToSelected(offset), 100);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        disposePositionSubscription();
    }

    private void disposePositionSubscription() {
        if (positionSubscription != null) {
            positionSubscription.e();
            positionSubscription = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Records the size only while height is still 0, so later resizes do not change it; a
        // first value of 0 leaves it open for the next call.
        if (height == 0) {
            height = getHeight();
        }
    }

    @Override
    public void onContentReady() {
        refreshList();
    }

    public void setListener(CrewMenuListener listener) {
        this.listener = listener;
    }

    private void scheduleScrollUnlock() {
        // Returns early when an unlock is already queued, so repeated idle events do not stack
        // several runnables.
        if (handler != null || pendingScrollRunnable != null) {
            return;
        }

        handler = new Handler();
        pendingScrollRunnable = this::resetUserScrolling;
        // After 250 ms of idle, userScrolling is cleared and programmatic scrolling may resume; a
        // new drag before then cancels this through cancelPendingScroll.
        handler.postDelayed(pendingScrollRunnable, 250);
    }

    private void disposeSelectorSubscription() {
        if (selectorSubscription != null) {
            selectorSubscription.e();
            selectorSubscription = null;
        }
    }

    /**
     * Nulls both fields after removing the callback, so scheduleScrollUnlock can queue a fresh
     * unlock later.
     */
    private void cancelPendingScroll() {
        if (handler == null || pendingScrollRunnable == null) {
            return;
        }

        handler.removeCallbacks(pendingScrollRunnable);
        handler = null;
        pendingScrollRunnable = null;
    }

    /**
     * A null working list is replaced by an empty one, so the adapter always gets a list. The full
     * notify is followed by re-selection and a scroll to the current type.
     */
    private void refreshList() {
        List<CrewType> workingList = getWorkingList();
        if (workingList != null) {
            adapter.setCrewTypes(workingList);
        } else {
            adapter.setCrewTypes(new ArrayList<>());
        }
        adapter.notifyDataSetChanged();

        selectCurrentCrewGroup();

        hasPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo() != null;
    }

    /**
     * Near moves animate faster. For example, on a 1080 px screen with the selector at 100: a
     * target of 500 is 400 px away (< 540), giving 150 ms; a target of 800 is 700 px away, giving
     * 300 ms.
     */
    private long getScrollDuration(float targetX) {
        if (Math.abs(selectorView.getX() - targetX) < DisplayUtils.getScreenWidth() / 2.0F) {
            return 150;
        }

        return 300;
    }

    private RecyclerView.OnScrollListener createScrollListener(final int selectedIndex) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // On idle, publishes the index, starts the 250 ms unlock and animates the
                // selector, if a programmatic scroll is still pending.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    positionSubject.c(selectedIndex);
                    scheduleScrollUnlock();
                    animateSelectorToSelected();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only finger-driven scrolling moves the selector by hand: it follows the selected
                // view's x plus the list margin and jumps to far-left or far-right coordinates
                // when the selected position lies outside the visible range.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    cancelPendingScroll();
                    userScrolling = true;
                    selectorView.clearAnimation();

                    View selectedView = adapter.getSelectedView();
                    float listMargin = getResources().getDimension(R.dimen.crew_types_list_margin);

                    if (selectedView != null) {
                        float targetX = selectedView.getX() + listMargin;

                        if (layoutManager != null) {
                            int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
                            int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
                            int selectedPos = adapter.getSelectedPosition();

                            if (selectedPos < firstVisiblePos) {
                                selectorView.setX(-1000.0f);
                            } else if (selectedPos > lastVisiblePos) {
                                selectorView.setX(3000.0f);
                            } else {
                                selectorView.setX(targetX);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Used only with super groups on. Crew-type mode returns the pick unchanged, and so do
     * manual-cost picks and standalone voucher groups. If the current type's parent group has the
     * picked name, the current type is kept, so re-picking its group does not reset the sub-type.
     * Otherwise the first related crew type is returned, or the pick itself when there is none or
     * the first is null.
     */
    private CrewType resolveCrewType(CrewType selectedCrewType) {
        if (OrderManager.getInstance().isCrewTypesEnabled()) {
            return selectedCrewType;
        }

        boolean isSpecialOrBusGroup = selectedCrewType.isManualCost() ||
                (!selectedCrewType.isGroupMember() &&
                        selectedCrewType.isVoucher());

        if (isSpecialOrBusGroup) {
            return selectedCrewType;
        }

        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        boolean isCurrentSpecialType = currentCrewType != null &&
                (currentCrewType.hasParentGroup() || currentCrewType.isGroupMember());
        boolean isMatchingGroup = currentCrewType != null &&
                currentCrewType.getParentGroupName() != null &&
                currentCrewType.getParentGroupName().equals(selectedCrewType.getName());

        if (isCurrentSpecialType && isMatchingGroup) {
            return currentCrewType;
        }

        List<CrewType> crewTypesFromSuperGroup =
                CrewTypeManager.getInstance().getRelatedCrewTypes(selectedCrewType);

        if (!crewTypesFromSuperGroup.isEmpty()) {
            CrewType defaultType = crewTypesFromSuperGroup.get(0);
            if (defaultType != null) {
                return defaultType;
            }
        }

        return selectedCrewType;
    }

    /**
     * Order matters: the views must be found before initAdapter attaches the layout manager and
     * adapter to recyclerView.
     */
    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_menu_select_crew_type_view_new, this, true);

        selectorView = findViewById(R.id.select_crew_type_list_selector);
        recyclerView = findViewById(R.id.recycler);
        topDivider = findViewById(R.id.departure_address_title_divider);

        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        initAdapter();
        subscribeToCrewTypes();

        if (listener != null) {
            listener.onViewInitialized();
        }
    }

    private void initAdapter() {
        adapter = new CrewTypeAdapter();

        layoutManager = new CustomLayoutManager(
                getContext(),
                LinearLayoutManager.HORIZONTAL,
                false
        );

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setListener(this);
    }

    private void resetUserScrolling() {
        userScrolling = false;
        cancelPendingScroll();
    }

    /**
     * Aligns the selector with the selected view minus a micro margin, or with the default offset
     * when no selected view is known; moveSelectorTo does nothing unless a scroll is pending.
     */
    private void scrollToSelected(float defaultOffset) {
        int targetPosition;
        View selectedView = adapter.getSelectedView();

        if (selectedView != null) {
            float margin = getResources().getDimension(R.dimen.micro_margin);
            targetPosition = (int) (selectedView.getX() - margin);
        } else {
            targetPosition = (int) defaultOffset;
        }

        moveSelectorTo(targetPosition);
    }

    /**
     * Same computation as scrollToSelected; it is the target of the 1000 ms delay used when the
     * view is not shown.
     */
    private void scrollToSelectedDelayed(float defaultOffset) {
        int targetPosition;
        View selectedView = adapter.getSelectedView();

        if (selectedView != null) {
            float margin = getResources().getDimension(R.dimen.micro_margin);
            targetPosition = (int) (selectedView.getX() - margin);
        } else {
            targetPosition = (int) defaultOffset;
        }

        moveSelectorTo(targetPosition);
    }

    /**
     * The emitted position is not read; each emission triggers a full adapter refresh.
     */
    private void refreshAdapterPosition(Integer position) throws Exception {
        adapter.notifyDataSetChanged();
    }

    /**
     * Null preliminary info does not trigger a refresh.
     */
    private void refreshOnPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) throws Exception {
        if (preliminaryInfo != null) {
            refreshList();
        }
    }

    /**
     * Re-enables the menu that setSelectedCrewType disabled while the order flow was busy.
     */
    private void notifyListenerBusyReset() throws Exception {
        listener.setMenuEnabled(true);
    }

    private void subscribeToPositionChanges() {
        // Disposes any earlier subscription first, so repeated attaches keep only one link to
        // positionSubject.
        disposePositionSubscription();
        positionSubscription = positionSubject
                .n(250, TimeUnit.MILLISECONDS)
                .a0(Schedulers.io())
                .S(AndroidSchedulers.mainThread())
                .w(this::refreshAdapterPosition)
                .V();
    }

    /**
     * Chains the OrderManager preliminary-info subject with the RxJava io and mainThread
     * schedulers into refreshOnPreliminaryInfo; errors go to ErrorReporter. The result is kept in
     * the subscriptions group.
     */
    private void subscribeToCrewTypes() {
        b_2 subscription = OrderManager.getInstance()
                .getPreliminaryInfoSubject()
                .n(1500, TimeUnit.MILLISECONDS)
                .a0(Schedulers.io())
                .S(AndroidSchedulers.mainThread())
                .X(this::refreshOnPreliminaryInfo, ErrorReporter.getInstance()::report);

        subscriptions.a(subscription);
    }

    private void scrollListToType(CrewType crewType) {
        List<CrewType> workingList = getWorkingList();

        if (workingList == null || workingList.isEmpty()) {
            return;
        }

        int selectedIndex = 0;
        int size = workingList.size();

        for (; selectedIndex < size; selectedIndex++) {
            CrewType item = workingList.get(selectedIndex);

            // Ids are compared with equals, so matching does not depend on the boxed identity of
            // the id.
            if (item != null &&
                    item.getName().equals(crewType.getName()) &&
                    item.getId().equals(crewType.getId())) {
                break;
            }
        }

        if (!scrollListenerAttached) {
            scrollListenerAttached = true;
            recyclerView.addOnScrollListener(createScrollListener(selectedIndex));
        }

        // A visible list smooth-scrolls unless the user is dragging. A hidden one jumps with the
        // same centring offset as onAttachedToWindow and moves the selector after 1000 ms.
        if (isShown()) {
            if (!userScrolling) {
                scrollPending = true;
                recyclerView.smoothScrollToPosition(selectedIndex);
            }
        } else if (layoutManager != null) {
            float halfWidth = DisplayUtils.dpToPixelsF(152.5f);
            float displayWidth = DisplayUtils.getScreenWidth();
            float offset = displayWidth / 2 - halfWidth / 2;

            layoutManager.scrollToPositionWithOffset(selectedIndex, (int) offset);
            recyclerView.requestLayout();
            scrollPending = true;
            new Handler().postDelayed(() -> scrollToSelectedDelayed(offset), 1000);
        }
    }

    private void vibrate() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(15);
        }
    }

    private boolean isOrderFlowActive() {
        return OrderManager.getInstance().isCostCalculating() ||
                OrderManager.getInstance().canEditOrder();
    }

    private void sendCrewGroupClick(CrewType crewType) {
        Bundle bundle = new Bundle();
        bundle.putString("crew_group", crewType.getName().trim());
        Analytics.getInstance().logEvent("on_crew_group_click", bundle);
    }

    /**
     * With super groups on, a super-group or group-member current type is replaced by its matching
     * super group, except for manual-cost types; a null result means no scroll.
     */
    private void selectCurrentCrewGroup() {
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();

        if (OrderManager.getInstance().isSuperGroupsEnabled() &&
                currentCrewType != null &&
                !currentCrewType.isManualCost() &&
                (currentCrewType.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP ||
                        currentCrewType.isGroupMember())) {
            currentCrewType = CrewTypeManager.getInstance().getMatchingCrewType(currentCrewType);
        }

        if (currentCrewType != null) {
            scrollListToType(currentCrewType);
        }
    }

    /**
     * The selection is stored and the adapter refreshed before scrolling, so the scroll and
     * selector see the new selected item.
     */
    private void onCrewTypeSelected(CrewType selectedCrewGroup) {
        setSelectedCrewType(selectedCrewGroup);
        adapter.notifyDataSetChanged();
        scrollListToType(selectedCrewGroup);
        sendCrewGroupClick(selectedCrewGroup);
    }

    /**
     * Returns early unless a programmatic scroll is pending and a selected view exists, so idle
     * events after user drags do not re-animate.
     */
    private void animateSelectorToSelected() {
        View selectedView = adapter.getSelectedView();

        if (!scrollPending || selectedView == null) {
            return;
        }

        scrollPending = false;
        selectorView.clearAnimation();

        float listMargin = getResources().getDimension(R.dimen.crew_types_list_margin);
        float targetX = selectedView.getX() + listMargin;
        long duration = getScrollDuration(targetX);

        // Animates translationX to the item's x plus the list margin, using the
        // accelerate-decelerate interpolator and a 150 or 300 ms duration from getScrollDuration.
        ValueAnimator animator = ObjectAnimator.ofFloat(
                selectorView,
                "translationX",
                targetX
        );

        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.start();
    }

    /**
     * Places the selector instantly instead of animating; it is used after a layout jump, not
     * after a smooth scroll.
     */
    private void moveSelectorTo(int targetX) {
        if (scrollPending) {
            scrollPending = false;
            selectorView.clearAnimation();
            selectorView.setX(targetX);
        }
    }

    private void setSelectedCrewType(CrewType selectedCrewType) {
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        CrewType resolvedCrewType = selectedCrewType;

        if (OrderManager.getInstance().isSuperGroupsEnabled()) {
            resolvedCrewType = resolveCrewType(selectedCrewType);
        }

        // Requirements are reset and told of the change only when a current type exists and
        // differs from the resolved one by equals.
        if (currentCrewType != null &&
                resolvedCrewType != null &&
                !currentCrewType.equals(resolvedCrewType)) {

            RequirementsManager.getInstance().reset();
            RequirementsManager.getInstance().onCrewTypeChanged(currentCrewType, resolvedCrewType);
        }

        if (resolvedCrewType != null) {
            CrewType currentSpecialType = currentCrewType != null &&
                    resolvedCrewType.hasParentGroup() && currentCrewType.hasParentGroup() ? currentCrewType : null;

            boolean useDefaultType =
                    resolvedCrewType.hasParentGroup() &&
                            resolvedCrewType.getParentGroupName() != null &&
                            !resolvedCrewType.getParentGroupName().isEmpty() &&
                            currentSpecialType != null &&
                            currentSpecialType.getParentGroupName() != null &&
                            !currentSpecialType.getParentGroupName().isEmpty();

            if (useDefaultType &&
                    resolvedCrewType.getParentGroupName().equals(currentSpecialType.getParentGroupName())) {
                // The comparison result is not used
            }

            // The resolved type, not necessarily the clicked group, becomes the current crew type.
            CrewTypeManager.getInstance().selectCrewType(resolvedCrewType);
        }

        // Analytics compares ids, while the requirements check above uses equals.
        boolean isCrewTypeChanged = currentCrewType != null &&
                resolvedCrewType != null &&
                !currentCrewType.getId().equals(resolvedCrewType.getId());

        Analytics.getInstance().setCrewTypeChanged(isCrewTypeChanged);
        boolean hasManualCalc = resolvedCrewType != null && resolvedCrewType.isManualCost();
        AppPreferences.getInstance().setManualCost(hasManualCalc);

        if (currentCrewType != null && resolvedCrewType != null) {
            boolean wasManualCalc = currentCrewType.isManualCost();

            // Switching between manual and non-manual cost marks the order as changed and
            // time-stamps that change. A switch in either direction counts.
            if ((wasManualCalc && !hasManualCalc) ||
                    (!wasManualCalc && hasManualCalc)) {

                OrderManager.getInstance().setPendingChanges(true);
                OrderManager.getInstance().getCurrentOrder().setCrewTypeChanged(true);
                OrderManager.getInstance().getCurrentOrder().setCrewTypeChangedDate(new Date());

                boolean wasManualWithBonus = wasManualCalc && resolvedCrewType.hasBonus();
                boolean isManualWithBonus = currentCrewType.hasBonus() && hasManualCalc;

                if (wasManualWithBonus || isManualWithBonus) {
                    OrderManager.getInstance().setPendingChanges(true);
                }

                // While cost is being calculated or the order can be edited, the menu is disabled;
                // the chain added here ends in notifyListenerBusyReset, which re-enables it.
                if (isOrderFlowActive() && listener != null) {
                    listener.setMenuEnabled(false);

                    b_2 subscription = p8.b_2
                            .E(300, TimeUnit.MILLISECONDS)
                            .D(Schedulers.io())
                            .u(AndroidSchedulers.mainThread())
                            .B(
                                    this::notifyListenerBusyReset,
                                    ErrorReporter.getInstance()::report
                            );

                    subscriptions.a(subscription);
                }
            } else {
                // When manual cost is unchanged, a voucher flag flip alone still marks pending
                // changes.
                boolean wasVaucher = currentCrewType.isVoucher();
                boolean isVaucher = resolvedCrewType.isVoucher();

                if ((wasVaucher && !isVaucher) || (!wasVaucher && isVaucher)) {
                    OrderManager.getInstance().setPendingChanges(true);
                }
            }
        }

        // The rental flag is pushed to OrderManager on every selection, so picking a non-rental
        // type clears it.
        boolean isVaucherType = resolvedCrewType != null && resolvedCrewType.isRental();
        OrderManager.getInstance().setRentalSelected(isVaucherType);

        // Rental and no-destination types drop any destinations and the route from the current
        // order.
        if (isVaucherType ||
                (resolvedCrewType != null && resolvedCrewType.isWithoutDestination())) {
            OrderManager.getInstance().clearDestinations();
            OrderManager.getInstance().getCurrentOrder().clearRoute();
        }

        // Fires after all manager and order updates, so the listener sees the final state.
        if (listener != null) {
            listener.onCrewTypeChanged();
        }
    }
}
