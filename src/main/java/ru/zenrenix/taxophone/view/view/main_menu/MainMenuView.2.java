package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.dialogs.PhoneToDialErrorDialog;

import app.crew.CrewTypeManager;

import preferences.AppPreferences;

import state.AddressSelectionMode;
import state.MenuDisplayingType;
import menu.MenuFooterState;

import java.util.List;

import menu2.AttributesListView;
import menu2.CrewWebView;
import special_transport.SpecialTransportOptionsView;
import menu2.SpecialTransportTimeView;
import menu2.SpecialTransportView;
import menu2.WorkTypesListView;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator2;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import analytics.Analytics;
import layout.LayoutHelper;
import app.order.OrderManager;
import orders.Order;
import requirements.RequirementsManager;
import app.util.DisplayUtils;

public class MainMenuView extends BaseOverScrollView implements
        MainMenuAddressesView.AddressesViewListener, MenuView.MenuListener, CrewTypeSelectorView.CrewMenuListener,
        MainMenuContainer.Listener, MainMenuRequirementsView.RequirementsViewListener,
        SpecialTransportOptionsView.OptionsListener, SpecialTransportView.SpecialTransportListener,
        WorkTypesListView.WorkTypeListener, CrewGroupView.PageListener,
        MenuPagerView.MenuPagerListener, MenuSelectRequirementsListView.RequirementsListListener,
        MenuSelectPreOrderView.PreOrderListener,
        MainMenuTabsView.TabListener, MenuRequirementAdditionalView.Listener, MenuCommentView.Listener,
        MenuTrackListView.TrackListListener, PhoneToDialErrorDialog.PhoneToDialErrorListener,
        PhoneToDialView.PhoneToDialListener,
        AttributesListView.AttributeListener, CrewTypeListView.Listener,
        CrewWebView.CloseListener, SpecialTransportTimeView.Listener, CrewListView.CrewListListener, MenuBonusView.BonusChangeListener,
        CodeInputView.Listener, MenuActionListener, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.ComboListener,
        MenuEntranceView.EntranceListener, RequestAmountView.AmountListener {

    private Callbacks listener;

    private LayoutHelper crewTypeSettings;

    private boolean draggingEnabled2;
    private boolean bottomMenuEnabled;
    private boolean animationsEnabled;
    private boolean isDragConsumed;

    private MenuDisplayingType previousDisplayingType;
    private MenuDisplayingType displayingType;
    private InterceptableFrameLayout mainContainer;
    private final p9.a_2<Integer> heightSubject = p9.a_2.j0();

    private BaseDragAnimator2 dragAnimator;
    private SwipeDetector containerDelegate;

    private int addressViewHeight = -1;
    private int lastTouchIndex = -1;
    private int activePointer = -1;
    private float downY;
    private float downX;

    private SwipeDetector.SwipeDirection dragDirection;
    private boolean firstLaunch = true;
    private boolean bottomSwipeEnabled = true;

    private boolean isBottomSeparatorHidden = false;
    private boolean isAdditionalHidden = false;

    private MainMenuAddressesView addressView2;
    private CrewTypeSelectorView crewTypesView2;
    private MenuView bottomView;

    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private CrewTypeListView superGroupView;
    private SpecialTransportTimeView specialTransportTimeView;
    private MenuCommentView commentView;
    private MenuTrackListView trackListView;
    private MainMenuTabsView crewTypesView;
    private MenuPagerView mainPager;
    private ViewGroup crewTypesContainer2;
    private MenuPreScreenView preScreenView;
    private MenuComboAddressesView comboAddressesView;
    private ViewGroup topPanel;

    /**
     * Returns null for a null state and for any state not listed. Some cases call
     * closeAddressEditing as a side effect while the listener is being chosen.
     */
    private View.OnClickListener getActionClickListener(MenuDisplayingType state) {
        if (state != null) {
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
            OrderManager orderManager = OrderManager.getInstance();

            switch (state) {
                // The side effect runs, but this state gets no click listener.
                case SELECTING_ARRIVAL_ADDRESS:
                    closeAddressEditing();
                    return null;
                case SELECTING_CREW_TYPE:
                    return orderManager.isExtendedMenuEnabled() && !crewTypeManager.hasSelectedCrewType() ?
                            view -> this.onCrewTypeClick(view) :
                            view -> this.onInvoiceAmountClick(view);
                case ADDING_ENTRANCE:
                    return view -> this.onSideViewClick(view);
                case SELECTING_REQUIREMENTS:
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_PRE_ORDER_TIME: return view -> this.onRequirementsClick(view);
                case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                    return view -> this.onOrdersFilterClick(view);
                case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                    return view -> this.onWorkTimeClick(view);
                case SELECTING_DEPARTURE_ADDRESS:
                    closeAddressEditing();
                    return view -> this.onTrackListHide(view);
                case ADDING_COMMENT:
                case ADDING_PHONE: return view -> this.onPassengerClick(view);
                case EDITING_ALL_ADDRESS:
                    closeAddressEditing();
                    return view -> this.onTrackListClick(view);
                case PARTNER:
                    return view -> this.onGroupInfoClick(view);
                case SELECTING_CREW:
                    return view -> this.onSelectingCrewClick(view);
                case INVOICE_AMOUNT:
                    return view -> this.onPaymentOptionsClick(view);
                case SELECTING_ARRIVAL_FROM_SUGGESTED:
                case SELECTING_DEPARTURE_FROM_SUGGESTED:
                    return this::onAddressesClick;
                case CODE_INPUT:
                    return view -> this.onPreScreenRefresh(view);
                case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                    return view -> this.onCancelClick(view);
                case ADDING_SPECIAL_TRANSPORT:
                    return view -> this.onRouteClick(view);
                case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    return view -> this.onSearchClick(view);
                case BONUS_SELECT:
                    return view -> this.onBonusClick(view);
                case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                    return view -> this.onAddressSelectClick(view);
                case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                    return view -> this.onCommentClick(view);
            }
        }

        return null;
    }

    /**
     * No current order counts as no active order.
     */
    private boolean hasActiveOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        } else {
            return order.isActive();
        }
    }

    private void onWorkTimeClick(View view) {
        if (specialTransportTimeView != null) {
            specialTransportTimeView.onBackPressed();
        }
    }

    /**
     * True only for an upward drag while the container is still shorter than the target menu
     * height. For the main container the bottom separator must also be visible.
     */
    private boolean canExpandMainContainer(boolean isTopView) {
        int screenHeight = calculateMenuHeight(getViewToShow() instanceof MenuTrackListView);
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        return (isTopView || !isBottomSeparatorHidden)
                && dragDirection == SwipeDetector.SwipeDirection.UP
                && layoutParams.height < screenHeight;
    }

    private BaseOverScrollView getCrewGroupDetailView() {
        return crewTypeSettings.isCrewTypeListEnabled() ?
                superGroupView : crewGroupDetailPager;
    }

    /**
     * 120 or 60 dp, converted to pixels for layout params.
     */
    private int getMainContainerHeight() {
        int mainSize = OrderManager.getInstance().isLargeMainContainer() ? 120 : 60;
        return DisplayUtils.dpToPixels(mainSize);
    }

    /**
     * Example: screen 2000 - status bar 80 - toolbar 120 = 1800 px.
     */
    private int getMenuExpandedHeight() {
        int statusBarHeight = DisplayUtils.getStatusBarHeight();
        int toolBarHeight = (int) TaxophoneApplication.instance().getResources().getDimension(ru.zenrenix.taxophone.R.dimen.header_view_height_small);
        return DisplayUtils.getScreenHeight() - statusBarHeight - toolBarHeight;
    }

    /**
     * With the extended menu off, or in INVOICE_AMOUNT, this is always the payment page. Otherwise
     * the options page is used until a payment requirement, payment type or card is selected.
     */
    private int getPaymentPagerIndex() {
        if (OrderManager.getInstance().isExtendedMenuEnabled()) {
            if (displayingType == MenuDisplayingType.INVOICE_AMOUNT) {
                return mainPager.getPagerAdapter().paymentPageIndex;
            } else {
                return RequirementsManager.getInstance().hasSelectedPaymentRequirement()
                        || OrderManager.getInstance().hasSelectedPaymentType()
                        || OrderManager.getInstance().hasSelectedCard() ?
                        mainPager.getPagerAdapter().paymentPageIndex : mainPager.getPagerAdapter().paymentOptionsPageIndex;
            }
        } else {
            return mainPager.getPagerAdapter().paymentPageIndex;
        }
    }

    private Bundle getRequirementsEventBundle() {
        Bundle bundle = new Bundle();
        CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
        List<Requirement> requirements = RequirementsManager.getInstance().getSelectedRequirements(type, true, true);
        // A null or empty list is reported as "false"; the value is a string, not a boolean.
        bundle.putString("requirements_selected", requirements != null && !requirements.isEmpty() ? "true" : "false");
        return bundle;
    }

    /**
     * The crew types height is added only while the crew types view is visible.
     */
    private int getTargetMainScreenHeight() {
        int result = getMainContainerHeight();
        if (crewTypeSettings.isCrewTypesViewVisible()) {
            result += AnimationUtils.measureHeight(crewTypesView2);
        }
        result += AnimationUtils.measureHeight(bottomView);
        return result;
    }

    /**
     * Also switches mainPager to the payment page when the previous type is INVOICE_AMOUNT.
     * canExpandMainContainer calls this on every drag check, so the switch also happens there.
     */
    private View getViewToShow() {
        if (previousDisplayingType == MenuDisplayingType.INVOICE_AMOUNT) {
            mainPager.setSelectedPage(mainPager.getPagerAdapter().paymentPageIndex);
            return mainPager;
        } else {
            if (hasActiveOrder()) {
                return trackListView;
            } else {
                return comboAddressesView;
            }
        }
    }

    /**
     * NOT_DETECTED and null count as not dragging.
     */
    private boolean isMenuDragging() {
        return dragDirection != null &&
                (dragDirection == SwipeDetector.SwipeDirection.DOWN || dragDirection == SwipeDetector.SwipeDirection.UP);
    }

    private void onCrewTypeClick(View v) {
        if (superGroupView != null) {
            superGroupView.handleBack();
        }
    }

    /**
     * Returns true, so the top panel keeps the whole gesture. A downward drag while the previous
     * type is PRE_SCREEN is never passed to the drag animator.
     */
    private boolean onTopPanelTouch(View v, MotionEvent event) {
        if (isStandardMenuState() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    bottomSwipeEnabled = true;
                    if (!(dragDirection == SwipeDetector.SwipeDirection.DOWN && previousDisplayingType == MenuDisplayingType.PRE_SCREEN)) {
                        dragAnimator.handleTouch(buildTouchParams(event), this);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // draggingEnabled2 makes onDismissDialog fire once per gesture; it is cleared
                    // again on UP or CANCEL.
                    if (listener != null && !draggingEnabled2) {
                        draggingEnabled2 = true;
                        listener.onDismissDialog();
                    }
                    if (bottomSwipeEnabled &&
                            !(dragDirection == SwipeDetector.SwipeDirection.DOWN && previousDisplayingType == MenuDisplayingType.PRE_SCREEN) &&
                            (canExpandMainContainer(true) || canDragDown(true))) {
                        dragAnimator.handleTouch(buildTouchParams(event), this);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    bottomSwipeEnabled = true;
                    draggingEnabled2 = false;
                    dragAnimator.release(mainContainer);
                    if (!(dragDirection == SwipeDetector.SwipeDirection.DOWN && previousDisplayingType == MenuDisplayingType.PRE_SCREEN)) {
                        dragAnimator.handleTouch(buildTouchParams(event), this);
                    }
                    break;
            }
            containerDelegate.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Alpha is set while the container is GONE, so the zero alpha is already in place when it
     * becomes visible again.
     */
    private void refreshMainContainer() {
        // Сброс прозрачности контейнера
        crewTypesContainer2.setVisibility(GONE);
        crewTypesContainer2.setAlpha(0f);
        crewTypesContainer2.setVisibility(VISIBLE);
    }

    /**
     * Returns false so the event is never reported as consumed here. Outside the standard states
     * every event goes straight to dispatchMainTouch and no drag handling runs.
     */
    private boolean onMainContainerTouch(View v, MotionEvent event) {
        if (isStandardMenuState() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    dispatchDraggableTouch(event);
                    dispatchMainTouch(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isTouchDetected()) {
                        if (isMenuDragging()) {
                            // A vertical drag that can still resize the container goes only to the
                            // drag animator; the break keeps it from dispatchMainTouch. Once
                            // isDragConsumed is set, the drag animator gets no more moves until UP
                            // or CANCEL resets it.
                            if (canExpandMainContainer(false) || canDragDown(false)) {
                                if (!bottomMenuEnabled) {
                                    final Object currentView = dragAnimator.getDraggedView();
                                    if (currentView instanceof CrewGroupDetailInfoPagerView) {
                                        bottomMenuEnabled = true;
                                        setDefaultBackground();
                                    }
                                }
                                if (!isDragConsumed) {
                                    dispatchDraggableTouch(event);
                                }
                                break;
                            } else if ((dragDirection == SwipeDetector.SwipeDirection.UP && isBottomSeparatorHidden) ||
                                    (dragDirection == SwipeDetector.SwipeDirection.DOWN && isAdditionalHidden)) {
                                isDragConsumed = true;
                            } else {
                                break;
                            }
                        }

                        dispatchMainTouch(event);
                        animationsEnabled = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dispatchDraggableTouch(event);
                    // UP and CANCEL always reach the drag animator, but reach the main view only
                    // if it already received moves or the gesture counts as a tap.
                    if (animationsEnabled || isTapGesture(event.getRawY(), event.getRawX())) {
                        dispatchMainTouch(event);
                    }
                    // Per-gesture state is cleared here; -1 marks that no down position is
                    // recorded.
                    dragDirection = SwipeDetector.SwipeDirection.NOT_DETECTED;
                    bottomMenuEnabled = false;
                    animationsEnabled = false;
                    downY = -1;
                    downX = -1;
                    isDragConsumed = false;
                    break;
            }
            containerDelegate.onTouchEvent(event);
        } else if (event != null) {
            dispatchMainTouch(event);
        }
        return false;
    }

    /**
     * Decided by previousDisplayingType, not displayingType. A null previous type counts as
     * standard, which allows dragging.
     */
    private boolean isStandardMenuState() {
        return previousDisplayingType != MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT &&
                previousDisplayingType != MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT &&
                previousDisplayingType != MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME &&
                previousDisplayingType != MenuDisplayingType.ADDING_SPECIAL_TRANSPORT &&
                previousDisplayingType != MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE &&
                previousDisplayingType != MenuDisplayingType.BUS_SELECTED &&
                previousDisplayingType != MenuDisplayingType.FRAME_PARTNER &&
                previousDisplayingType != MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ATTRS &&
                previousDisplayingType != MenuDisplayingType.BECOME_DRIVER;
    }

    /**
     * measure(0, 0) uses an UNSPECIFIED spec, so the stored value is the view's natural content
     * height. activePointer holds the crew types height, not a pointer id.
     */
    private void measureCrewTypesView() {
        crewTypesView2.measure(0,0);
        activePointer = crewTypesView2.getMeasuredHeight();
        updateMainContainerHeight();
    }

    private void measureAddressView() {
        addressView2.measure(0, 0);
        addressViewHeight = addressView2.getMeasuredHeight();
        updateMainContainerHeight();
    }

    /**
     * Marks all three heights as unknown before the posted remeasure, so updateMainContainerHeight
     * skips emitting stale sums in between.
     */
    private void resetMeasuredHeights() {
        addressViewHeight = -1;
        lastTouchIndex = -1;
        activePointer = -1;

        postViewMeasurements();
    }

    /**
     * The view is shown only when the container is empty or shows a different first child, so the
     * current view is not added again.
     */
    private void setMainContainerView(View selectedView) {
        if (selectedView != null) {
            if (mainContainer.getChildCount() == 0 ) {
                showInContainer(ru.zenrenix.taxophone.R.id.main_view_container, selectedView);
            } else if (mainContainer.getChildAt(0) != selectedView) {
                showInContainer(ru.zenrenix.taxophone.R.id.main_view_container, selectedView);
            }
        }
    }

    /**
     * lastTouchIndex holds the bottom view height, not a touch index.
     */
    private void measureBottomView() {
        bottomView.measure(0, 0);
        lastTouchIndex = ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.measureHeight(bottomView);
        updateMainContainerHeight();
    }

    /**
     * The comment is stored before the next step is requested, so that step already sees it.
     */
    private void confirmOrderComment() {
        OrderManager.getInstance().setComment(commentView.getOrderComment());
        if (AppPreferences.getInstance().isSpecialTransportEnabled()) {
            onSelectionRequested(MenuFooterState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        } else {
            onSelectionRequested(MenuFooterState.SELECTING_REQUIREMENTS);
        }
    }

    /**
     * Adding the crew types view shrinks the main container by the same height that removing it
     * gives back, so the total stays the same. Example: a 600 px container with 96 px tabs becomes
     * 504 px.
     */
    private void toggleCrewTypesView(){
        if (crewTypesView.shouldBeShown() && !containsChildView(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypesView)){
            showInContainer(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypesView);
            int measuredToolbarHeight = crewTypesView2.getViewOriginalHeight();
            // A stored height of 0 means none was kept, so the view is measured instead.
            if (measuredToolbarHeight == 0){
                measuredToolbarHeight = ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.measureHeight(crewTypesView);
            }

            ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
            params.height = params.height - measuredToolbarHeight;
            mainContainer.setLayoutParams(params);
            mainContainer.requestLayout();
        } else if (!crewTypesView.shouldBeShown() && containsChildView(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypesView)){
            int measuredToolbarHeight = crewTypesView2.getViewOriginalHeight();
            if (measuredToolbarHeight == 0){
                measuredToolbarHeight = ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.measureHeight(crewTypesView);
            }

            clearContainer(ru.zenrenix.taxophone.R.id.crew_types_view_container);

            ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
            params.height = params.height + measuredToolbarHeight;
            mainContainer.setLayoutParams(params);
            mainContainer.requestLayout();
        }
    }

    private void setAddressAnimationEnabled(boolean animationEnabled) {
        addressView2.setLoading(animationEnabled);
    }

    /**
     * A bus crew type always wins. SELECTING_CREW_TYPE is kept only with the extended menu on;
     * anything else falls back to NOTHING_SELECTED.
     */
    private void updateDisplayingTypeByCrewType() {
        MenuDisplayingType type = MenuDisplayingType.NOTHING_SELECTED;

        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        if (crewType != null && crewType.isBus()) {
            type = MenuDisplayingType.BUS_SELECTED;
        } else {
            if (displayingType == MenuDisplayingType.SELECTING_CREW_TYPE &&
                    OrderManager.getInstance().isExtendedMenuEnabled()) {
                type = MenuDisplayingType.SELECTING_CREW_TYPE;
            }
        }

        setDisplayingType(type);
    }

    /**
     * The drag animator is moved to the top position before the listener is told, and the event is
     * flushed at once.
     */
    private void showArrivalAddresses() {
        clearContainer(ru.zenrenix.taxophone.R.id.main_view_container);
        if (!containsChildView(ru.zenrenix.taxophone.R.id.main_view_container, comboAddressesView)) {
            comboAddressesView.focusInput();
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            showInContainer(ru.zenrenix.taxophone.R.id.main_view_container, comboAddressesView);
        }

        crewTypesContainer2.setVisibility(VISIBLE);
        preScreenView.setAlpha(1);
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        dragAnimator.moveTo(BaseDragAnimator.Position.TOP_POSITION);
        Analytics.getInstance().logEvent("on_pre_screen_where_click", new Bundle());
        Analytics.getInstance().flush();
        comboAddressesView.setFocusable(true);
        if (listener != null) {
            listener.onDetach();
        }
        setNeedToUseAnimation(true);
    }

    /**
     * firstLaunch makes periodic updates start and the close event log only on the first call.
     */
    private void closeAddressEditing() {
        if (firstLaunch) {
            firstLaunch = false;
            startPeriodicUpdate();
            Analytics.getInstance().logEvent("on_addresses_edit_close", new Bundle());
        }
    }

    private void initTopPanelTouchListener() {
        topPanel.setOnTouchListener((v, event) -> MainMenuView.this.onTopPanelTouch(v, event));
    }

    private void hideCrewTypesView() {
        crewTypesView2.onContentReady();
    }

    /**
     * Emits nothing until the heights this branch needs are measured (-1 means not yet). Example
     * for the last branch: address 300 + bottom 200 - additional 0 + crew types 96 + corner 16 =
     * 612 px.
     */
    private void updateMainContainerHeight() {
        final int margin = (int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.main_screen_default_corner_radius);
        boolean sendingEnabled = AppPreferences.getInstance().isSpecialTransportEnabled();
        boolean canPreOrder = OrderManager.getInstance().isExtendedMenuEnabled();
        if (previousDisplayingType == MenuDisplayingType.PRE_SCREEN) {
            if (addressViewHeight == -1) {
                return;
            }
            heightSubject.c(addressViewHeight + margin);
        } else if (CrewTypeManager.getInstance().isCrewTypesOnlyMode()) {
            int normalMargin = (int) getContext().getResources().getDimension(ru.zenrenix.taxophone.R.dimen.normal_margin);
            heightSubject.c(activePointer + margin + normalMargin);
        } else if (addressViewHeight != -1 && lastTouchIndex != -1){
            // The crew types height is required only while the crew types view is enabled.
            if (!crewTypeSettings.isCrewTypesViewEnabled() || activePointer != -1){
                // The additional group height is taken off only when special transport and the
                // extended menu are both on.
                int bottomMargin = sendingEnabled && canPreOrder ?
                        AnimationUtils.measureHeight(bottomView.getAdditionalGroup()) : 0;
                heightSubject.c(addressViewHeight + lastTouchIndex - bottomMargin + activePointer + margin);
            }
        }
    }

    private void initMainContainerTouchListener() {
        mainContainer.setOnTouchListener((v, event) -> MainMenuView.this.onMainContainerTouch(v, event));
    }

    private void sendPaymentOptionsOpenEvent() {
        Analytics.getInstance().logEvent("on_payment_options_open", new Bundle());
    }

    /**
     * Each measurement calls updateMainContainerHeight, so the height is emitted once the last
     * needed value has arrived.
     */
    private void postViewMeasurements() {
        crewTypesView2.post(MainMenuView.this::measureCrewTypesView);
        addressView2.post(MainMenuView.this::measureAddressView);
        bottomView.post(() -> measureBottomView());
    }

    private void onInvoiceAmountClick(View view) {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.handleBackPressed();
        }
    }

    // Отправляем событие: пользователь открыл окно с набором требований или предварительный заказ
    private void sendRequirementsOpenEvent() {
        // The pre-order event is sent here only when there are no crew requirements.
        if (hasCrewRequirements()) {
            Analytics.getInstance().logEvent("on_requirements_open", getRequirementsEventBundle());
        } else {
            if (OrderManager.getInstance().isPreOrder()) {
                Analytics.getInstance().logEvent("on_pre_order_open", new Bundle());
            }
        }
    }

    private void sendPreOrderOpenEvent() {
        if (OrderManager.getInstance().isPreOrder()) {
            Analytics.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    private void setMainContainerTargetHeight(boolean isLongPress) {
        final int height = calculateMenuHeight(isLongPress);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        params.height = height;
        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

    /**
     * A null type, or any type not listed, leaves the address view mode as it is.
     */
    private void setSelectedAddressType(MenuDisplayingType type) {
        if (type != null) {
            switch (type) {
                case NOTHING_SELECTED:
                case SELECTING_DEPARTURE_ADDRESS:
                case SELECTING_DEPARTURE_FROM_SUGGESTED:
                    addressView2.setDisplayingType(AddressSelectionMode.SELECTING_DEPARTURE_ADDRESS);
                    break;
                case SELECTING_ARRIVAL_ADDRESS:
                case SELECTING_ARRIVAL_FROM_SUGGESTED:
                    addressView2.setDisplayingType(AddressSelectionMode.SELECTING_ARRIVAL_ADDRESS);
                    break;
            }
        }
    }

}
