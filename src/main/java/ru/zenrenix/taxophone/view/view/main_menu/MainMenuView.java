package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;

import analytics.Analytics;

import com.google.android.material.tabs.TabLayout;

import app.crew.CrewTypeManager;

import app.dialogs.MessageDialog2;
import app.dialogs.PhoneToDialErrorDialog;

import drag.DragParams;
import drag.DragParamsFactory;

import logging.ErrorReporter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import layout.LayoutHelper;

import app.order.OrderManager;

import menu2.AttributesListView;
import menu2.CrewTypeSelectionView;
import menu2.CrewWebView;
import panels.SpecialTransportPanelView;
import menu2.SpecialTransportTimeView;
import menu2.SpecialTransportView;
import menu2.WorkTypesListView;

import preferences.AppPreferences;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator2;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.adapters.AdapterConfig;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import screens.MapScreenType;
import screens.MenuDisplayingType;

import tracking.TrackingHelper;

/**
 * Root of the main menu screen. Its child panels are created in code and registered with this view
 * as their listener. They are then swapped in and out of the main, bottom and crew types
 * containers according to displayingType.
 */
public class MainMenuView extends BaseOverScrollView
        implements MainMenuAddressesView.AddressesViewListener,
        MenuView.MenuListener,
        CrewTypeSelectorView.CrewMenuListener,
        MainMenuContainer.ContainerListener,
        MainMenuRequirementsView.RequirementsViewListener,
        SpecialTransportPanelView.Listener,
        SpecialTransportView.SpecialTransportListener,
        WorkTypesListView.WorkTypeListener,
        CrewGroupView.PageListener,
        MainMenuView2.MenuPagerListener,
        MenuSelectRequirementsListView.RequirementsListListener,
        MenuSelectPreOrderView.PreOrderListener,
        MainMenuTabsView.TabListener,
        MenuRequirementAdditionalView.Listener,
        MenuCommentView.Listener,
        MenuTrackListView.TrackListListener,
        PhoneToDialErrorDialog.PhoneToDialErrorListener,
        PhoneToDialView.PhoneToDialListener,
        AttributesListView.AttributeListener,
        CrewTypeListView.Listener,
        CrewWebView.CloseListener,
        SpecialTransportTimeView.Listener,
        CrewListView.CrewListListener,
        MenuBonusView.BonusChangeListener,
        CodeInputView.Listener,
        MenuActionListener,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.ComboListener,
        MenuEntranceView.EntranceListener,
        RequestAmountView.AmountListener {

    private final p9.a_2<Integer> heightSubject = p9.a_2.j0();
    private final s8.a_2 animationTracker = new s8.a_2();

    private MainMenuTabsView crewTypesView;
    private MainMenuAddressesView addressView2;
    private CrewTypeSelectorView crewTypesView2;
    private MenuView bottomView;
    private ViewGroup bottomContainer2;
    private ViewGroup bottomBlock;
    private MenuRequirementAdditionalView busView;
    private MainMenuView2 mainPager;
    private SpecialTransportPanelView specialTransportView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private SpecialTransportView crewGroupsView;
    private CrewWebView crewGroupView;
    private WorkTypesListView orderTypeView;
    private CrewListView bonusSearchPanel;
    private CrewTypeSelectionView addressSelectionView;
    private MenuTrackListView trackListView;
    private PhoneToDialView phoneView;
    private CodeInputView codeInputView;
    private AttributesListView addressSelectView;
    private SpecialTransportTimeView specialTransportTimeView;
    private MenuCommentView commentView;
    private MenuBonusView bonusView;
    private ViewGroup crewTypesContainer2;
    private RequestAmountView requestAmountView;
    private CrewTypeListView superGroupView;
    private MenuPreScreenView preScreenView;
    /**
     * -1 marks values that are not set yet.
     */
    private int lastTouchIndex = -1;
    private int lastMenuHeight = -1;
    private TabLayout indicator;
    private LayoutHelper crewTypeSettings;
    private TrackingHelper menuStateDispatcher;

    private BaseDragAnimator2 dragAnimator;
    private MenuStateHandler interceptListener;
    private SpecialTransportTransitions menuBuilder;
    private View crewTypesContainer;
    private boolean isAdditionalHidden = false;
    private SwipeDetector containerDelegate;
    private SwipeDetector.SwipeDirection dragDirection;
    private boolean isDragConsumed;
    private ScreenTransitions animationFactory;
    private PagerTransitions animationHelper;
    private MainContainerTransitions specialTransportStates;
    private Callbacks listener;
    private MenuComboAddressesView comboAddressesView;
    private MenuEntranceView addressView;
    private ViewGroup allMenuContainer;

    private boolean crewTypeSelectable;
    private boolean bottomMenuEnabled;
    private MenuDisplayingType pendingDisplayingType;
    // текущий тип
    private MenuDisplayingType displayingType;
    private MenuDisplayingType previousDisplayingType;
    private boolean crewTypeSelectableFlag = true;
    private boolean animationRequested;
    private boolean collapsed;
    private int addressViewHeight = -1;
    private InterceptableFrameLayout mainContainer;
    private boolean mainContainerDragging;
    private boolean draggingEnabled;
    private boolean draggingEnabled2;
    private boolean defaultBackground = true;
    private boolean isAdditionalHidden2;
    private boolean isBottomSeparatorHidden = false;
    private boolean isPreScreenShown;
    private boolean isBottomDragging;
    private boolean isBottomSwipeEnabled = true;
    private boolean isPreScreenPending;

    /**
     * isNearTouchDown treats -1 as no recorded press.
     */
    private float downX;
    private float downY;

    private ViewGroup bottomContainer;

    private boolean firstLaunch = true;

    public MainMenuView(Context context) {
        super(context);

        initViews();
    }

    /**
     * Инициализация
     */
    private void initViews() {
        Context context = getContext();
        // Inflated with attachToRoot true, so the findViewById calls below resolve against this
        // view. This must stay the first step.
        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);

        preScreenView = new MenuPreScreenView(context);
        preScreenView.initialize();
        preScreenView.setListener(this);
        // Writes into preScreenView, so it must follow that view's creation.
        updatePreScreenDisplayType();

        bottomContainer = findViewById(R.id.draggable_container);

        indicator = findViewById(R.id.indicator);
        crewTypesContainer = findViewById(R.id.draggable_container_anchor);
        allMenuContainer = findViewById(R.id.all_menu_container);
        mainContainer = findViewById(R.id.main_view_container);
        mainContainer.setInterceptable(true);

        bottomContainer2 = findViewById(R.id.bottom_view_container);
        crewTypesContainer2 = findViewById(R.id.top_view_container);
        // The top container starts hidden. showMapSearch hides it again.
        crewTypesContainer2.setVisibility(View.GONE);

        comboAddressesView = new MenuComboAddressesView(context);
        comboAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        comboAddressesView.setListener(this);
        comboAddressesView.reloadAddresses(false);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);

        addressView = new MenuEntranceView(context);
        addressView.setListener(this);

        addressView2 = new MainMenuAddressesView(context);
        addressView2.setListener(this);

        bottomBlock = findViewById(R.id.crew_types_view_container);
        crewTypesView2 = new CrewTypeSelectorView(context);
        crewTypesView2.setListener(this);
        crewTypesView2.onContentReady();

        crewGroupDetailPager = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailPager.setListener(this);
        crewGroupDetailPager.setIndicator(indicator);
        crewGroupDetailPager.onContentReady();

        superGroupView = new CrewTypeListView(context);
        superGroupView.setListener(this);

        crewGroupView = new CrewWebView(context);
        crewGroupView.setListener(this);

        initRequirementsView();
        initPaymentView();

        bottomView = new MenuView(context);
        bottomView.setListener(this);

        bonusSearchPanel = new CrewListView(context);
        bonusSearchPanel.setListener(this);

        specialTransportView = new SpecialTransportPanelView(context);
        specialTransportView.setListener(this);

        crewGroupsView = new SpecialTransportView(context);
        crewGroupsView.setListener(this);

        orderTypeView = new WorkTypesListView(context);
        orderTypeView.setListener(this);

        addressSelectView = new AttributesListView(context);
        addressSelectView.setDisplayMode(AdapterConfig.ParamsDisplayMode.PARAMS);
        addressSelectView.setListener(this);

        addressSelectionView = new CrewTypeSelectionView(context);
        addressSelectionView.setListener(this);
        addressSelectionView.setIndicator(indicator);
        addressSelectionView.onContentReady();

        specialTransportTimeView = new SpecialTransportTimeView(context);
        specialTransportTimeView.setListener(this);

        busView = new MenuRequirementAdditionalView(context);
        busView.setListener(this);

        commentView = new MenuCommentView(context);
        commentView.setListener(this);

        trackListView = new MenuTrackListView(context);
        trackListView.setDisplayType(MenuTrackListView.TrackListMode.UNCREATED_ORDER);
        trackListView.setListener(this);

        phoneView = new PhoneToDialView(context);
        phoneView.setListener(this);

        codeInputView = new CodeInputView(context);
        codeInputView.setListener(this);

        bonusView = new MenuBonusView(context);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);

        requestAmountView = new RequestAmountView(context);
        requestAmountView.setListener(this);
        requestAmountView.setDisplayMode(RequestAmountView.DisplayMode.MAIN_SCREEN);

        initDragAnimator();
        initTouchView();
        setupRequirementListeners();
        postViewMeasurements();

        initMainContainerTouchListener();
        initTopPanelTouchListener();
        setupLayoutListener();
        initTouchHelpers();
    }


    private void onRouteClick(View view) {
        if (addressSelectionView != null) addressSelectionView.openSelection();
    }

    private void onOrdersFilterClick(View view) {
        if (orderTypeView != null) orderTypeView.openRequestSelection();
    }


    private void onRequirementsClick(View view) {
        if (mainPager != null) mainPager.handleBackPress();
    }

    private void onPaymentOptionsClick(View view) {
        if (requestAmountView != null) {
            requestAmountView.isInputValid();
            setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            onContentReady();
        }
    }

    private void onAddressSelectClick(View view) {
        if (addressSelectView != null) addressSelectView.selectRequest();
    }

    private void onSearchClick(View view) {
        if (crewGroupsView != null) crewGroupsView.startSearch();
    }

    private void onCommentClick(View view) {
        if (commentView != null) commentView.submitComment();
    }

    private void onSideViewClick(View view) {
        if (addressView != null) addressView.checkEntranceFilled();
    }

    private void onAddressesClick(View view) {
        if (comboAddressesView != null) comboAddressesView.commitSelection();
    }

    private void onCancelClick(View view) {
        if (specialTransportView != null) specialTransportView.cancel();
    }

    /**
     * The visibility guards skip redundant setVisibility calls.
     */
    private void hideDraggable() {
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            bottomContainer.setVisibility(View.GONE);
        }
    }

    private void showDraggableContainer() {
        if (bottomContainer.getVisibility() != View.VISIBLE) {
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The anchor is shown or hidden only while the draggable container is visible. While that
     * container is gone, the anchor keeps whatever state it had.
     */
    private void hideDraggableAnchor() {
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            crewTypesContainer.setVisibility(View.GONE);
        }
    }

    private void showDraggableAnchor() {
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            crewTypesContainer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Worked example: a measured container height of 1200, a header of 120 and a corner of 24 give
     * 1056. With subtractBottomHeight, a bottom block of 300 brings it to 756. With auto change
     * enabled it also loses the screen corner radius, so 16 more gives 740. Measured heights are 0
     * before the first measure pass, so calling this earlier yields a negative result.
     */
    private int calculateMenuHeight(boolean subtractBottomHeight) {
        OrderManager om = OrderManager.getInstance();
        int header = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int corner = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int height = allMenuContainer.getMeasuredHeight();
        int bottom = bottomContainer2.getMeasuredHeight();
        // With auto change on and an order pending, the buttons strip is not counted in the bottom
        // height. showMainScreen hides the bottom separator under the same condition.
        if (om.isAutoChangeEnabled() && om.isWaitingConfirm()) {
            bottom -= bottomView.getButtonsViewHeight();
        }
        int result = height - header - corner;
        if (subtractBottomHeight) {
            result -= bottom;
            if (om.isAutoChangeEnabled()) {
                result -= (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            }
        }
        return result;
    }

    private void refreshChildViews() {
        if (addressView2 != null) addressView2.onContentReady();
        if (bottomView != null) bottomView.onContentReady();
        if (crewTypesView2 != null) crewTypesView2.onContentReady();
        if (mainPager != null) mainPager.onContentReady();
        if (crewTypesView != null) crewTypesView.onContentReady();
        // The track list is refreshed only while shown, the pre-screen only in PRE_SCREEN, and the
        // super group list only when the order map is enabled.
        if (trackListView != null && trackListView.isShown()) trackListView.onContentReady();
        if (comboAddressesView != null) {
            comboAddressesView.onContentReady();
            comboAddressesView.reloadAddresses(false);
        }

        if (preScreenView != null && displayingType == MenuDisplayingType.PRE_SCREEN) {
            preScreenView.onContentReady();
        }
        if (superGroupView != null && OrderManager.getInstance().isOrderMapEnabled()) superGroupView.onContentReady();
    }

    /**
     * Rebuilds the idle state: bottom menu attached, crew types shown or removed according to
     * crewTypeSettings, and the main container reset to the addresses view. The listener is told
     * last, after heights are reset, that dragging is enabled again.
     */
    private void showMainScreen() {
        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        if (!containsChildView(R.id.bottom_view_container, bottomView)) {
            showInContainer(R.id.bottom_view_container, bottomView);
            AnimationUtils.beginTransition(bottomContainer2);
        }
        // When crew types are disabled, the container is emptied rather than left with a stale
        // view.
        if (crewTypeSettings.isCrewTypesEnabled()) {
            if (!containsChildView(R.id.crew_types_view_container, crewTypesView2)) {
                AnimationUtils.beginTransition(bottomBlock);
                showInContainer(R.id.crew_types_view_container, crewTypesView2);
            }
        } else {
            clearContainer(R.id.crew_types_view_container);
        }
        clearContainer(R.id.main_view_container);
        if (!containsChildView(R.id.main_view_container,addressView2)) {
            showInContainer(R.id.main_view_container, addressView2);
        }
        preScreenView.setAlpha(1);
        if (OrderManager.getInstance().isAutoChangeEnabled() && OrderManager.getInstance().isWaitingConfirm()) {
            bottomView.setBottomSeparatorVisible(false);
        }
        onContentReady();
        if (listener != null) listener.onDetach();
        resetMeasuredHeights();
        if (listener != null) listener.onSetDragging(true);
    }

    /**
     * Animation is switched off and both bottom blocks are removed before the panel moves to the
     * top, so address editing gets the full height.
     */
    private void startEditingAddresses() {
        setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(false);
        AnimationUtils.beginTransition(bottomContainer2);
        AnimationUtils.beginTransition(bottomBlock);
        if (containsChildView(R.id.crew_types_view_container, crewTypesView2)) {
            clearContainer(R.id.crew_types_view_container);
        }
        if (containsChildView(R.id.bottom_view_container, bottomView)) {
            clearContainer(R.id.bottom_view_container);
        }
        dragAnimator.moveTo(BaseDragAnimator.Position.TOP_POSITION);
        comboAddressesView.setFocusable(true);
        onContentReady();
        if (listener != null) {
            listener.onDetach();
            listener.onUpdate();
        }
    }

    /**
     * @param errorMessage - ресурс ошибки
     */
    private void showWorkTypeNotSelectedError(int errorMessage) {
        // The dialog needs a DialogActivity for its fragment manager. In any other context nothing
        // is shown.
        if (getContext() instanceof DialogActivity) {
            DialogActivity activity = (DialogActivity) getContext();
            MessageDialog2 dialog = new MessageDialog2();
            dialog.setMessageRes(errorMessage);
            dialog.show(activity.getSupportFragmentManager(), "WORK_TYPE_NOT_SELECTED_ERROR_DIALOG_TAG", activity);
        }
    }

    /**
     * The height is stored before the container is updated, because updateMainContainerHeight runs
     * right after with the new value.
     */
    private void setPendingHeight(int pendingHeight) {
        addressViewHeight = pendingHeight;
        updateMainContainerHeight();
    }

    private void resetLayoutFlag() throws Exception {
        firstLaunch = true;
    }


    /**
     * The three background setters keep isPreScreenShown, mainContainerDragging and
     * defaultBackground mutually exclusive. Each one returns early when its own flag is already
     * set, so repeated calls do not reset the colour.
     */
    private void setWhiteBackground() {
        if (!isPreScreenShown) {
            isPreScreenShown = true;
            defaultBackground = false;
            mainContainerDragging = false;
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    private void setTransparentBackground() {
        if (!mainContainerDragging) {
            mainContainerDragging = true;
            defaultBackground = false;
            isPreScreenShown = false;
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }

    /**
     * defaultBackground starts as true, so this does nothing until another background has been
     * applied.
     */
    private void setDefaultBackground() {
        if (!defaultBackground) {
            defaultBackground = true;
            mainContainerDragging = false;
            isPreScreenShown = false;
            mainContainer.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }
    }

    /**
     * The main screen is built first, so the listener sees a finished layout when the state
     * changes.
     */
    private void showCrewsScreen() {
        showMainScreen();
        if (listener != null) {
            listener.onStateUpdate(MapScreenType.MAIN_SCREEN_CREWS);
            listener.onHideMainMenu();
        }
    }

    private void startPeriodicUpdate() {
        s8.b_2 disposable = p8.b_2.E(1000L, TimeUnit.MILLISECONDS).D(o9.a_2.b())
                .u(r8.a_2.a())
                .B(this::resetLayoutFlag, ErrorReporter.getInstance()::report);
        animationTracker.a(disposable);
    }

    /**
     * One-shot listener: it removes itself on the first layout, so the height is reported once,
     * after measurement, instead of as 0.
     */
    private void dispatchMenuHeightWhenLaidOut() {
        ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (listener != null) {
                    listener.onSetIndex(getMenuHeight());
                }
            }
        });
    }

    private void initTouchHelpers() {
        animationFactory = new ScreenTransitions();
        animationHelper = new PagerTransitions();
        specialTransportStates = new MainContainerTransitions();

    }

    /**
     * The listener is registered before crewTypeSettings is assigned. This works only because
     * onGlobalLayout fires on a later layout pass, after this method returns, so the assignment
     * below must stay in this same synchronous call.
     */
    private void setupLayoutListener() {
        allMenuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so that updateLayout runs once, on the first layout only.
                allMenuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                crewTypeSettings.updateLayout(allMenuContainer);
            }
        });
        // Takes bottomView, crewTypesView and crewTypesView2, so initViews must create those views
        // before calling this method.
        crewTypeSettings = new LayoutHelper(allMenuContainer, bottomView, crewTypesView, crewTypesView2);
        menuStateDispatcher = new TrackingHelper();
        interceptListener = new MenuStateHandler();
        menuBuilder = new SpecialTransportTransitions();
    }

    /**
     * The tag stores the measured height as an Integer. A non-null tag is what marks a view as
     * already measured. A null view is ignored.
     */
    private void setViewHeightTag(int height, View view) {
        if (view != null) {
            view.setTag(height);
        }
    }

    /**
     * Отслеживание направления свайпа
     */
    private void initTouchView() {
        // Only the most recent direction is stored. dragDirection stays null until the first
        // detection.
        containerDelegate = new SwipeDetector(getContext()) {

            @Override
            public void onSwipeDetected(SwipeDirection result) {
                dragDirection = result;
            }
        };
    }

    /**
     * The preset comes from the active-order or new-order factory according to hasActiveOrder. The
     * view references and the event are then set on it on every call.
     */
    private DragParams buildTouchParams(MotionEvent ev) {
        DragParams params;
        if (hasActiveOrder()) {
            params = DragParamsFactory.forActiveOrder(displayingType);
        } else {
            params = DragParamsFactory.forNewOrder(displayingType);
        }
        params.preScreenView = preScreenView;
        params.crewTypesView = crewTypesView2;
        params.bottomView = bottomView;
        params.motionEvent = ev;
        params.busCrew = CrewTypeManager.getInstance().isBusCrew();
        return params;
    }

    private void dispatchDraggableTouch(MotionEvent ev) {
        if (ev != null) {
            bottomContainer.dispatchTouchEvent(ev);
        }
    }

    /**
     * Touches go only to the first child of the main container. With no children the event is
     * dropped.
     */
    private void dispatchMainTouch(MotionEvent ev) {
        if (ev != null) {
            if (mainContainer.getChildCount() > 0) {
                View child = mainContainer.getChildAt(0);
                if (child != null) {
                    child.dispatchTouchEvent(ev);
                }
            }
        }
    }

    /**
     * Hands over mainPager, bottomView and both crew type views. It must run after
     * initRequirementsView, initPaymentView and the creation of bottomView, or it receives nulls.
     */
    private void setupRequirementListeners() {
        Subscriptions subscriptions = new Subscriptions(animationTracker);
        subscriptions.subscribeThirdStep(mainPager);
        subscriptions.subscribeSecondStep(mainPager);
        subscriptions.subscribeFirstStep(mainPager);
        subscriptions.subscribeRefresh(mainPager, bottomView, crewTypesView2, crewTypesView);
    }

    private void initRequirementsView() {
        mainPager = new MainMenuView2(getContext());
        updateWorkMode();
        mainPager.setListener(this);
        mainPager.setPaymentOptionsListener(this);
        mainPager.setRequirementsListListener(this);
        mainPager.setRequirementsPreOrderListener(this);
        mainPager.setRequirementsListener(this);
        mainPager.setPreOrderListener(this);
        mainPager.setScrollable(false);
        mainPager.onContentReady();
    }

    private void initPaymentView() {
        crewTypesView = new MainMenuTabsView(getContext());
        crewTypesView.setListener(this);
    }

    private void moveToBottomPosition() {
        // The address field loses focus before the panel drops to the bottom.
        comboAddressesView.setFocusable(false);
        dragAnimator.moveTo(BaseDragAnimator.Position.BOTTOM_POSITION);
        dragAnimator.applyTo(mainContainer);
    }

    private void initDragAnimator() {
        dragAnimator = new BaseDragAnimator2(this);
    }

    /**
     * The pending type is applied once and then cleared, so a second call passes null.
     */
    private void restorePendingDisplayingType() {
        setDisplayingType(pendingDisplayingType);
        comboAddressesView.setFocusable(false);
        dragAnimator.moveTo(BaseDragAnimator.Position.MAIN_POSITION);
        dragAnimator.applyTo(mainContainer);
        this.pendingDisplayingType = null;

        // The drag animator enters its pre-screen state only when the restored type is PRE_SCREEN.
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    private void showMapSearch() {
        comboAddressesView.setFocusable(false);
        dragAnimator.moveTo(BaseDragAnimator.Position.BOTTOM_POSITION);
        updateAddressSelectionType();
        crewTypesContainer2.setVisibility(View.GONE);
        if (listener != null) {
            listener.onShowDialog();
            listener.onDismissDialog();
        }
        // prepare is called before logging, and the event carries an empty Bundle.
        Analytics.getInstance().prepare();
        Analytics.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    /**
     * CAN_USE_DESTINATION requires crew selection to be enabled, destinations not to be disabled
     * in preferences, and the current crew type not to be marked without destination. A null
     * current crew type counts as usable.
     */
    private void updatePreScreenDisplayType() {
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        boolean isDisplayNotUsableDestination = currentCrewType != null && currentCrewType.isWithoutDestination();

        MenuPreScreenView.DisplayType displayType =
                OrderManager.getInstance().isCrewSelectEnabled() && !AppPreferences.getInstance().isDestinationDisabled() && !isDisplayNotUsableDestination ?
                        MenuPreScreenView.DisplayType.CAN_USE_DESTINATION : MenuPreScreenView.DisplayType.NOT_USE_DESTINATION;

        preScreenView.setDisplayType(displayType);
    }

    /**
     * Проверка на наличие требований для текущего тарифа, комментария или заказа друга.
     *
     * @return Есть ли из вышеуказанных пунктов хоть одно условие
     */
    private boolean hasCrewRequirements() {
        CrewTypeManager ctManager = CrewTypeManager.getInstance();
        CrewType currentCrewType = ctManager.getCurrentCrewType();

        OrderManager orderManager = OrderManager.getInstance();
        boolean hasComment = orderManager.isCommentEnabled();
        boolean hasFriend = orderManager.isOrderForOtherEnabled();

        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(currentCrewType);

        // A null requirements list is treated the same as an empty one.
        return hasComment || hasFriend || (requirements != null && !requirements.isEmpty());
    }

    private void showBottomView() {
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            if (bottomView.getTag() == null) {
                showInContainer(R.id.bottom_view_container, bottomView);
                clearContainer(R.id.bottom_view_container);
            }
        } else if (!containsChildView(R.id.bottom_view_container, bottomView)) {
            // Outside PRE_SCREEN the view is added here only with animation off and nothing
            // selected. Other states leave it to their own transitions.
            if (!isNeedToUseAnimation() && displayingType == MenuDisplayingType.NOTHING_SELECTED) {
                showInContainer(R.id.bottom_view_container, bottomView);
            }
        }
    }

    /**
     * A view tag of null means the content height has not been measured yet. The view is added
     * once, measured on its first layout, and its height is cached in the tag, so later calls skip
     * it.
     */
    private void showCrewTypesViewAfterLayout() {
        if (crewTypeSettings.isCrewTypesEnabled() && !containsChildView(R.id.crew_types_view_container, crewTypesView2)) {

            if (crewTypesView2.getTag() == null) {
                updateCrewTypesVisibility();

                // The observer is checked with isAlive before use. Inside the callback it is
                // fetched again, because the instance taken here may no longer be alive when the
                // layout runs.
                ViewTreeObserver observer = crewTypesView2.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            crewTypesView2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int measuredContentHeight = AnimationUtils.getContentHeight(crewTypesView2);
                            setViewHeightTag(measuredContentHeight, crewTypesView2);

                            // In PRE_SCREEN the view was attached only to be measured, so it is
                            // removed again once its height is known.
                            if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                                clearContainer(R.id.crew_types_view_container);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Same measure-once scheme as the crew types view, with the cached height stored in
     * bottomView's tag.
     */
    private void showBottomViewAfterLayout() {
        if (!containsChildView(R.id.bottom_view_container, bottomView)) {
            if (bottomView.getTag() == null) {
                showBottomView();

                ViewTreeObserver observer = bottomView.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int measuredContentHeight = AnimationUtils.getContentHeight(bottomView);
                            setViewHeightTag(measuredContentHeight, bottomView);

                            // In PRE_SCREEN the bottom view is only measured, never left attached.
                            if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                                clearContainer(R.id.bottom_view_container);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Focus is restored only when the combo view is attached to a window. isAdditionalHidden is
     * reset on every return to the main position.
     */
    private void returnToMainPosition() {
        dragAnimator.moveTo(BaseDragAnimator.Position.MAIN_POSITION);
        if (comboAddressesView.isAttachedToWindow()) {
            comboAddressesView.setFocusable(true);
        }
        if (listener != null) {
            listener.onDetach();
            listener.onUpdate();
        }
        isAdditionalHidden = false;
    }

    private void refreshCrewTypesView() {
        crewTypesView2.onContentReady();
    }

    // можно ли свернуть меню свайпом вниз
    private boolean canCollapseBySwipe(boolean force) {
        int thresholdHeight = dragAnimator.getThresholdHeight();
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        return (force || !isBottomSeparatorHidden)
                && dragDirection == SwipeDetector.SwipeDirection.DOWN
                && layoutParams.height > thresholdHeight;
    }

    // касание считается близким к точке нажатия, если смещение меньше 30 px по обеим осям
    private boolean isNearTouchDown(float x, float y) {
        float downY = this.downY;
        boolean isNear = false;
        if (downY != -1.0F && downX != -1.0F) {
            float deltaY = Math.abs(downY - y);
            float deltaX = Math.abs(downX - x);
            if (deltaY < 30.0F && deltaX < 30.0F) {
                isNear = true;
            }
        }
        return isNear;
    }

    /**
     * Both null and NOT_DETECTED count as no swipe.
     */
    private boolean isSwipeDetected() {
        SwipeDetector.SwipeDirection direction = this.dragDirection;
        return direction != null && direction != SwipeDetector.SwipeDirection.NOT_DETECTED;
    }
}
