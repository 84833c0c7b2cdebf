/*
 * Builds the main order menu as a single Android view: it inflates its layout, creates each panel
 * in code, registers itself as that panel's listener, and swaps the panels in and out of the main,
 * bottom and crew types containers. Panel callbacks mostly call setDisplayingType, which records
 * the previous type, updates the footer and the address mode, and notifies the host through
 * Callbacks. They then call onContentReady, which runs applyDisplayingType once the host reports
 * ready. applyDisplayingType hands each type to MenuStateHandler or SpecialTransportTransitions.
 * These queue hide and show steps built by the LayoutHelper and end in a callback from
 * ScreenTransitions, PagerTransitions or MainContainerTransitions, which places the target panel
 * and records the drag position. Touches on the top panel and the main container drive
 * BaseDragAnimator2, and measured panel heights are summed into values passed to heightSubject.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import address.AddressSelectionMode;
import analytics.Analytics;
import app.address3.AddressBeforeCreating;
import app.address3.AddressStatus;
import app.crew.CrewTypeManager;
import app.dialogs.MessageDialog2;
import app.dialogs.PhoneToDialErrorDialog;
import app.order.OrderManager;
import app.order2.Order;
import app.order2.Order2;
import app.payment.PaymentManager;
import app.util.DisplayUtils;
import app.zones.CityZone;
import application.ApplicationProvider;
import clientinfo.ClientInfoProvider;
import config.AppConfig;
import crew.Crew;
import dragparams.DragParams;
import dragparams.DragParamsFactory;
import il.SavedAddressType;
import json.JsonPayload;
import layout.LayoutHelper;
import logging.ErrorReporter;
import mapmodel.MapScreenType;
import af.ValidationUtils;
import menu.MenuFooterState;
import menu2.AttributesListView;
import menu2.CrewTypeSelectionView;
import menu2.CrewWebView;
import menu2.MenuSectionView;
import menu2.SpecialTransportOptionsView;
import menu2.SpecialTransportView;
import menu2.WorkTypesListView;
import menustate.MenuDisplayingType;
import preferences.AppPreferences;
import qk.AnimationStep;
import requirements.RequirementsManager;
import settings.AppSettings;
import animators.TrackingHelper;
import vtm.VtmGroupProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator2;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.adapters.AdapterConfig;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Root of the main menu screen. Its child panels are created in code and registered with this view
 * as their listener. They are then swapped in and out of the main, bottom and crew types
 * containers according to displayingType.
 *
 * The main menu panel. It is the single listener for its child views and turns their events into a
 * MenuDisplayingType. applyDisplayingType then hands the type to the state handler or to the
 * special transport transitions.
 *
 * Root of the main menu. It hosts the nested panels, receives their callbacks, and drives one
 * state machine through displayingType. Most callbacks set a displaying type and then call
 * onContentReady, so the layout follows the new state.
 *
 * Bottom menu panel that hosts the address, crew-type, requirement and payment sub-views. It
 * reacts to their callbacks by switching the MenuDisplayingType and the drag position. Most
 * handlers pair setDisplayingType with onContentReady, so the new type is applied to the child
 * views at once.
 *
 * One view serves as the listener for every submenu. displayingType and previousDisplayingType
 * record which screen occupies main_view_container.
 *
 * The view implements the listener interfaces of its child views, so each child reports back to
 * this one object.
 *
 * Hosts the main order menu and switches its containers (main, crew types, bottom) between states.
 * Most listener interfaces land here so child views can request transitions without knowing each
 * other.
 */
public class MainMenuView extends BaseOverScrollView
        implements MainMenuAddressesView.AddressesViewListener,
        MenuView.MenuListener,
        CrewTypeSelectorView.CrewMenuListener,
        MainMenuContainer.Listener,
        MainMenuRequirementsView.RequirementsViewListener,
        SpecialTransportOptionsView.Listener,
        SpecialTransportView.SpecialTransportListener,
        WorkTypesListView.WorkTypeListener,
        CrewGroupView.PageListener,
        MainMenuView2.MenuPagerListener,
        MenuSelectRequirementsListView.RequirementsListListener,
        MenuSelectPreOrderView.PreOrderListener,
        PaymentOptionsView.TabListener,
        MenuRequirementAdditionalView.Listener,
        MenuCommentView.Listener,
        MenuTrackListView.TrackListListener,
        PhoneToDialErrorDialog.PhoneToDialErrorListener,
        PhoneToDialView.PhoneToDialListener,
        AttributesListView.AttributeListener,
        CrewTypeListView.Listener,
        CrewWebView.CloseListener,
        MenuSectionView.Listener,
        CrewListView.CrewListListener,
        MenuBonusView.BonusChangeListener,
        CodeInputView.Listener,
        MenuActionListener,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.ComboListener,
        PickupView.EntranceListener,
        PayOptionsView.AmountListener {
   
    /**
     * Only updateMainContainerHeight passes values to this object, through its c method; each
     * value is a sum of measured panel heights in pixels. getHeightMeasureSubject hands this same
     * instance to callers.
     */
    private final p9.a_2<Integer> heightSubject = p9.a_2.j0();
    /**
     * Collects, through its a method, the handle from startPeriodicUpdate and the four handles
     * made by Subscriptions. releasePanels calls its f method when the panels are torn down, so
     * every chain started here ends up in this one object.
     */
    private final s8.a_2 animationTracker = new s8.a_2();

    /**
     * Holds the PaymentOptionsView whose tab is set to 0 for requirements, 1 for payment and 2 for
     * pre-order. initPaymentView creates it. toggleCrewTypesView places it in the crew types
     * container while it has two or more features.
     */
    private PaymentOptionsView crewTypesView;
    private MainMenuAddressesView addressView2;
    private CrewTypeSelectorView crewTypesView2;
    /**
     * The MenuView footer shown in the bottom view container. Its tag stores a measured height; a
     * null tag means no height is recorded yet, which showBottomViewAfterLayout, showBottomView
     * and showBottomView2 test before measuring.
     */
    private MenuView bottomView;
    private ViewGroup bottomContainer2;
    private ViewGroup bottomBlock;
    private MenuRequirementAdditionalView busView;
    /**
     * Pager of the requirements, payment and pre-order pages. Its adapter's offset and paymentPage
     * fields give the page indices used by selectPage, getPaymentPagerIndex and onPageSelected.
     * initRequirementsView replaces it with a new instance each time it runs.
     */
    private MainMenuView2 mainPager;
    private SpecialTransportOptionsView specialTransportView;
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
    private MenuSectionView specialTransportTimeView;
    private MenuCommentView commentView;
    private MenuBonusView bonusView;
    private ViewGroup crewTypesContainer2;
    private PayOptionsView requestAmountView;
    private CrewTypeListView superGroupView;
    private MenuPreScreenView preScreenView;
    /**
     * Stores the measured height of bottomView, written by measureBottomView. -1 means not yet
     * measured, and the general branch of updateMainContainerHeight waits until it is set.
     */
    private int lastTouchIndex = -1;
    private int lastMenuHeight = -1;
    private TabLayout indicator;
    /**
     * Created in setupLayoutListener and aliased as layoutHelper. It builds the hide and show step
     * queues for every animated screen change and answers which parts of the menu (crew types, tab
     * strip, additional group, pager) are enabled or visible.
     */
    private LayoutHelper crewTypeSettings;
    /**
     * Runs the step queues built by crewTypeSettings. It is aliased as trackingHelper and is
     * reached through start, runSteps and runAnimation, always with a show queue, a hide queue and
     * an end callback.
     */
    private TrackingHelper menuStateDispatcher;

    /**
     * Moves mainContainer between its positions (top, main, bottom, pre) and states. Top panel
     * touches are fed to it. Its target and expanded heights are refreshed on every top panel
     * touch down and on every onDragHeightChanged.
     */
    private BaseDragAnimator2 dragAnimator;
    /**
     * The MenuStateHandler created in setupLayoutListener; applyDisplayingType reaches it through
     * the stateHandler alias.
     */
    private MenuStateHandler interceptListener;
    /**
     * The SpecialTransportTransitions instance, used through the specialTransportTransitions
     * alias.
     */
    private SpecialTransportTransitions menuBuilder;
    /**
     * Anchor view of the draggable container. showDraggableAnchor and hideDraggableAnchor change
     * it only while bottomContainer is visible, whereas the step callbacks in MenuStateHandler set
     * it directly.
     */
    private View crewTypesContainer;
    /**
     * Written with isBottomSeparatorHidden by onScrollStateChanged. A down swipe on the main
     * container while it is true marks the drag consumed, and most screen switches reset it to
     * false.
     */
    private boolean isAdditionalHidden = false;
    /**
     * SwipeDetector fed with every top panel and main container touch in standard states. Its
     * callback writes the detected direction into dragDirection, after the event has already been
     * handled by the switch in the touch methods.
     */
    private SwipeDetector containerDelegate;
    /**
     * Last direction reported by containerDelegate. It is null before the first swipe and
     * NOT_DETECTED after each main container ACTION_UP or ACTION_CANCEL, so a top panel down event
     * still sees the previous gesture's direction.
     */
    private SwipeDetector.SwipeDirection dragDirection;
    /**
     * Set when a vertical move on the main container meets a scrolled list edge (up with the
     * separator hidden, down with the additional group hidden). From then on, moves that could
     * resize the container no longer reach the draggable container until the gesture ends.
     */
    private boolean isDragConsumed;
    /**
     * End-of-transition callback factories that place the target panel and record the drag
     * position; initTouchHelpers creates all three.
     */
    private ScreenTransitions animationFactory;
    private PagerTransitions animationHelper;
    private MainContainerTransitions specialTransportStates;
    /**
     * Host callbacks. The field may be null, so every call is guarded. While the host reports
     * isReady() false, onContentReady and onInvoiceRequested do nothing.
     */
    private Callbacks listener;
    private MenuComboAddressesView comboAddressesView;
    private PickupView addressView;
    private ViewGroup allMenuContainer;
    /**
     * Gate for onCrewGroupDoubleClick, written by setMenuEnabled and setCrewTypesEnabled.
     */
    private boolean crewTypeSelectable = true;
    /**
     * Set once per main container gesture, the first time a drag move happens while the animator's
     * dragged view is a CrewGroupDetailInfoPagerView, so setDefaultBackground runs only once. It
     * is cleared on ACTION_UP or ACTION_CANCEL.
     */
    private boolean bottomMenuEnabled;
    /**
     * Type saved by collapseMenu and restored, then cleared, by restorePendingDisplayingType at
     * the end of expandMenu's animation.
     */
    private MenuDisplayingType pendingDisplayingType;
    // текущий тип
    private MenuDisplayingType displayingType;
    /**
     * The type displayed before the last setDisplayingType call. Most transitions,
     * isStandardMenuState and updateMainContainerHeight branch on it rather than on the current
     * type. updateSuggestedDisplayingType also writes it directly.
     */
    private MenuDisplayingType previousDisplayingType;
    private boolean crewTypeSelectableFlag = true;
    /**
     * Set by requestAnimation. showPreOrderScreen animates the entrance view in only when this
     * flag is set, and clears it afterwards; onRefresh2 and onReset clear it too.
     */
    private boolean animationRequested;
    /**
     * Set by onClose. onRefresh2 and onReset do their rebuilding only while it is true; onReset
     * always clears it, and onRefresh2 clears it only in its main screen branch.
     */
    private boolean collapsed;
    /**
     * Height of addressView2, measured by measureAddressView or taken from onDragHeightChanged
     * through setPendingHeight. -1 until known; updateMainContainerHeight skips or waits while it
     * is -1.
     */
    private int addressViewHeight = -1;
    private InterceptableFrameLayout mainContainer;
    /**
     * Background flag for the transparent background. It is also the value that
     * setTransparentBackground uses to skip repeated calls.
     */
    private boolean mainContainerDragging;
    /**
     * Returned by isMoveAllowed. It is set true by onReturnToTrack and onMenuStopped, and false by
     * both showTrackList variants.
     */
    private boolean draggingEnabled;
    /**
     * Per-gesture flag for the top panel: true after the first move so the host gets
     * onDismissDialog once per gesture, and cleared on up or cancel.
     */
    private boolean draggingEnabled2;
    /**
     * One of three background flags, with isPreScreenShown and mainContainerDragging. It starts
     * true and the other two start false; each background setter sets its own flag and clears the
     * other two, so exactly one describes mainContainer's current background.
     */
    private boolean defaultBackground = true;
    private boolean isAdditionalHidden2;
    private boolean isBottomSeparatorHidden = false;
    /**
     * Background flag set by setWhiteBackground. The public isPreScreenShown method does not read
     * this field; it checks displayingType.
     */
    private boolean isPreScreenShown;
    private boolean isBottomDragging;
    private boolean isBottomSwipeEnabled = true;
    private boolean isPreScreenPending;

    /**
     * Raw screen coordinates of the main container's last ACTION_DOWN. They are reset to -1 on up
     * or cancel, and isNearTouchDown treats -1 as no recorded touch.
     */
    private float downX;
    private float downY;

    private ViewGroup bottomContainer;

    /**
     * Lets closeAddressEditing log and start the periodic chain once. onRefresh2 and onReset clear
     * it, and resetLayoutFlag, run by that chain, sets it again.
     */
    private boolean firstLaunch = true;
    /**
     * Becomes true once a main container move has been forwarded to the child. ACTION_UP then
     * reaches the child even when the finger lifts far from the down point.
     */
    private boolean animationsEnabled;
    /**
     * Stores the measured height of crewTypesView2, written by measureCrewTypesView; -1 until
     * measured. updateMainContainerHeight adds it to the menu height.
     */
    private int activePointer = -1;
    /**
     * Gate for top panel moves. It is reset to true on every down, up and cancel, and set false by
     * showBusSelection and onSelect, which blocks moves only for the rest of the current gesture.
     */
    private boolean bottomSwipeEnabled = true;
    private ViewGroup topPanel;
    /**
     * Second names for panels and helpers created under other fields. initViews copies each
     * reference at its end, so these aliases point to the same objects as their sources until a
     * source is replaced.
     */
    private CrewWebView crewWebView;
    private PaymentOptionsView tabsView;
    private MenuRequirementAdditionalView requirementAdditionalView;
    private PickupView entranceView;
    private View overlayView;
    private PayOptionsView amountView;
    private LayoutHelper layoutHelper;
    private MenuStateHandler stateHandler;
    private SpecialTransportTransitions specialTransportTransitions;
    private ViewGroup rootContainer;
    private boolean dragStarted;
    private CrewListView crewListView;
    private CrewTypeSelectorView crewTypeSelectorView;
    private SpecialTransportOptionsView specialTransportOptionsView;
    private final s8.a_2 disposables = new s8.a_2();
    private boolean additionalHidden = false;
    private ViewGroup overlayContainer;
    // Whether closing the address editing keeps the menu expanded
    private boolean keepExpanded;
    /**
     * One-shot request, set by setNeedToMeasureView, for the next onContentReady to report the
     * menu height after the following layout.
     */
    private boolean needToMeasureView;
    private boolean driverMenuRequested;
    private CrewGroupDetailInfoPagerView crewGroupDetailPagerView;
    private PhoneToDialView phoneToDialView;
    private TabLayout tabLayout;
    private View contentView;
    private SwipeDetector swipeDetector;
    private ViewGroup contentContainer;
    /**
     * Set by showSpecialTransportOptions on its first animated run. Afterwards the options screen
     * is always placed directly.
     */
    private boolean crewDetailsVisible;
    private SpecialTransportOptionsView driverMenuView;
    private WorkTypesListView workTypesListView;
    private AttributesListView attributesListView;
    private boolean firstLaunchFlag = true;
    private ViewGroup pagerContainer;

    private CrewTypeSelectionView specialTransportAddingView;
    private TrackingHelper trackingHelper;
    private boolean addressShowed = false;
    private boolean mainContainerDraggable = true;

    /**
     * This is the only constructor, so the view is created in code. initViews inflates its layout
     * and builds every panel.
     */
    public MainMenuView(Context context) {
        super(context);

        initViews();
    }

    /**
     * Инициализация
     */
    private void initViews() {
        Context context = getContext();
        // Inflates into this view itself (attachToRoot true), so the findViewById calls below find
        // the containers of that layout.
        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);

        // The pre-screen panel is built first because updatePreScreenDisplayType reads it straight
        // away.
        preScreenView = new MenuPreScreenView(context);
        preScreenView.initialize();
        preScreenView.setListener(this);
        updatePreScreenDisplayType();

        bottomContainer = findViewById(R.id.draggable_container);

        indicator = findViewById(R.id.indicator);
        crewTypesContainer = findViewById(R.id.draggable_container_anchor);
        allMenuContainer = findViewById(R.id.all_menu_container);
        mainContainer = findViewById(R.id.main_view_container);
        // Interception starts on. setMainContainerDraggingState later switches it per screen, and
        // onScrollStateChanged does so per list edge.
        mainContainer.setInterceptable(true);
        topPanel = findViewById(R.id.top_panel);
        overlayContainer = findViewById(R.id.overlay_container);
        pagerContainer = findViewById(R.id.pager_container);

        bottomContainer2 = findViewById(R.id.bottom_view_container);
        crewTypesContainer2 = findViewById(R.id.top_view_container);
        // The top strip starts hidden. showArrivalAddresses and refreshMainContainer make it
        // visible, the latter at alpha 0.
        crewTypesContainer2.setVisibility(View.GONE);

        comboAddressesView = new MenuComboAddressesView(context);
        comboAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        comboAddressesView.setListener(this);
        comboAddressesView.reloadSavedAddresses(false);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);

        addressView = new PickupView(context);
        addressView.setListener(this);

        addressView2 = new MainMenuAddressesView(context);
        addressView2.setListener(this);

        bottomBlock = findViewById(R.id.crew_types_view_container);
        crewTypesView2 = new CrewTypeSelectorView(context);
        crewTypesView2.setListener(this);
        // The selector renders once here; resetMenuLayout may later replace it with a new
        // instance.
        crewTypesView2.onContentReady();

        crewGroupDetailPager = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailPager.setListener(this);
        // This pager shares the TabLayout indicator with addressSelectionView.
        // updatePagerVisibility and setPagerVisibility decide when the indicator shows.
        crewGroupDetailPager.setIndicator(indicator);
        crewGroupDetailPager.onContentReady();

        superGroupView = new CrewTypeListView(context);
        superGroupView.setListener(this);

        crewGroupView = new CrewWebView(context);
        crewGroupView.setListener(this);

        // Creates mainPager and the PaymentOptionsView. Both must exist before
        // setupRequirementListeners and setupLayoutListener below receive them.
        initRequirementsView();
        initPaymentView();

        bottomView = new MenuView(context);
        bottomView.setListener(this);

        bonusSearchPanel = new CrewListView(context);
        bonusSearchPanel.setListener(this);

        specialTransportView = new SpecialTransportOptionsView(context);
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

        specialTransportTimeView = new MenuSectionView(context);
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

        requestAmountView = new PayOptionsView(context);
        requestAmountView.setListener(this);
        requestAmountView.setDisplayMode(PayOptionsView.DisplayMode.MAIN_SCREEN);

        // Order matters here. setupRequirementListeners needs mainPager, bottomView and both
        // selectors created above. The measurements posted by postViewMeasurements run later on
        // the UI thread, after setupLayoutListener has created crewTypeSettings, which
        // updateMainContainerHeight reads.
        initDragAnimator();
        initTouchView();
        setupRequirementListeners();
        postViewMeasurements();

        initMainContainerTouchListener();
        initTopPanelTouchListener();
        // setupLayoutListener creates crewTypeSettings and the three helper objects, so it must
        // run before the alias block below copies them.
        setupLayoutListener();
        initTouchHelpers();

        // The same panels under the other names this class uses for them.
        tabsView = crewTypesView;
        crewTypeSelectorView = crewTypesView2;
        entranceView = addressView;
        amountView = requestAmountView;
        requirementAdditionalView = busView;
        crewWebView = crewGroupView;
        crewListView = bonusSearchPanel;
        driverMenuView = specialTransportView;
        specialTransportAddingView = addressSelectionView;
        // layoutHelper and the three helpers after it exist only once setupLayoutListener has run.
        // Because these are copied references, any source field replaced later needs its alias set
        // again, as resetMenuLayout does for crewTypeSelectorView.
        layoutHelper = crewTypeSettings;
        trackingHelper = menuStateDispatcher;
        stateHandler = interceptListener;
        specialTransportTransitions = menuBuilder;
    }


    /**
     * Click handlers returned by getActionClickListener for the top strip. Each forwards to the
     * back or confirm action of the panel for the current state, and does nothing when that panel
     * is null.
     */
    private void onRouteClick(View view) {
        if (addressSelectionView != null) addressSelectionView.openSelection();
    }

    private void onOrdersFilterClick(View view) {
        if (orderTypeView != null) orderTypeView.openRequestSelection();
    }


    private void onRequirementsClick(View view) {
        if (mainPager != null) mainPager.handleBackPress();
    }

    /**
     * The result of isInputValid is not used: the menu returns to payment options and reapplies
     * the state either way.
     */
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
        if (crewGroupsView != null) crewGroupsView.refresh();
    }

    private void onCommentClick(View view) {
        if (commentView != null) commentView.submitComment();
    }

    private void onSideViewClick(View view) {
        if (addressView != null) addressView.canProceed();
    }

    private void onAddressesClick(View view) {
        if (comboAddressesView != null) comboAddressesView.commitSelection();
    }

    private void onCancelClick(View view) {
        if (specialTransportView != null) specialTransportView.cancel();
    }

    /**
     * The visibility checks make repeated calls set nothing when the draggable container is
     * already hidden or shown.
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
     * Both anchor helpers act only while bottomContainer is visible. A hidden draggable container
     * leaves the anchor as it was.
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
     * Room left for the main container: the all-menu container's measured height minus the small
     * header and the corner radius, and, on request, minus the bottom container too. Example:
     * measured 1600, header 112, corner 32 gives 1456; subtracting a 200 px bottom with auto
     * change off gives 1256. Measured heights are 0 before the first layout, which makes the
     * result negative.
     */
    private int calculateMenuHeight(boolean subtractBottomHeight) {
        OrderManager om = OrderManager.getInstance();
        int header = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int corner = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int height = allMenuContainer.getMeasuredHeight();
        int bottom = bottomContainer2.getMeasuredHeight();
        // The footer buttons' height is left out of the bottom part only while an order awaits
        // confirmation under auto change.
        if (om.isAutoChangeEnabled() && om.isWaitingConfirm()) {
            bottom -= bottomView.getButtonsViewHeight();
        }
        int result = height - header - corner;
        if (subtractBottomHeight) {
            result -= bottom;
            // Auto change alone takes off one more screen corner radius, but only when the bottom
            // height is subtracted.
            if (om.isAutoChangeEnabled()) {
                result -= (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            }
        }
        return result;
    }

    /**
     * Asks each panel to rebuild from the current state. The track list does so only when shown,
     * the pre-screen only while displayed, and the crew type list only with the order map on. The
     * combo view also reloads its saved addresses.
     */
    private void refreshChildViews() {
        if (addressView2 != null) addressView2.onContentReady();
        if (bottomView != null) bottomView.onContentReady();
        if (crewTypesView2 != null) crewTypesView2.onContentReady();
        if (mainPager != null) mainPager.onContentReady();
        if (crewTypesView != null) crewTypesView.onContentReady();
        if (trackListView != null && trackListView.isShown()) trackListView.onContentReady();
        if (comboAddressesView != null) {
            comboAddressesView.onContentReady();
            comboAddressesView.reloadSavedAddresses(false);
        }

        if (preScreenView != null && displayingType == MenuDisplayingType.PRE_SCREEN) {
            preScreenView.onContentReady();
        }
        if (superGroupView != null && OrderManager.getInstance().isOrderMapEnabled()) superGroupView.onContentReady();
    }

    /**
     * Switches to the main screen without step queues. The type becomes NOTHING_SELECTED, the
     * footer and address panels are placed directly, and the crew types follow crewTypeSettings.
     * onContentReady then applies the type, measurements are redone, and the host is allowed to
     * drag again.
     */
    private void showMainScreen() {
        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        // The footer is placed only when missing, so a footer already shown is not detached and
        // attached again.
        if (!containsChildView(R.id.bottom_view_container, bottomView)) {
            showInContainer(R.id.bottom_view_container, bottomView);
            AnimationUtils.beginTransition(bottomContainer2);
        }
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
        // While an order awaits confirmation under auto change, the main screen keeps the footer
        // separator hidden.
        if (OrderManager.getInstance().isAutoChangeEnabled() && OrderManager.getInstance().isWaitingConfirm()) {
            bottomView.setBottomSeparatorVisible(false);
        }
        onContentReady();
        // The host is detached before resetMeasuredHeights; the measurements that method posts run
        // after this method returns.
        if (listener != null) listener.onDetach();
        resetMeasuredHeights();
        if (listener != null) listener.onSetDragging(true);
    }

    /**
     * End action of toggleExpandedState's expanding branch. It switches to EDITING_ALL_ADDRESS
     * with animations off, removes the selector and footer inside transitions, lets the combo view
     * take focus, and moves the drag to its top position.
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
        // The dialog is shown only when the context is a DialogActivity; in any other context the
        // error is dropped without a message.
        if (getContext() instanceof DialogActivity) {
            DialogActivity activity = (DialogActivity) getContext();
            MessageDialog2 dialog = new MessageDialog2();
            dialog.setMessageRes(errorMessage);
            dialog.showWithActivity(activity.getSupportFragmentManager(), "WORK_TYPE_NOT_SELECTED_ERROR_DIALOG_TAG", activity);
        }
    }

    /**
     * Replaces the address height with one reported by the drag animator and recomputes the menu
     * height; onDragHeightChanged posts this call.
     */
    private void setPendingHeight(int pendingHeight) {
        addressViewHeight = pendingHeight;
        updateMainContainerHeight();
    }

    /**
     * Target of the chain in startPeriodicUpdate, declared to throw Exception to fit that callback
     * type. Setting firstLaunch again lets closeAddressEditing act once more.
     */
    private void resetLayoutFlag() throws Exception {
        firstLaunch = true;
    }


    /**
     * setWhiteBackground, setTransparentBackground and setDefaultBackground keep three flags in
     * step. Each sets its own flag, clears the other two and repaints mainContainer, and each
     * returns early when its flag is already set, so repeated calls repaint nothing.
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

    private void setDefaultBackground() {
        if (!defaultBackground) {
            defaultBackground = true;
            mainContainerDragging = false;
            isPreScreenShown = false;
            mainContainer.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }
    }

    /**
     * End action after a pre-screen template pick: the main screen is restored, then the map is
     * told to show crews and the host hides its main menu.
     */
    private void showCrewsScreen() {
        showMainScreen();
        if (listener != null) {
            listener.onStateUpdate(MapScreenType.MAIN_SCREEN_CREWS);
            listener.onHideMainMenu();
        }
    }

    /**
     * Builds a chain on p8.b_2 with a 1000 ms argument, passes the io and main thread schedulers
     * along, and ends in resetLayoutFlag, with errors going to ErrorReporter. The handle goes into
     * animationTracker, so releasePanels reaches it.
     */
    private void startPeriodicUpdate() {
        s8.b_2 disposable = p8.b_2.E(1000L, TimeUnit.MILLISECONDS).D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(this::resetLayoutFlag, ErrorReporter.getInstance()::report);
        animationTracker.a(disposable);
    }

    /**
     * One-shot layout listener: it removes itself on the first global layout and only then reports
     * getMenuHeight through onSetIndex, so the host gets the height after the new screen is laid
     * out.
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
     * The listener reads crewTypeSettings, which is assigned just below. It fires only on a later
     * layout pass, after that assignment, and removes itself after its first run.
     */
    private void setupLayoutListener() {
        allMenuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                allMenuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                crewTypeSettings.updateLayout(allMenuContainer);
            }
        });
        // The LayoutHelper receives the all-menu container, the footer, the PaymentOptionsView and
        // crewTypesView2 as they are at this point.
        crewTypeSettings = new LayoutHelper(allMenuContainer, bottomView, crewTypesView, crewTypesView2);
        menuStateDispatcher = new TrackingHelper();
        interceptListener = new MenuStateHandler();
        menuBuilder = new SpecialTransportTransitions();
    }

    /**
     * Stores a measured height as the view's tag. A null tag marks a view that has not been
     * measured, and a null view is ignored.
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
        containerDelegate = new SwipeDetector(getContext()) {

            @Override
            public void onSwipeDetected(SwipeDirection result) {
                dragDirection = result;
            }
        };
    }

    /**
     * Touch parameters for the drag animator. The base values come from DragParamsFactory for the
     * current type, chosen by whether an unfinished order exists. The panels, the event and
     * whether the current crew is a bus are then added.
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
        params.event = ev;
        params.busCrew = CrewTypeManager.getInstance().isBusCrew();
        return params;
    }

    private void dispatchDraggableTouch(MotionEvent ev) {
        if (ev != null) {
            bottomContainer.dispatchTouchEvent(ev);
        }
    }

    /**
     * Forwards the event to the main container's first child only; with an empty container the
     * event goes nowhere.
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
     * Makes four subscriptions, all added to animationTracker. Each is bound to the mainPager,
     * footer and selector instances that exist at this moment, so a pager created later by
     * initRequirementsView is not passed to them.
     */
    private void setupRequirementListeners() {
        Subscriptions subscriptions = new Subscriptions(animationTracker);
        subscriptions.subscribeThirdStep(mainPager);
        subscriptions.subscribeSecondStep(mainPager);
        subscriptions.subscribeFirstStep(mainPager);
        subscriptions.subscribeRefresh(mainPager, bottomView, crewTypesView2, crewTypesView);
    }

    /**
     * Creates a new MainMenuView2 and registers this view for its six listener slots. Scrolling
     * starts off; onScrollableChanged and setPagerState switch it later. openRequirementsSelection
     * and onSelectionChanged call this again, each time replacing mainPager.
     */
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

    /**
     * Creates the PaymentOptionsView tab strip. It runs at startup and again from
     * onSelectionChanged, each time replacing crewTypesView.
     */
    private void initPaymentView() {
        crewTypesView = new PaymentOptionsView(getContext());
        crewTypesView.setListener(this);
    }

    /**
     * End action of collapseMenu: the combo view stops taking focus, and the drag moves to the
     * bottom position and applies it to mainContainer.
     */
    private void moveToBottomPosition() {
        comboAddressesView.setFocusable(false);
        dragAnimator.moveTo(BaseDragAnimator.Position.BOTTOM_POSITION);
        dragAnimator.applyTo(mainContainer);
    }

    private void initDragAnimator() {
        // Created before the touch listeners in initViews, which feed every top panel event to it.
        dragAnimator = new BaseDragAnimator2(this);
        // The room of the screens shown at the top (the address search, the pages), known from the start
        dragAnimator.setExpandedHeight(getMenuExpandedHeight());
    }

    /**
     * End action of expandMenu. It restores the type saved by collapseMenu (a null saved type is
     * ignored by setDisplayingType), returns to the main position and clears the saved type. If
     * the restored type is the pre-screen, the animator's pre-screen state is set again.
     */
    private void restorePendingDisplayingType() {
        setDisplayingType(pendingDisplayingType);
        comboAddressesView.setFocusable(false);
        dragAnimator.moveTo(BaseDragAnimator.Position.MAIN_POSITION);
        dragAnimator.applyTo(mainContainer);
        this.pendingDisplayingType = null;

        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    /**
     * End action of onOpenMapClick's collapse. The drag moves to the bottom, the address mode is
     * set from the current type, the top strip hides, and the host gets onShowDialog followed by
     * onDismissDialog.
     */
    private void showMapSearch() {
        comboAddressesView.setFocusable(false);
        dragAnimator.moveTo(BaseDragAnimator.Position.BOTTOM_POSITION);
        setSelectedAddressType(displayingType);
        crewTypesContainer2.setVisibility(View.GONE);
        if (listener != null) {
            listener.onShowDialog();
            listener.onDismissDialog();
        }
        Analytics.getInstance().flush();
        Analytics.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    /**
     * The destination variant needs crew selection enabled, the destination not disabled in
     * preferences, and a current crew type that does not go without a destination. A null current
     * crew type counts as usable.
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

        // A null requirements list counts as no requirements; a comment or an order for someone
        // else is enough on its own.
        return hasComment || hasFriend || (requirements != null && !requirements.isEmpty());
    }

    /**
     * In the pre-screen, a footer with no height tag is placed and removed straight away.
     * Otherwise the footer is placed only when it is missing, animation is off and the type is
     * NOTHING_SELECTED.
     */
    private void showBottomView() {
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            if (bottomView.getTag() == null) {
                showInContainer(R.id.bottom_view_container, bottomView);
                clearContainer(R.id.bottom_view_container);
            }
        } else if (!containsChildView(R.id.bottom_view_container, bottomView)) {
            if (!isNeedToUseAnimation() && displayingType == MenuDisplayingType.NOTHING_SELECTED) {
                showInContainer(R.id.bottom_view_container, bottomView);
            }
        }
    }

    /**
     * Runs at most once per untagged selector, and only when crew types are enabled and the
     * selector is not already placed. updateCrewTypesVisibility places it; a one-shot layout
     * listener then stores its content height in the tag. In the pre-screen the container is
     * cleared again, so only the measurement remains.
     */
    private void showCrewTypesViewAfterLayout() {
        if (crewTypeSettings.isCrewTypesEnabled() && !containsChildView(R.id.crew_types_view_container, crewTypesView2)) {

            if (crewTypesView2.getTag() == null) {
                updateCrewTypesVisibility();

                ViewTreeObserver observer = crewTypesView2.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            crewTypesView2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int measuredContentHeight = AnimationUtils.getContentHeight(crewTypesView2);
                            setViewHeightTag(measuredContentHeight, crewTypesView2);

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
     * Same as for the selector: the untagged footer is placed through showBottomView, a one-shot
     * layout listener records its content height in the tag, and in the pre-screen the footer is
     * removed again afterwards.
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
     * End action of toggleExpandedState's collapsing branch. The drag returns to the main
     * position, the combo view regains focus only while attached, and the host is detached and
     * updated.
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
        // Collapsing needs a down swipe and a container taller than the animator's threshold.
        // force, passed by the top panel, ignores the hidden separator. Example: threshold 400 and
        // height 700 with DOWN gives true; a height of 380 gives false.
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
        // -1 in either coordinate means no down event was recorded, and the result is false.
        // Example: a down at (100, 200) and an up at (120, 225) give deltas of 20 and 25, both
        // under 30, so the touch counts as near.
        if (downY != -1.0F && downX != -1.0F) {
            float deltaY = Math.abs(downY - y);
            float deltaX = Math.abs(downX - x);
            if (deltaY < 30.0F && deltaX < 30.0F) {
                isNear = true;
            }
        }
        return isNear;
    }

    private boolean isSwipeDetected() {
        SwipeDetector.SwipeDirection direction = this.dragDirection;
        return direction != null && direction != SwipeDetector.SwipeDirection.NOT_DETECTED;
    }

    /**
     * Chooses the top strip's click handler for a state. For arrival selection, departure
     * selection and route editing it also calls closeAddressEditing right here, while the listener
     * is being chosen, not on click. Arrival selection gets no handler. Unlisted states and null
     * give null.
     */
    private View.OnClickListener getActionClickListener(MenuDisplayingType state) {
        if (state != null) {
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
            OrderManager orderManager = OrderManager.getInstance();

            switch (state) {
                case SELECTING_ARRIVAL_ADDRESS:
                    closeAddressEditing();
                    return null;
                case SELECTING_CREW_TYPE:
                    // Crew type selection: with the extended menu on and no crew type chosen yet,
                    // back goes to the crew type list; otherwise it goes to the crew group pager.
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
                case ADDING_PHONE: return view -> this.onCommentClick(view);
                case EDITING_ALL_ADDRESS:
                    closeAddressEditing();
                    return view -> this.onTrackListClick(view);
                case PARTNER:
                    return view -> this.onCrewWebBackClick(view);
                case SELECTING_CREW:
                    return view -> this.onCrewListBackClick(view);
                case INVOICE_AMOUNT:
                    return view -> this.onPaymentOptionsClick(view);
                case SELECTING_ARRIVAL_FROM_SUGGESTED:
                case SELECTING_DEPARTURE_FROM_SUGGESTED:
                    return this::onAddressesClick;
                case CODE_INPUT:
                    return view -> this.onCodeInputBackClick(view);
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
     * An order counts as active while it exists and is not in a finished state; the touch
     * parameters, getViewToShow and updateSuggestedDisplayingType depend on this.
     */
    private boolean hasActiveOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        } else {
            return !order.isFinishedState();
        }
    }

    private void onWorkTimeClick(View view) {
        if (specialTransportTimeView != null) {
            specialTransportTimeView.onBackPressed();
        }
    }

    /**
     * Expanding needs an up swipe and a container shorter than the room from calculateMenuHeight,
     * which also leaves out the bottom container when the view to show is the track list. Example:
     * room 1256, height 700 and UP give true. Calling getViewToShow here also turns the pager to
     * payment when the previous type was INVOICE_AMOUNT.
     */
    private boolean canExpandMainContainer(boolean isTopView) {
        int screenHeight = calculateMenuHeight(getViewToShow() instanceof MenuTrackListView);
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        return (isTopView || !isBottomSeparatorHidden)
                && dragDirection == SwipeDetector.SwipeDirection.UP
                && layoutParams.height < screenHeight;
    }

    /**
     * The crew type list when the layout helper enables it, else the detail pager. The caller
     * picks the background to match the returned panel.
     */
    private BaseOverScrollView getCrewGroupDetailView() {
        return crewTypeSettings.isCrewTypeListEnabled() ?
                superGroupView : crewGroupDetailPager;
    }

    /**
     * Base height of the main container: 120 dp with the large container setting, else 60 dp,
     * converted by DisplayUtils.dpToPixels.
     */
    private int getMainContainerHeight() {
        int mainSize = OrderManager.getInstance().isLargeMainContainer() ? 120 : 60;
        return DisplayUtils.dpToPixels(mainSize);
    }

    /**
     * Screen height less the status bar and the small header. Example: 2000 - 60 - 112 = 1828 px,
     * handed to the drag animator as its expanded height.
     */
    private int getMenuExpandedHeight() {
        int statusBarHeight = DisplayUtils.getStatusBarHeight();
        int toolBarHeight = (int) TaxophoneApplication.instance().getResources().getDimension(ru.zenrenix.taxophone.R.dimen.header_view_height_small);
        return DisplayUtils.getScreenHeight() - statusBarHeight - toolBarHeight;
    }

    /**
     * Without the extended menu this is always the payment page. With it, the invoice amount state
     * or any selected requirement, payment type or card also gives the payment page; with nothing
     * selected it gives the adapter's offset, the page onPageSelected maps to requirements.
     */
    private int getPaymentPagerIndex() {
        if (OrderManager.getInstance().isExtendedMenuEnabled()) {
            if (displayingType == MenuDisplayingType.INVOICE_AMOUNT) {
                return mainPager.getPagerAdapter().paymentPage;
            } else {
                return RequirementsManager.getInstance().hasSelected()
                        || OrderManager.getInstance().hasSelectedPaymentType()
                        || OrderManager.getInstance().hasSelectedCard() ?
                        mainPager.getPagerAdapter().paymentPage : mainPager.getPagerAdapter().offset;
            }
        } else {
            return mainPager.getPagerAdapter().paymentPage;
        }
    }

    /**
     * requirements_selected is the string "true" or "false", depending on whether the current crew
     * type has selected requirements; a null list counts as "false".
     */
    private Bundle getRequirementsEventBundle() {
        Bundle bundle = new Bundle();
        CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
        List<Requirement> requirements = RequirementsManager.getInstance().getSelectedRequirements(type, true, true);
        bundle.putString("requirements_selected", requirements != null && !requirements.isEmpty() ? "true" : "false");
        return bundle;
    }

    /**
     * Collapse target for the drag animator: the base container height, plus the selector when it
     * is visible, plus the footer, each measured fresh. Example: 120 + 150 + 200 = 470 px.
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
     * Not a pure getter: after the invoice amount it turns mainPager to the payment page before
     * returning it. Otherwise it returns the track list during an active order, or else the combo
     * address search.
     */
    private View getViewToShow() {
        if (previousDisplayingType == MenuDisplayingType.INVOICE_AMOUNT) {
            mainPager.setSelectedPage(mainPager.getPagerAdapter().paymentPage);
            return mainPager;
        } else {
            if (hasActiveOrder()) {
                return trackListView;
            } else {
                return comboAddressesView;
            }
        }
    }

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
     * Top panel drag handling, active only in standard states. It always returns true, so the
     * panel consumes every gesture. A down refreshes both heights and starts the drag; moves reach
     * the animator only while allowed and while the container can still expand or collapse; up and
     * cancel release the drag.
     */
    private boolean onTopPanelTouch(View v, MotionEvent event) {
        if (isStandardMenuState() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    bottomSwipeEnabled = true;
                    // The main screen's height (the collapse threshold) and the expanded one, taken
                    // at each touch down as onDragHeightChanged takes them
                    dragAnimator.setTargetHeight(getTargetMainScreenHeight());
                    dragAnimator.setExpandedHeight(getMenuExpandedHeight());
                    // A down swipe right after leaving the pre-screen is kept from the animator on
                    // down, move and up alike. On down, dragDirection still holds the previous
                    // gesture's direction.
                    if (!(dragDirection == SwipeDetector.SwipeDirection.DOWN && previousDisplayingType == MenuDisplayingType.PRE_SCREEN)) {
                        dragAnimator.handleTouch(buildTouchParams(event), this);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (listener != null && !draggingEnabled2) {
                        // Sent once per gesture: draggingEnabled2 stays true until up or cancel.
                        draggingEnabled2 = true;
                        listener.onDismissDialog();
                    }
                    if (bottomSwipeEnabled &&
                            !(dragDirection == SwipeDetector.SwipeDirection.DOWN && previousDisplayingType == MenuDisplayingType.PRE_SCREEN) &&
                            (canExpandMainContainer(true) || canCollapseBySwipe(true))) {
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
            // The detector sees the event only after the switch, so checks within the same event
            // use the direction detected so far.
            containerDelegate.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Hiding the top strip, zeroing its alpha and showing it again leaves it laid out and visible
     * but fully transparent; later code fades it back to alpha 1.
     */
    private void refreshMainContainer() {
        // Сброс прозрачности контейнера
        crewTypesContainer2.setVisibility(GONE);
        crewTypesContainer2.setAlpha(0f);
        crewTypesContainer2.setVisibility(VISIBLE);
    }

    /**
     * Returns false, so the container's own handling still runs after events are copied to the
     * draggable container and the first child as the gesture allows. Outside standard states, only
     * the child gets the events.
     */
    private boolean onMainContainerTouch(View v, MotionEvent event) {
        if (isStandardMenuState() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The down goes to both receivers, so either can take up the gesture later.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    dispatchDraggableTouch(event);
                    dispatchMainTouch(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves are forwarded only after a direction is known. Vertical moves that can
                    // resize the container go to the draggable container and stop there. Moves at
                    // a scrolled list edge are marked consumed and fall through to the child.
                    // Other vertical moves are dropped. Other directions go to the child.
                    if (isSwipeDetected()) {
                        if (isMenuDragging()) {
                            if (canExpandMainContainer(false) || canCollapseBySwipe(false)) {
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
                    // The child gets the up event when it already received moves, or when the
                    // finger lifted within 30 px of the down point on both axes, as a tap.
                    if (animationsEnabled || isNearTouchDown(event.getRawX(), event.getRawY())) {
                        dispatchMainTouch(event);
                    }
                    // Per-gesture state is reset here, so the next gesture starts with no
                    // direction, no down point and no consumed drag.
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
     * Standard means the previous type is none of nine special transport, bus, partner frame or
     * driver screens. Both touch handlers, and the draggable container's visibility in
     * openRequirementsSelection and onSelectionChanged, follow this. It checks the previous type,
     * not the current one.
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
     * measure(0, 0) passes UNSPECIFIED specs of size 0, so the view reports its natural height.
     * Each of the three measure methods stores one height and then recomputes the menu height.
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
     * Marks all three heights unknown and posts fresh measurements. Until those run,
     * updateMainContainerHeight skips or works with the values it has.
     */
    private void resetMeasuredHeights() {
        addressViewHeight = -1;
        lastTouchIndex = -1;
        activePointer = -1;

        postViewMeasurements();
    }

    /**
     * The view is placed only when the container is empty or its first child differs, so the panel
     * already shown is not re-attached; a null view changes nothing.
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

    private void measureBottomView() {
        bottomView.measure(0, 0);
        lastTouchIndex = ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.measureHeight(bottomView);
        updateMainContainerHeight();
    }

    /**
     * Stores the comment text, then moves to the special transport request when that mode is on,
     * else to the requirements. Both the comment's Done and the footer reach this.
     */
    private void confirmOrderComment() {
        OrderManager.getInstance().setOrderComment(commentView.getOrderComment());
        if (AppPreferences.getInstance().isSpecialTransportEnabled()) {
            onSelectionRequested(MenuFooterState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        } else {
            onSelectionRequested(MenuFooterState.SELECTING_REQUIREMENTS);
        }
    }

    /**
     * Keeps the tab strip in the crew types container exactly while it has two or more features,
     * taking its height from the main container or giving it back so the total stays the same. A
     * zero height means it is not laid out yet, so it is measured instead. Example: container 800
     * and strip 96 give 704 when the strip shows, or 896 when it leaves.
     */
    private void toggleCrewTypesView(){
        if (crewTypesView.hasTwoOrMoreFeatures() && !containsChildView(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypesView)){
            showInContainer(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypesView);
            int measuredToolbarHeight = crewTypesView.getHeight();
            // A height of 0 means the view is not laid out yet, so it is measured instead.
            if (measuredToolbarHeight == 0){
                measuredToolbarHeight = ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.measureHeight(crewTypesView);
            }

            ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
            params.height = params.height - measuredToolbarHeight;
            mainContainer.setLayoutParams(params);
            mainContainer.requestLayout();
        } else if (!crewTypesView.hasTwoOrMoreFeatures() && containsChildView(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypesView)){
            int measuredToolbarHeight = crewTypesView.getHeight();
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
     * Bus crew types give BUS_SELECTED. Crew type selection stays while the extended menu is on.
     * Anything else returns to NOTHING_SELECTED.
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
     * Switches straight to arrival search without step queues. The combo view, in arrival mode and
     * focused, takes the main container; the top strip shows; the drag moves to the top; the host
     * is detached. Animations are switched back on at the very end.
     */
    private void showArrivalAddresses() {
        clearContainer(ru.zenrenix.taxophone.R.id.main_view_container);
        if (!containsChildView(ru.zenrenix.taxophone.R.id.main_view_container, comboAddressesView)) {
            comboAddressesView.requestAddressFocus();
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
     * Acts only while firstLaunch is set: it clears the flag, starts the periodic chain that sets
     * it again later, and logs the close once.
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

    /**
     * Only re-renders the selector; showBusSelection posts this call 250 ms after resizing it.
     */
    private void hideCrewTypesView() {
        crewTypesView2.onContentReady();
    }

    /**
     * Computes the menu height from the stored measurements and passes it to heightSubject. After
     * the pre-screen it uses the address height plus the corner margin, skipped while unknown. In
     * crew types only mode it uses the selector height plus the corner and normal margins.
     * Otherwise it needs the address and footer heights, plus the selector's when that view is
     * enabled.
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
            if (!crewTypeSettings.isCrewTypesViewEnabled() || activePointer != -1){
                // With both special transport and the extended menu on, the footer's additional
                // group is taken off. Example: address 300 + footer 200 - 0 + selector 150 +
                // corner 32 = 682 px.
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
     * Each measurement is posted to its own view, so it runs on the UI thread after the current
     * work and, for a view not yet attached, once it is attached.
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
        // The requirements event is logged when the crew type has requirements, a comment or an
        // order for someone else; otherwise the pre-order event is logged, but only for a
        // scheduled order.
        if (hasCrewRequirements()) {
            Analytics.getInstance().logEvent("on_requirements_open", getRequirementsEventBundle());
        } else {
            if (OrderManager.getInstance().isOrderScheduled()) {
                Analytics.getInstance().logEvent("on_pre_order_open", new Bundle());
            }
        }
    }

    private void sendPreOrderOpenEvent() {
        if (OrderManager.getInstance().isOrderScheduled()) {
            Analytics.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    /**
     * Sets the container's layout height to calculateMenuHeight directly, without animation; the
     * argument only decides whether the bottom container is subtracted.
     */
    private void setMainContainerTargetHeight(boolean isLongPress) {
        final int height = calculateMenuHeight(isLongPress);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        params.height = height;
        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

    /**
     * NOTHING_SELECTED counts as departure. Types other than the five listed leave the address
     * view's mode unchanged, and null changes nothing.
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

    /**
     * Maps each menu type to the footer state of the same meaning. Some names differ: the special
     * transport options map to the request, and the work type, attrs and time map to the work
     * states. Every unlisted type, such as the pre-screen or the suggestion states, gives
     * NOTHING_SELECTED; null changes nothing.
     */
    private void setTabsAndButtonDisplayingType(final MenuDisplayingType displayingType) {
        if (displayingType != null) {
            switch (displayingType) {
                case SELECTING_REQUIREMENTS:
                    bottomView.setDisplayingType(MenuFooterState.SELECTING_REQUIREMENTS);
                    break;

                case SELECTING_CREW_TYPE:
                    bottomView.setDisplayingType(MenuFooterState.SELECTING_CREW_TYPE);
                    break;

                case SELECTING_PAYMENT_OPTIONS:
                    bottomView.setDisplayingType(MenuFooterState.SELECTING_PAYMENT_OPTIONS);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                    bottomView.setDisplayingType(MenuFooterState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                    bottomView.setDisplayingType(MenuFooterState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
                    break;

                case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    bottomView.setDisplayingType(MenuFooterState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                    break;

                case ADDING_SPECIAL_TRANSPORT:
                    bottomView.setDisplayingType(MenuFooterState.ADDING_SPECIAL_TRANSPORT);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                    bottomView.setDisplayingType(MenuFooterState.SELECTING_WORK_TYPE);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                    bottomView.setDisplayingType(MenuFooterState.SELECTING_WORK_ATTRS);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                    bottomView.setDisplayingType(MenuFooterState.SELECTING_WORK_TIME);
                    break;

                case SELECTING_PRE_ORDER_TIME:
                    bottomView.setDisplayingType(MenuFooterState.SELECTING_PRE_ORDER_TIME);
                    break;

                case ADDING_COMMENT:
                    bottomView.setDisplayingType(MenuFooterState.ADDING_COMMENT);
                    break;

                case ADDING_PHONE:
                    bottomView.setDisplayingType(MenuFooterState.ADDING_PHONE);
                    break;

                case EDITING_ALL_ADDRESS:
                    bottomView.setDisplayingType(MenuFooterState.EDITING_ALL_ADDRESS);
                    break;

                case PARTNER:
                    bottomView.setDisplayingType(MenuFooterState.PARTNER);
                    break;

                case SELECTING_CREW:
                    bottomView.setDisplayingType(MenuFooterState.SELECTING_CREW);
                    break;

                case CODE_INPUT:
                    bottomView.setDisplayingType(MenuFooterState.CODE_INPUT);
                    break;

                case BONUS_SELECT:
                    bottomView.setDisplayingType(MenuFooterState.BONUS_SELECT);
                    break;

                case ADDING_ENTRANCE:
                    bottomView.setDisplayingType(MenuFooterState.ADDING_ENTRANCE);
                    break;

                case BUS_SELECTED:
                    bottomView.setDisplayingType(MenuFooterState.BUS_SELECTED);
                    break;

                case INVOICE_AMOUNT:
                    bottomView.setDisplayingType(MenuFooterState.INVOICE_AMOUNT);
                    break;

                default:
                    bottomView.setDisplayingType(MenuFooterState.NOTHING_SELECTED);
                    break;
            }
        }
    }

    private void onRequirementAdditionalBackClick(View view) {
        if (requirementAdditionalView != null) {
            requirementAdditionalView.handleBack();
        }
    }

    /**
     * Measures and tags the footer only when no height is recorded; resetMenuLayout clears the tag
     * just before, so the footer is measured again.
     */
    private void showBottomView2() {
        if (bottomView.getTag() == null) {
            setViewHeightTag(AnimationUtils.measureHeight(bottomView), bottomView);
        }
    }

    private void onTrackListClick(View view) {
        if (trackListView != null) {
            trackListView.close();
            Analytics.getInstance().logTrackListClosed();
        }
    }

    /**
     * Only the departure or arrival saved types change the menu type; any other value leaves it as
     * it is.
     */
    private void showSavedAddressSelection() {
        SavedAddressType addressType = SavedAddressesProvider.getInstance().getSelectedAddressType();
        MenuDisplayingType type;
        if (addressType == SavedAddressType.DEPARTURE) {
            type = MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS;
        } else {
            if (addressType != SavedAddressType.ARRIVAL) {
                return;
            }
            type = MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS;
        }
        setDisplayingType(type);
    }

    private void onTrackListHide(View view) {
        if (trackListView != null) {
            trackListView.close();
        }
    }

    private void showCrewTypesView() {
        if (crewTypeSelectorView.getTag() == null) {
            setViewHeightTag(AnimationUtils.measureHeight(crewTypeSelectorView), crewTypeSelectorView);
        }
    }

    private void onCrewWebBackClick(View view) {
        if (crewWebView != null) {
            crewWebView.handleBack();
        }
    }

    /**
     * Seeds the current crew type's requirements with its defaults only when its own list is null
     * or empty and defaults exist. onContentReady runs this every time, so an emptied list is
     * refilled on the next state change.
     */
    private void ensureRequirementsLoaded() {
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();

        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(crewType, false, false);
        List<Requirement> defaultRequirements = RequirementsManager.getInstance().getDefaultRequirements(crewType);

        if ((requirements == null || requirements.isEmpty()) && defaultRequirements != null && !defaultRequirements.isEmpty()) {
            RequirementsManager.getInstance().setRequirements(crewType, defaultRequirements);
        }
    }

    /**
     * Three cases. In the pre-screen, an untagged selector is placed and removed. On the
     * unanimated main screen with the layout ready, the selector is placed if missing. While the
     * layout is not ready or a pending layout exists, the crew types block is expanded.
     */
    private void updateCrewTypesVisibility() {
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            if (crewTypeSelectorView.getTag() == null) {
                showInContainer(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypeSelectorView);
                clearContainer(ru.zenrenix.taxophone.R.id.crew_types_view_container);
            }
        } else if (!containsChildView(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypeSelectorView)
                && layoutHelper.isLayoutReady() && !isNeedToUseAnimation()
                && displayingType == MenuDisplayingType.NOTHING_SELECTED) {
            showInContainer(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypeSelectorView);
        } else if (!layoutHelper.isLayoutReady() || layoutHelper.getPendingLayout() != null) {
            AnimationUtils.expand(bottomBlock);
        }
    }

    private void onCrewListBackClick(View view) {
        if (crewListView != null) {
            crewListView.handleBackPress();
        }
    }

    private void resetDisplayingType() {
        MenuDisplayingType type = MenuDisplayingType.NOTHING_SELECTED;
        setDisplayingType(type);
        setTabsAndButtonDisplayingType(type);
    }

    /**
     * Dispatches the current type to its screen transition. Beforehand it logs the type name,
     * reports the menu height to the host, and turns off partial selection on the selector. A null
     * type does nothing; the default case covers unhandled types.
     */
    private void applyDisplayingType() {
        if (displayingType == null) {
            return;
        }
        ErrorReporter.getInstance().log(MainMenuView.class, displayingType.name());
        if (listener != null) {
            listener.onMenuHeightChanged(getMenuHeight());
        }
        if (crewTypeSelectorView != null) {
            crewTypeSelectorView.setPartialSelectable(false);
        }
        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                // The suggestion search states record the main position and put the combo view in
                // the main container.
                stateHandler.moveToMainPosition();
                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                // Exact address selection collapses the menu unless the drag is already at the
                // bottom.
                stateHandler.collapseOrMoveToMain();
                break;
            case NOTHING_SELECTED:
                stateHandler.restoreMainState();
                break;
            case SELECTING_REQUIREMENTS:
                // The three pager states share selectPage and differ only in the page index:
                // requirements and pre-order use the adapter's offset, and payment uses
                // getPaymentPagerIndex.
                stateHandler.selectPage(MenuDisplayingType.SELECTING_REQUIREMENTS,
                        mainPager.getPagerAdapter().offset);
                break;
            case SELECTING_CREW_TYPE:
                stateHandler.showCrewGroupDetail();
                break;
            case SELECTING_PAYMENT_OPTIONS:
                stateHandler.selectPage(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS, getPaymentPagerIndex());
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                specialTransportTransitions.showCommentMenu();
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                specialTransportTransitions.showSpecialTransportOptions();
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                specialTransportTransitions.showAvailableSpecialTransport();
                break;
            case ADDING_SPECIAL_TRANSPORT:
                specialTransportTransitions.showAddingSpecialTransport();
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                specialTransportTransitions.showSpecialTransportMenu();
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                specialTransportTransitions.showAddressesMenu();
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                specialTransportTransitions.showSpecialTransportWorkTime();
                break;
            case SELECTING_PRE_ORDER_TIME:
                stateHandler.selectPage(MenuDisplayingType.SELECTING_PRE_ORDER_TIME,
                        mainPager.getPagerAdapter().offset);
                break;
            case ADDING_COMMENT:
                // Comment and phone input both go into busView as its additional view, so
                // switching between them keeps busView in place.
                stateHandler.showCrewTypes(MenuDisplayingType.ADDING_COMMENT, commentView);
                break;
            case ADDING_PHONE:
                stateHandler.showCrewTypes(MenuDisplayingType.ADDING_PHONE, phoneView);
                break;
            case EDITING_ALL_ADDRESS:
                stateHandler.showEditAddress();
                break;
            case PARTNER:
                stateHandler.showPartner();
                break;
            case SELECTING_CREW:
                stateHandler.showBusSelection();
                break;
            case CODE_INPUT:
                stateHandler.showCrewSelection(MenuDisplayingType.CODE_INPUT, codeInputView);
                break;
            case BONUS_SELECT:
                stateHandler.showCrewSelection(MenuDisplayingType.BONUS_SELECT, bonusView);
                // Placed, the panel shows the client's bonus and takes its switch
                bonusView.post(bonusView::onContentReady);
                break;
            case ADDING_ENTRANCE:
                // With special transport the entrance is entered in its own flow
                if (AppPreferences.getInstance().isSpecialTransportEnabled()) {
                    specialTransportTransitions.showEntranceMenu();
                } else {
                    stateHandler.showEntranceSelection();
                }
                break;
            case BUS_SELECTED:
                stateHandler.showBusSelected();
                break;
            case INVOICE_AMOUNT:
                stateHandler.showInvoiceAmount();
                break;
            case PRE_SCREEN:
                stateHandler.showPreScreen();
                break;
            case BECOME_DRIVER:
                stateHandler.showBecomeDriver();
                break;
            case FRAME_PARTNER:
                stateHandler.showFramePartner();
                break;
            default:
                break;
        }
    }

    private void onCodeInputBackClick(View view) {
        if (codeInputView != null) {
            codeInputView.handleBack();
        }
        if (bottomView != null) {
            bottomView.notifyCodeDone();
        }
    }

    /**
     * Writes previousDisplayingType before choosing, so the pre-screen check reads the type
     * current at the call; setDisplayingType then stores the same value again. The default is
     * departure search; during an active order it is the whole route; coming from the pre-screen
     * it is arrival search.
     */
    private void updateSuggestedDisplayingType() {
        previousDisplayingType = displayingType;
        MenuDisplayingType type = MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED;
        if (hasActiveOrder()) {
            type = MenuDisplayingType.EDITING_ALL_ADDRESS;
        } else if (previousDisplayingType == MenuDisplayingType.PRE_SCREEN) {
            type = MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED;
        }
        setDisplayingType(type);
    }

    /**
     * The indicator shows only for crew type selection: INVISIBLE (4) when full mode is on and
     * details or groups are hidden, otherwise VISIBLE (0). Every other type gives GONE (8).
     */
    private void updatePagerVisibility() {
        MenuDisplayingType type = displayingType;
        if (type != null) {
            int visibility;
            switch (type) {
                case SELECTING_CREW_TYPE:
                    visibility = AppSettings.getInstance().isFullModeEnabled()
                            && (CrewTypeManager.getInstance().isDetailsHidden()
                            || CrewTypeManager.getInstance().isGroupsHidden()) ? 4 : 0;
                    break;
                default:
                    visibility = 8;
                    break;
            }
            setPagerVisibility(visibility);
        }
    }

    private void onBonusClick(View view) {
        if (bonusView != null) {
            bonusView.onBackPressed();
        }
        if (bottomView != null) {
            bottomView.notifyBonusDone();
        }
    }

    /**
     * Fast mode wins over full mode; with neither, the pager keeps the work mode it already has.
     */
    private void updateWorkMode() {
        MainMenuView2.WorkMode workMode;
        if (AppSettings.getInstance().isFastModeEnabled()) {
            workMode = MainMenuView2.WorkMode.FAST;
        } else {
            if (!AppSettings.getInstance().isFullModeEnabled()) {
                return;
            }
            workMode = MainMenuView2.WorkMode.FULL;
        }
        mainPager.setWorkMode(workMode);
    }

    @Override
    public void onAmountConfirmed() {
        // The amount is reported only when both the host and the amount panel exist.
        if (listener != null) {
            if (amountView != null) {
                listener.onAmountEntered(amountView.getValue());
            }
        }
    }

    @Override
    public void onOpenMapClick() {
        // Collapses first; the map search is shown only when the collapse animation ends.
        dragAnimator.animateTo(BaseDragAnimator.State.COLLAPSE).thenRun(this::showMapSearch);
    }

    public void requestAnimation() {
        animationRequested = true;
    }

    /**
     * The loading state is set only while addressView2 is the visible panel (no type yet, main, or
     * exact address selection), and it is posted so it lands after pending layout work.
     */
    public void postAddressAnimationEnabled(final boolean animationEnabled) {
        if (addressView2 != null && (displayingType == null || displayingType == MenuDisplayingType.NOTHING_SELECTED
                || displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                || displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS)) {
            addressView2.post(() -> setAddressAnimationEnabled(animationEnabled));
        }
    }

    public void refreshSpecialTransport() {
        crewGroupsView.refresh();
    }

    @Override
    public void onDragStarted() {
        dragStarted = true;
        if (listener != null) {
            listener.onDragStarted();
        }
    }

    /**
     * The fast form's tabs (options, payment, pre-order): MenuView asks for them on each refresh
     * while useAnimation is set and hides them otherwise.
     */
    @Override
    public void showEditFlow() {
        bottomView.getAdditionalGroup().setVisibility(VISIBLE);
    }

    /** The route list, back after its point was picked or the route changed as a whole. */
    private void showTrackList() {
        setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(true);
        setTabsAndButtonDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
        updateView();
    }

    @Override
    public void setCrewTypesViewSelectable(boolean selectable) {
        crewTypeSelectorView.setSelectable(selectable);
    }

    @Override
    public void onBottomViewRequested() {
        if (listener != null) {
            listener.onAttach(bottomView);
        }
    }

    /**
     * Does nothing when special transport is off or its vehicle list is already displayed.
     * updateView applies the state without the host readiness check.
     */
    public void showSpecialTransportRequest() {
        if (AppPreferences.getInstance().isSpecialTransportEnabled()) {
            if (displayingType != MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                setDisplayingType(MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                updateView();
            }
        }
    }

    /** The requirements list's comment row opens the comment input, as its phone row (onNext) opens the phone's. */
    @Override
    public void onPrevious() {
        setDisplayingType(MenuDisplayingType.ADDING_COMMENT);
        onContentReady();
    }

    @Override
    public void onAdditionalVisibilityChanged(boolean isVisible) {
    }

    @Override
    public void onEntranceRequested() {
        // The footer state is set again after setDisplayingType already set it. updateView applies
        // the type without onContentReady's readiness check, and the host is then told that input
        // is shown.
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.ADDING_ENTRANCE);
        setTabsAndButtonDisplayingType(MenuDisplayingType.ADDING_ENTRANCE);
        updateView();

        if (listener != null) {
            listener.onInputShown();
        }
    }

    @Override
    public void onBonusChanged() {
        // The footer, the tab strip and the host all refresh, so prices and bonus totals match the
        // change; several address callbacks also route here.
        if (bottomView != null) {
            bottomView.onContentReady();
        }
        if (tabsView != null) {
            tabsView.onContentReady();
        }
        if (listener != null) {
            listener.onUpdate();
        }
    }

    @Override
    public void openAddressEditor() {
        // The footer's done on the route list closes it
        if (trackListView.handleBack()) {
            return;
        }
        // Otherwise departure search opens with animation, and the combo view is put into
        // departure mode after the type is applied.
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);
        updateView();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
        if (listener != null) {
            listener.onInputShown();
        }
    }

    @Override
    public void onViewInitialized() {
        // The type follows the crew type, the screen is applied without the readiness check, and
        // the host is told the crew type is in effect.
        updateDisplayingTypeByCrewType();
        updateView();
        if (listener != null) {
            listener.onCrewTypeApplied();
        }
    }

    public void setBottomButtonProgress(boolean inProgress) {
        bottomView.setFooterInProgress(inProgress);
    }

    public void setBottomViewDialogEnabled(boolean newDialog) {
        if (bottomView != null) {
            bottomView.setEnabled(newDialog);
        }
    }

    @Override
    public void onPaymentClick() {
        onSelectionRequested(MenuFooterState.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * Adds a stop: arrival suggestion state, with the combo view in stop mode. The footer is then
     * forced to route editing, overriding the main state setDisplayingType gave it, and
     * re-rendered.
     */
    @Override
    public void onAddAddressRequested() {
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        updateView();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }
        if (listener != null) {
            listener.onAddressInputShown();
        }
        bottomView.setDisplayingType(MenuFooterState.EDITING_ALL_ADDRESS);
        bottomView.onContentReady();
    }

    @Override
    public void onPreScreenSwitch() {
        // The host learns that the pre-screen is gone before the animation; the main screen is
        // built only when the animation ends.
        if (listener != null) {
            listener.setPreScreenShown(false);
        }

        dragAnimator.animateTo(BaseDragAnimator.State.MAIN_SCREEN).thenRun(this::showMainScreen);

        Analytics.getInstance().logEvent("on_pre_screen_switch", new Bundle());
    }

    @Override
    public void onEntranceEditRequested() {
        // A tap toggles: with focus the entrance field loses it, without focus it is focused
        // later.
        if (entranceView != null) {
            if (entranceView.hasFocus()) {
                entranceView.clearFocus();
            } else {
                entranceView.focusEntranceLater();
            }
        }
    }

    public void enableComboEditing() {
        if (comboAddressesView != null) {
            comboAddressesView.setFocusable(true);
        }
    }

    @Override
    public void animateLayoutIn(View holder, View firstListView, View secondListView, View[] themedViews,
            int height, int alpha, AnimationUtils.AnimationEndCallback callback) {
        // The animation goes to the host, except when leaving the bus screen. In that case, or
        // with no host, the end callback is never run here.
        if (listener != null && previousDisplayingType != MenuDisplayingType.BUS_SELECTED) {
            listener.onLayoutChanged(holder, firstListView, secondListView, themedViews, height, alpha, callback::onAnimationEnd);
        }
    }

    @Override
    public void setMenuEnabled(boolean crewTypeSelectable) {
        this.crewTypeSelectable = crewTypeSelectable;
    }

    @Override
    public void onCrewGroupDoubleClick(CrewType type) {
        // Ignored while the menu is disabled. Otherwise the pager turns to the tapped type before
        // the selection state is applied with animation.
        if (crewTypeSelectable) {
            crewGroupDetailPager.setSelectedCrewType(type);
            setDisplayingType(MenuDisplayingType.SELECTING_CREW_TYPE);
            setNeedToUseAnimation(true);
            updateView();
            // The footer takes its mode for the new state (an order waiting for confirmation: the middle screen)
            bottomView.onContentReady();
            Analytics.getInstance().logCrewTypeOpened();
        }
    }

    public void refreshCrewList() {
        if (crewListView != null) {
            crewListView.reloadTabs();
        }
    }

    /** The comment input's Done (footer, back), as openFlightEditor is the phone's: the comment is kept and the requirements come back. */
    @Override
    public void openCommentInput() {
        confirmOrderComment();
    }

    @Override
    public void onEntranceClicked() {
        if (displayingType != MenuDisplayingType.ADDING_ENTRANCE) {
            setDisplayingType(MenuDisplayingType.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            updateView();
        }
    }

    public void updateBottomView() {
        bottomView.refreshFooterIfNeeded();
    }

    @Override
    public void onCloseRequested() {
        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        if (listener != null) {
            listener.onMenuReset();
        }
    }

    public void resetPager() {
        mainPager.refreshAdapter();
    }

    /**
     * After telling the host, this updates the web panel for crew types with a web page, then
     * shows or hides the footer by the type's order panel flag. Showing happens only while the
     * footer has zero height and takes that height from the main container; hiding happens only
     * while it has height and gives it back. Example: footer 200 and container 900 animate to 700
     * when showing, or 1100 when hiding.
     */
    @Override
    public void onCrewTypeUpdated() {
        if (listener != null) {
            listener.onCrewTypeChanged();
        }
        CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
        if (crewWebView != null && type != null && type.hasWebPage()) {
            crewWebView.setCrewType(type);
            if (addressView2 != null) {
                addressView2.refreshDepartureView();
            }
        }
        // Shows or hides the bottom view and resizes the main container by its height
        if (type != null && !type.isOrderPanelHidden()) {
            if (bottomView.getHeight() == 0) {
                int height = layoutHelper.getBottomViewHeight();
                // 0 and 8 are View.VISIBLE and View.GONE. A null crew type takes the hiding
                // branch.
                bottomView.setVisibility(0);
                bottomView.getBottomSeparator().setAlpha(1.0F);
                bottomView.getBottomSeparator().setVisibility(0);
                AnimationUtils.expand(bottomContainer);
                AnimationUtils.expand(bottomView);
                FrameLayout container = mainContainer;
                AnimationUtils.animateHeight(container, container.getMeasuredHeight() - height);
                showInContainer(ru.zenrenix.taxophone.R.id.bottom_view_container, bottomView);
            }
        } else if (bottomView.getHeight() > 0) {
            int height = layoutHelper.getBottomViewHeight();
            AnimationUtils.expand(bottomContainer);
            AnimationUtils.collapse(bottomView);
            FrameLayout container = mainContainer;
            AnimationUtils.animateHeight(container, container.getMeasuredHeight() + height);
            bottomView.getBottomSeparator().setAlpha(0.0F);
            bottomView.getBottomSeparator().setVisibility(8);
        }
    }

    @Override
    public void onCrewTypesTabClick() {
        if (listener != null) {
            listener.onCrewTypesShown();
        }
        if (crewTypeSelectorView != null) {
            crewTypeSelectorView.scrollToCurrentType();
        }
    }

    @Override
    public void onRequirementsChanged() {
        // Only the default seeding runs here; the panels refresh on the next onContentReady.
        ensureRequirementsLoaded();
    }

    @Override
    public void animateLayoutOut(View holder, View firstListView, View secondListView, View[] themedViews,
            int alpha, AnimationUtils.AnimationEndCallback callback) {
        if (listener != null) {
            listener.onLayoutTransition(holder, firstListView, secondListView, themedViews, alpha, callback::onAnimationEnd);
        }
    }

    @Override
    public void onPartnerRequested() {
        if (listener != null) {
            listener.onPartnerRequested();
        }
    }

    @Override
    public void onBonusSelectClick() {
        setDisplayingType(MenuDisplayingType.BONUS_SELECT);
        updateView();
    }

    @Override
    public void onSelectionConfirmed() {
        updateDisplayingTypeByCrewType();
        setNeedToUseAnimation(true);
        updateView();
        if (listener != null) {
            listener.onCrewTypeApplied();
        }
    }


    @Override
    public void disableScroll() {
        mainPager.setScrollable(false);
    }

    /**
     * Blocks the footer action only in the invoice amount state, until the entered amount is
     * positive.
     */
    @Override
    public boolean isListenerReady() {
        if (displayingType == MenuDisplayingType.INVOICE_AMOUNT) {
            return requestAmountView.isAmountPositive();
        }
        return true;
    }

    @Override
    public void onTechSelected(SpecialTransportItem transportItem) {
        specialTransportTimeView.setTransportItem(transportItem);
    }


    /**
     * A toggle that works only with the order map. A first tap turns to the payment page and state
     * without onContentReady; a tap while already there returns to the main state and applies it.
     */
    @Override
    public void onPaymentTabClick() {
        if (OrderManager.getInstance().isOrderMapEnabled() && mainPager != null) {
            if (displayingType != MenuDisplayingType.SELECTING_PAYMENT_OPTIONS) {
                mainPager.setSelectedPage(mainPager.getPagerAdapter().paymentPage);
                setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            } else {
                setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                onContentReady();
            }

        }
    }

    /**
     * Available only when the options view reports no selected index (-1). Any other value is
     * passed on as the error dialog's message resource, and false is returned.
     */
    @Override
    public boolean isSpecialTransportAvailable() {
        int selectedTechnicIndex = specialTransportView.getSelectedIndex();
        if (selectedTechnicIndex != -1) {
            showWorkTypeNotSelectedError(selectedTechnicIndex);
        }
        return selectedTechnicIndex == -1;
    }

    public boolean isMoveAllowed() {
        return draggingEnabled;
    }

    /**
     * Back handling. Exact address selection steps back to its suggestion state, toggles the
     * expanded state and reloads the host. Otherwise each panel's back handler is asked in a fixed
     * order, and the first that reports handling ends the search; every handler before it has been
     * called. Returns false when none handled it.
     */
    public boolean closeTopScreen() {
        if (displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
            setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
            toggleExpandedState();
            if (listener != null) {
                listener.onReload();
            }
            return true;
        } else if (displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS) {
            setDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);
            toggleExpandedState();
            if (listener != null) {
                listener.onReload();
            }
            return true;
        } else if (superGroupView != null && superGroupView.handleBack()) {
            return true;
        } else if (crewGroupDetailPager != null && crewGroupDetailPager.handleBackPressed()) {
            return true;
        } else if (specialTransportView != null && specialTransportView.handleBack()) {
            return true;
        } else if (crewGroupsView != null && crewGroupsView.handleBack()) {
            return true;
        } else if (addressSelectionView != null && addressSelectionView.openSelection()) {
            return true;
        } else if (specialTransportTimeView != null && specialTransportTimeView.onBackPressed()) {
            return true;
        } else if (orderTypeView != null && orderTypeView.openRequestSelection()) {
            return true;
        } else if (mainPager != null && mainPager.handleBackPress()) {
            return true;
        } else if (busView != null && busView.handleBack()) {
            return true;
        } else if (trackListView != null && trackListView.handleBack()) {
            Analytics.getInstance().trackBackPressed();
            return true;
        } else if (crewGroupView != null && crewGroupView.handleBack()) {
            return true;
        } else if (commentView != null && commentView.submitComment() && AppPreferences.getInstance().isHintShown() && OrderManager.getInstance().isCommentEnabled()) {
            return true;
        } else if (addressSelectView != null && addressSelectView.selectRequest()) {
            return true;
        } else if (bonusSearchPanel != null && bonusSearchPanel.handleBackPress()) {
            return true;
        } else if (codeInputView != null && codeInputView.handleBack()) {
            return true;
        } else if (bonusView != null && bonusView.onBackPressed()) {
            return true;
        } else if (comboAddressesView != null && comboAddressesView.commitSelection()) {
            setNeedToUseAnimation(true);
            return true;
        } else if (addressView != null && addressView.canProceed()) {
            return true;
        } else if (requestAmountView != null && requestAmountView.isAttachedToWindow() && requestAmountView.isInputValid()) {
            setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            onContentReady();
            return true;
        }
        return false;
    }

    @Override
    public void onChanged() {
        if (crewTypesView != null) {
            crewTypesView.onContentReady();
        }
    }

    public void hideCrewTypes() {
        if (crewTypesView2 != null) {
            crewTypesView2.resetSelection();
        }
    }

    @Override
    public void onSubmit() {
        confirmOrderComment();
    }

    public boolean isPreScreenShown() {
        // Reads the menu state and the order manager, not the background flag of the same name.
        return OrderManager.getInstance().canCreateOrder() && displayingType == MenuDisplayingType.PRE_SCREEN;
    }

    /**
     * Places the bus screen directly, without step queues. The footer container is shown, the
     * selector is placed when enabled, and the main container is emptied and reset. Offsets use
     * the normal margin, the layout helper is moved to the bus layout, the drag is recorded at
     * main, and the state becomes BUS_SELECTED. onReset calls this for bus crews.
     */
    public void showBusSelection() {
        if (bottomContainer2.getVisibility() != View.VISIBLE) {
            bottomContainer2.setVisibility(View.VISIBLE);
        }
        if (crewTypeSettings.isEnabled()) {

            if (!MainMenuView.this.containsChildView(R.id.crew_types_view_container, crewTypesView2)) {
                showInContainer(R.id.crew_types_view_container, crewTypesView2);
            }
        }

        mainContainer.removeAllViews();
        AnimationUtils.resetView(mainContainer);

        int spacing = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
        AnimationUtils.applyOffset(bottomContainer, spacing);
        AnimationUtils.applyOffset(bottomView, spacing);

        bottomView.setVisibility(View.INVISIBLE);
        bottomView.getAdditionalGroup().setVisibility(View.GONE);
        bottomView.getAdditionalGroup().setAlpha(1f);
        bottomView.setBottomSeparatorVisible(false);
        int viewHeight = AnimationUtils.measureHeight(bottomView.getAdditionalGroup());

        AnimationUtils.applyOffset(bottomView.getAdditionalGroup(), viewHeight);

        if (crewTypeSettings.isEnabled()) {
            crewTypesView2.animate().alpha(1f).setDuration(150).start();

            int typesViewHeight = AnimationUtils.measureHeight(crewTypesView2);
            // The larger of the measured and original heights, so a collapsed selector still gets
            // its full height.
            typesViewHeight = Math.max(typesViewHeight, crewTypesView2.getViewOriginalHeight());

            AnimationUtils.applyOffset(crewTypesView2, typesViewHeight);
        }


        crewTypeSettings.setLayoutType(MenuDisplayingType.BUS_SELECTED);
        overlayContainer.setAlpha(0f);
        crewTypesView2.updateLayoutHeight();
        // The selector re-renders 250 ms later, after updateLayoutHeight.
        crewTypesView2.postDelayed(() -> hideCrewTypesView(), 250L);

        dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
        bottomView.onContentReady();
        MainMenuView.this.setDisplayingType(MenuDisplayingType.BUS_SELECTED);
        setTabsAndButtonDisplayingType(MenuDisplayingType.BUS_SELECTED);

        addressView2.setAlpha(1f);
        bottomView.setAlpha(1f);
        crewTypesView2.setAlpha(1f);
        bottomView.getBottomSeparator().setAlpha(1f);
        MainMenuView.this.setMainContainerDraggingState(true);
        if (listener != null) {
            listener.onHideMainMenu();
        }
        isAdditionalHidden = false;
        isBottomSeparatorHidden = false;
        // Top panel moves stay off until the next touch down or up sets this flag again.
        bottomSwipeEnabled = false;

    }

    @Override
    public void onRequirementsAction() {
        if (crewTypesView != null) {
            crewTypesView.onContentReady();
        }
        if (bottomView != null) {
            bottomView.onContentReady();
        }
    }

    public boolean isMainScreenAvailable() {
        return !isPreScreenShown() && !isAddressSelecting();
    }


    @Override
    public void onScrollStateChanged(boolean isBottomSeparatorHidden, boolean isAdditionalHidden) {
        this.isBottomSeparatorHidden = isBottomSeparatorHidden;
        this.isAdditionalHidden = isAdditionalHidden;
        // The container intercepts touches while either edge flag is set, so the list scrolls
        // itself in between.
        setMainContainerDraggingState(isAdditionalHidden || isBottomSeparatorHidden);
    }


    @Override
    public void onBackPressed() {
        // Heights are measured again and the state reapplied with animation; the draft's addresses
        // are checked only when a draft exists.
        resetMeasuredHeights();
        setNeedToUseAnimation(true);
        onContentReady();
        if (OrderManager.getInstance().getDraft() != null) {
            OrderManager.getInstance().getDraft().checkAddresses();
        }
        if (listener != null) {
            listener.onHideMainMenu();
        }
    }

    @Override
    public void onRequirementsTabClick() {
        if (OrderManager.getInstance().isOrderMapEnabled() && mainPager != null) {
            if (displayingType != MenuDisplayingType.SELECTING_REQUIREMENTS) {
                mainPager.setSelectedPage(mainPager.getPagerAdapter().offset);
                setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
                setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
            } else {
                setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                onContentReady();
            }
        }
    }

    @Override
    public void openPaymentScreen() {
        if (listener != null) {
            listener.onExpand();
        }
    }

    public boolean isTopPosition() {
        return dragAnimator.getPosition() == BaseDragAnimator.Position.TOP_POSITION;
    }

    /**
     * Сброс панели выбора телефона.
     */
    public void resetPhoneView() {
        if (phoneView != null) {
            phoneView.reset();
        }
    }

    @Override
    public boolean shouldBlockForEmptyEntrance() {
        return displayingType == MenuDisplayingType.ADDING_ENTRANCE;
    }

    public boolean isSuggestedOrPaymentState() {
        return displayingType == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                displayingType == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                displayingType == MenuDisplayingType.SELECTING_CREW_TYPE ||
                displayingType == MenuDisplayingType.SELECTING_REQUIREMENTS ||
                displayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS;
    }

    /**
     * Перемещение меню в открытое состояние, в котором доступно редактирование адреса,
     * либо возврат к главному экрану.
     */
    public void toggleExpandedState() {
        BaseDragAnimator2 startAnimation;
        AnimatorTask.Action endAction;
        // keepExpanded picks the direction. Expanding fades out the current first child and the
        // footer and ends in startEditingAddresses. Otherwise the state returns to main, the
        // translations of three views are reset and applied without animation, and the collapse to
        // the main screen ends in returnToMainPosition.
        if (keepExpanded) {
            overlayContainer.setVisibility(View.VISIBLE);
            View footer = mainContainer.getChildAt(0);

            if (footer != null) {
                footer.setAlpha(0f);
            }

            bottomView.setAlpha(0);

            startAnimation = dragAnimator.animateTo(BaseDragAnimator.State.EXPANDED);
            endAction = MainMenuView.this::startEditingAddresses;
        } else {
            overlayContainer.setVisibility(View.GONE);
            setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            AnimationUtils.resetView(mainContainer);
            AnimationUtils.resetView(bottomContainer);
            AnimationUtils.resetView(bottomBlock);
            setNeedToUseAnimation(false);
            onContentReady();
            startAnimation = dragAnimator.animateTo(BaseDragAnimator.State.MAIN_SCREEN);
            endAction = MainMenuView.this::returnToMainPosition;
        }
        startAnimation.run(endAction);
    }

    @Override
    public void onAddressConfirmed() {
    }

    @Override
    public void onCrewTypeChanged() {
        // With the order map, the pager's pages are marked for rebuild and the tab strip is
        // re-rendered after the footer update.
        onCrewTypeUpdated();
        if (OrderManager.getInstance().isOrderMapEnabled()) {
            if (mainPager != null) {
                mainPager.markAdapterDirty();
            }
            if (crewTypesView != null) {
                crewTypesView.onContentReady();
            }
        }
    }

    /**
     * Идёт ли выбор адреса отправления или назначения, либо меню опущено вниз.
     *
     * @return идёт ли выбор адреса или меню находится внизу.
     */
    public boolean isAddressSelectingOrBottom() {
        return (displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS ||
                displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS ||
                dragAnimator.getPosition() == BaseDragAnimator.Position.BOTTOM_POSITION);
    }

    public void onMenuItemSelected(AddressStatus addressStatus) {
        // A null status does nothing. Other statuses are stops: their value becomes the stop index
        // before the add-stop flow opens.
        if (addressStatus != null) {
            if (addressStatus == AddressStatus.DEPARTURE) {
                onDepartureEdit();
            } else if (addressStatus == AddressStatus.DESTINATION) {
                onArrivalRequested();
            } else {
                OrderManager.getInstance().setStopIndex(addressStatus.getValue());
                onAddAddressRequested();
            }
        }
    }

    /**
     * Turns a footer state into a menu type. Animation is switched on first, and a few cases
     * switch it off again for moves inside the special transport flow. Cases that return early
     * call onContentReady themselves or through showMainScreen. Code input and bonus both lead to
     * payment options. Unknown states change nothing but the animation flag.
     */
    @Override
    public void onSelectionRequested(MenuFooterState state) {
        boolean shouldUseAnimation = true;
        setNeedToUseAnimation(true);
        switch (state) {
            case PARTNER:
                setDisplayingType(MenuDisplayingType.PARTNER);
                break;
            case FRAME_PARTNER:
                setDisplayingType(MenuDisplayingType.FRAME_PARTNER);
                break;
            case BECOME_DRIVER:
                setDisplayingType(MenuDisplayingType.BECOME_DRIVER);
                break;
            case CODE_INPUT:
            case BONUS_SELECT:
                setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                break;
            case NOTHING_SELECTED:
                showMainScreen();
                return;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                onContentReady();
                // Tab indices on the strip: 0 requirements, 1 payment, 2 pre-order.
                crewTypesView.setSelectedTab(1);
                refreshPaymentOptions();
                return;
            case SELECTING_CREW_TYPE:
                setDisplayingType(MenuDisplayingType.SELECTING_CREW_TYPE);
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                setDisplayingType(MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                break;
            case ADDING_PHONE:
                setDisplayingType(MenuDisplayingType.ADDING_PHONE);
                break;
            case ADDING_SPECIAL_TRANSPORT:
                setDisplayingType(MenuDisplayingType.ADDING_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                break;
            case SELECTING_REQUIREMENTS:
                // The keyboard is hidden and the pager adapter resumed before the requirements
                // page is applied.
                hideSoftKeyboard(this);
                setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
                mainPager.resumeAdapter();
                onContentReady();
                crewTypesView.setSelectedTab(0);
                return;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                // Coming back from the work type, work time or comment inside the flow skips the
                // animation.
                if (previousDisplayingType == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE
                        || previousDisplayingType == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME
                        || previousDisplayingType == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT) {
                    shouldUseAnimation = false;
                }
                setNeedToUseAnimation(shouldUseAnimation);
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                setNeedToUseAnimation(false);
                break;
            case SELECTING_WORK_TYPE:
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setNeedToUseAnimation(false);
                break;
            case SELECTING_WORK_ATTRS:
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setNeedToUseAnimation(false);
                break;
            case SELECTING_WORK_TIME:
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                setNeedToUseAnimation(true);
                break;
            case BUS_SELECTED:
                setDisplayingType(MenuDisplayingType.BUS_SELECTED);
                break;
            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
                // The adapter is paused and the pager always ends on page 1; the offset is
                // selected first only with the order map or auto change.
                mainPager.pauseAdapter();
                if (OrderManager.getInstance().isOrderMapEnabled() && mainPager != null) {
                    mainPager.setSelectedPage(mainPager.getPagerAdapter().offset);
                } else if (OrderManager.getInstance().isAutoChangeEnabled() && mainPager != null) {
                    mainPager.setSelectedPage(mainPager.getPagerAdapter().offset);
                }
                if (mainPager != null) {
                    mainPager.setSelectedPage(1);
                }
                onContentReady();
                crewTypesView.setSelectedTab(2);
                return;
            default:
                return;
        }
        onContentReady();
    }

    /**
     * Очистка ресурсов.
     */
    public void releasePanels() {
        // Each panel releases its subscriptions; then f is called on animationTracker, which holds
        // the periodic chain and the four Subscriptions handles.
        if (bottomView != null) {
            bottomView.disposeIfNeeded();
        }
        if (mainPager != null) {
            mainPager.release();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.clearSubscriptions();
        }
        if (driverMenuView != null) {
            driverMenuView.clearSubscriptions();
        }
        animationTracker.f();
    }

    @Override
    public void onPreScreenTemplateClick(AddressBeforeCreating template, boolean pendingOrder) {
        // A null draft or template leaves the last address unchanged. Whether the order is pending
        // only decides the extra analytics call.
        Order2 draft = OrderManager.getInstance().getDraft();
        if (draft != null && template != null) {
            draft.setLastAddress(template);
        }
        if (pendingOrder) {
            Analytics.getInstance().trackPreScreenSubmit();
        }
        Analytics.getInstance().logEvent("on_pre_screen_template_click", new Bundle());
        // The crew screen is built only when the main screen animation ends; the overlay hides at
        // once.
        dragAnimator.animateTo(BaseDragAnimator.State.MAIN_SCREEN).run(MainMenuView.this::showCrewsScreen);
        overlayContainer.setVisibility(View.GONE);
    }

    public boolean isAddressSelecting() {
        return displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS ||
                displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS;
    }

    /**
     * Обновление вложенных экранов.
     */
    public void refreshViews() {
        // The crew group pager refreshes only outside crew type selection and before the hint is
        // shown; the crew type list refreshes only with the order map.
        boolean isCrewTypeSelecting = displayingType == MenuDisplayingType.SELECTING_CREW_TYPE;
        if (crewGroupDetailPager != null && !isCrewTypeSelecting && !AppPreferences.getInstance().isHintShown()) {
            crewGroupDetailPager.refreshOrderState();
            crewGroupDetailPager.onContentReady();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.onContentReady();
        }
        if (bottomView != null) {
            bottomView.refreshFooterIfNeeded();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.refresh();
        }
        if (superGroupView != null && OrderManager.getInstance().isOrderMapEnabled()) {
            superGroupView.onContentReady();
        }
    }

    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    public void showCodeInput() {
        setDisplayingType(MenuDisplayingType.CODE_INPUT);
        onContentReady();
    }

    @Override
    public void openBonusSelection() {
        if (listener != null) {
            listener.onReset();
        }
    }

    public void hideQuery() {
        if (addressView2 != null) {
            addressView2.applyLayoutHeight();
        }
    }

    @Override
    public void onSearchQueryChanged(SavedAddressType type, String query) {
        if (listener != null) {
            listener.onTextChanged(type, query);
        }
    }

    @Override
    public void enableScroll() {
        mainPager.setScrollable(true);
    }

    /**
     * Откат слоёв меню к состоянию, определённому настройками.
     */
    public void resetMenuLayout() {
        // Does nothing until VtmGroupProvider reports a current group. Otherwise it rebuilds the
        // menu to the configured defaults: pager mode and pages, cleared height tags, and footer
        // separator and additional group set by auto change. The selector is recreated when its
        // block is empty, and the method ends in the main state, measured afresh without
        // animation.
        if (VtmGroupProvider.getInstance().getCurrentVtm() == null) {
            return;
        }
        OrderManager provider = OrderManager.getInstance();
        CrewTypeManager configProvider = CrewTypeManager.getInstance();

        updateWorkMode();

        if (mainPager != null) {
            mainPager.markAdapterDirty();
            mainPager.onContentReady();
        }

        if (crewTypesView2 != null) {
            crewTypesView2.onContentReady();
            // Clearing the tag makes showCrewTypesView below measure the selector again.
            crewTypesView2.setTag(null);
        }

        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.refreshOrderState();
            crewGroupDetailPager.onContentReady();
        }

        if (bottomView != null) {
            AnimationUtils.resetView(bottomView);
            // The same for the footer, measured again by showBottomView2 below.
            bottomView.setTag(null);
        }

        if (bottomContainer != null) {
            AnimationUtils.resetView(bottomContainer);
        }

        if (provider.isAutoChangeEnabled()) {
            if (crewTypeSettings.isSettingsEnabled()) {
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                bottomView.getBottomSeparator().setVisibility(View.GONE);
            }
        } else {
            bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
        }

        if (superGroupView != null && provider.isOrderMapEnabled()) {
            superGroupView.setSuperGroup(null);
        }

        if (comboAddressesView != null) {
            comboAddressesView.reloadSavedAddresses(false);
        }

        if (mainContainer != null) {
            mainContainer.setTag(null);
        }

        boolean crewSelectorValid = configProvider.isCrewSelectorAvailable(provider.isOrderMapEnabled())
                || configProvider.isCrewStateAllowed();

        // When neither a crew selector nor a crew state is allowed, the crew types block is reset
        // and emptied.
        if (!crewSelectorValid) {
            AnimationUtils.resetView(bottomBlock);
            bottomBlock.removeAllViews();
        } else {
            // The crew type selector is recreated only when its container is empty
            if (bottomBlock.getChildCount() == 0) {
                AnimationUtils.resetView(bottomBlock);
                bottomBlock = findViewById(R.id.crew_types_view_container);

                // The new selector must replace both names, because updateCrewTypesVisibility and
                // showCrewTypesView read crewTypeSelectorView.
                crewTypesView2 = new CrewTypeSelectorView(getContext());
                crewTypeSelectorView = crewTypesView2;
                crewTypesView2.setListener(this);
                crewTypesView2.onContentReady();
                showInContainer(R.id.crew_types_view_container, crewTypesView2);
            }
        }
        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        showCrewTypesView();
        showBottomView2();
        setNeedToUseAnimation(false);
        resetMeasuredHeights();
        onContentReady();
    }

    /**
     * Sum of the last measured heights of the three panels and the bottom container; views not
     * laid out add 0.
     */
    public int getChildViewsHeight() {
        int height = 0;
        if (addressView2 != null) {
            height += addressView2.getMeasuredHeight();
        }
        if (bottomView != null) {
            height += bottomView.getMeasuredHeight();
        }
        if (crewTypesView2 != null) {
            height += crewTypesView2.getMeasuredHeight();
        }
        return bottomContainer2 != null ? height + bottomContainer2.getMeasuredHeight() : height;
    }

    public int getCrewTypeViewHeight() {
        if (crewTypesView2 != null) {
            return crewTypesView2.getViewOriginalHeight();
        } else {
            return 0;
        }
    }

    public MenuDisplayingType getDisplayingType() {
        return displayingType;
    }

    public p9.a_2<Integer> getHeightMeasureSubject() {
        return heightSubject;
    }

    public double getInvoiceRequestValue() {
        return requestAmountView == null ? 0 : requestAmountView.getValue();
    }

    /**
     * Measures each panel fresh with AnimationUtils.measureHeight instead of reading the last
     * layout, and adds the draggable container. The result goes to the host through
     * onMenuHeightChanged and onSetIndex.
     */
    public int getMenuHeight() {
        int h = 0;
        if (addressView2 != null) {
            h += AnimationUtils.measureHeight(addressView2);
        }

        if (bottomView != null) {
            h += AnimationUtils.measureHeight(bottomView);
        }

        if (crewTypesView2 != null) {
            h += AnimationUtils.measureHeight(crewTypesView2);
        }

        if (bottomContainer != null) {
            h += AnimationUtils.measureHeight(bottomContainer);
        }

        return h;
    }

    public View getMenuTabsAndButtonView() {
        return this.bottomView;
    }

    public CrewType getSingleHiddenCrewType() {
        return crewTypeSettings.getSingleHiddenCrewType();
    }

    public MenuView getTabsAndButtonView() {
        return bottomView;
    }

    @Override
    public void onTrackHidden() {
    }

    @Override
    public void onReturnToTrack() {
        // The next point picked in the combo view returns to the route list instead of the main
        // screen (see onFinishEditing).
        draggingEnabled = true;

        comboAddressesView.setReturnToTrack(true);
    }

    public void showCrewSelection() {
        setDisplayingType(MenuDisplayingType.SELECTING_CREW);
        onContentReady();
    }

    @Override
    public void onAddressesScrolled() {
        // Scrolling the address list opens arrival search with animation, then asks the host to
        // check.
        setNeedToUseAnimation(true);

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }

        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        onContentReady();

        if (listener != null) {
            listener.onCheck();
        }
    }

    @Override
    public void onAmountChanged(double amount) {
        // The footer button is enabled only for a positive amount, and only while the footer is
        // attached.
        if (bottomView != null && bottomView.isAttachedToWindow()) {
            bottomView.setFooterButtonState(amount > 0);
        }
    }

    @Override
    public void onRefresh() {
        // The entrance's Done or skip (PickupView): the form comes back
        if (displayingType == MenuDisplayingType.ADDING_ENTRANCE) {
            onSelectionRequested(MenuFooterState.NOTHING_SELECTED);
        }

        // Then every child panel refreshes, the state is reapplied, and the host hides its main
        // menu.
        refreshChildViews();

        onContentReady();

        if (listener != null) {
            listener.onHideMainMenu();
        }
    }

    @Override
    public void onNext() {
        setDisplayingType(MenuDisplayingType.ADDING_PHONE);
        onContentReady();
    }

    @Override
    public void showLoadingState() {

        if (addressSelectionView != null) {
            addressSelectionView.confirmSelection();
        }
    }

    @Override
    public void onRetry() {
        commentView.onContentReady();
    }

    /**
     * Saves the current type for expandMenu, stops any running drag animation, collapses, and
     * moves to the bottom when the collapse ends.
     */
    public void collapseMenu() {
        pendingDisplayingType = displayingType;

        dragAnimator.stopAnimation();

        dragAnimator.animateTo(BaseDragAnimator.State.COLLAPSE).thenRun(() -> moveToBottomPosition());
    }

    @Override
    public void onStartClicked() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void openBonusScreen() {
        onSelectionRequested(MenuFooterState.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void showPagerPage() {

        if (listener != null) {
            // The host is told only when the previous screen was neither the bus nor crew type
            // selection.
            if (previousDisplayingType != MenuDisplayingType.BUS_SELECTED && previousDisplayingType != MenuDisplayingType.SELECTING_CREW_TYPE) {
                listener.onCrewChanged(bottomView);
            }
        }
    }

    /**
     * Stops any running drag animation, expands, and restores the type saved by collapseMenu when
     * the expansion ends.
     */
    public void expandMenu() {
        dragAnimator.stopAnimation();

        dragAnimator.animateTo(BaseDragAnimator.State.EXPANDED).thenRun(() -> restorePendingDisplayingType());
    }

    @Override
    public void onMenuRefresh() {

        if (listener != null) {
            listener.onPause();
        }
    }

    @Override
    public void onFavoriteClick() {
        FavoriteActivity.start(getContext());
    }

    @Override
    public void onTrackChanged() {
        setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
        onContentReady();
    }

    /**
     * Runs only while onClose's collapsed flag is set. For types other than main and the
     * pre-screen, it fades panels back to full alpha over 150 ms, with extras per type; the
     * invoice amount returns to payment options. For main or the pre-screen it rebuilds the top
     * search screen and clears collapsed. firstLaunch is cleared in every case.
     */
    @Override
    public void onRefresh2() {
        if (collapsed) {
            View viewToShow = getViewToShow();

            if (displayingType != MenuDisplayingType.NOTHING_SELECTED && displayingType != MenuDisplayingType.PRE_SCREEN) {

                if  (displayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    // The default background now, then the transparent one 500 ms later through a
                    // Handler bound to this thread's looper.
                    setDefaultBackground();
                    
                    final MainMenuView self = this;
                    new Handler().postDelayed(() -> {
                        self.setTransparentBackground();
                    }, 500);

                    crewGroupDetailPager.animate().alpha(1).setDuration(150).start();
                    bottomView.animate().alpha(1).setDuration(150).start();

                    mainContainer.animate().alpha(1).setDuration(150).start();
                    View child = mainContainer.getChildAt(0);
                    if (child != null && child.getAlpha() < 1) {
                        child.animate().alpha(1).setDuration(150).start();
                    }
                } else if (displayingType == MenuDisplayingType.INVOICE_AMOUNT) {
                    // Leaving the invoice amount: back to payment options, with the pager placed
                    // by getViewToShow turned to its payment page.
                    setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                    setMainContainerView(getViewToShow());
                    crewTypesContainer2.animate().alpha(1).setDuration(150).start();

                    View child = mainContainer.getChildAt(0);
                    if (child != null && child.getAlpha() < 1) {
                        child.animate().alpha(1).setDuration(150).start();
                    }

                    if (OrderManager.getInstance().isWaitingConfirm()) {
                        AnimationUtils.cancelAnimation(bottomView.getAdditionalGroup());

                        bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                        bottomView.getAdditionalGroup().animate().alpha(1).setDuration(150).start();
                    }

                    if (bottomView.getAlpha() < 1) {
                        bottomView.animate().alpha(1).setDuration(150).start();
                    }
                } else {

                    crewTypesContainer2.animate().alpha(1).setDuration(150).start();

                    View child = mainContainer.getChildAt(0);
                    if (child != null && child.getAlpha() < 1) {
                        child.animate().alpha(1).setDuration(150).start();
                    }

                    if (bottomView.getAlpha() < 1) {
                        bottomView.animate().alpha(1).setDuration(150).start();
                    }

                    child = bottomBlock.getChildAt(0);
                    if (displayingType == MenuDisplayingType.SELECTING_CREW && child != null && child.getVisibility() == View.VISIBLE && child.getAlpha() < 1) {
                        child.animate().alpha(1).setDuration(150).start();
                    }
                }

            } else {
                // Only this branch clears collapsed; the fade branches leave it set, so a later
                // onRefresh2 fades again.
                collapsed = false;

                AnimationUtils.cancelAnimation(bottomBlock);
                AnimationUtils.cancelAnimation(bottomContainer2);

                // Away from the top, the view to show is placed; at the top, the current first
                // child only fades in.
                if (dragAnimator.getPosition() != BaseDragAnimator.Position.TOP_POSITION) {
                    setMainContainerView(viewToShow);
                } else {
                    View child = mainContainer.getChildAt(0);
                    if (child != null) {
                        child.animate().alpha(1).setDuration(150).start();
                    }
                }
                setMainContainerTargetHeight(viewToShow instanceof MenuTrackListView);
                clearContainer(ru.zenrenix.taxophone.R.id.crew_types_view_container);
                bottomView.getAdditionalGroup().setVisibility(View.GONE);

                // The combo search runs without a footer. The track list keeps a footer in route
                // editing, with its separator and with container interception off.
                if (viewToShow instanceof MenuComboAddressesView) {
                    clearContainer(ru.zenrenix.taxophone.R.id.bottom_view_container);

                    setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                } else {
                    setTabsAndButtonDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);

                    bottomView.setBottomSeparatorVisible(true);

                    setMainContainerDraggingState(false);
                }

                bottomView.onContentReady();

                crewTypesView2.setAlpha(1);
                bottomView.setAlpha(1);
                crewTypesContainer2.animate().alpha(1).setDuration(150).start();

                if (listener != null) {
                    listener.onDetach();
                }

                // The suggestion type is chosen only after the main container holds its view. The
                // drag is then recorded at the top, and the layout helper is told the new type.
                updateSuggestedDisplayingType();

                dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);

                crewTypeSettings.onDisplayingTypeChanged(displayingType);
                setNeedToUseAnimation(true);

                animationRequested = false;

                isAdditionalHidden = false;
            }
        }

        firstLaunch = false;
    }



    @Override
    public void onClose() {
        // Marks the menu collapsed for onRefresh2 and onReset and paints it white. The combo view
        // is switched to departure mode when the drag is at the bottom, main or none position.
        collapsed = true;

        setWhiteBackground();

        if (dragAnimator.getPosition() == BaseDragAnimator.Position.BOTTOM_POSITION || dragAnimator.getPosition() == BaseDragAnimator.Position.MAIN_POSITION || dragAnimator.getPosition() == BaseDragAnimator.Position.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }

    }

    public void selectCrewTypeView(View viewToShow) {
        crewTypeSettings.selectView(viewToShow);
    }

    @Override
    public void onCodeAdded() {
        bottomView.updateFooterPrice();
    }

    @Override
    public void onInvoiceRequested() {
        if (listener != null && listener.isReady()) {
            setDisplayingType(MenuDisplayingType.INVOICE_AMOUNT);
            onContentReady();
        }
    }

    /**
     * Runs only while collapsed, and clears the flag. It commits any open address editing, clears
     * the route when a new order can be created, cancels running animations and rebuilds the main
     * screen. Bus crews go to showBusSelection instead; others get the main state with fades, the
     * selector and footer placed, the separators set by auto change and the order map, and the
     * drag at main.
     */
    @Override
    public void onReset() {
        if (collapsed) {
            collapsed = false;
            AnimationUtils.cancelAnimation(bottomContainer2);
            AnimationUtils.cancelAnimation(bottomView);

            boolean isAutoChangeEnabled = OrderManager.getInstance().isAutoChangeEnabled();
            boolean isOrderMapEnabled = OrderManager.getInstance().isOrderMapEnabled();
            boolean isBusCrew = CrewTypeManager.getInstance().isBusCrew();

            // Finish events are switched off only for the commit and switched on again right
            // after.
            if (comboAddressesView != null) {
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.commitSelection();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }

            if (addressView != null) {
                addressView.setCanSendFinishViewEvent(false);
                addressView.canProceed();
                addressView.setCanSendFinishViewEvent(true);
            }

            if (OrderManager.getInstance().canCreateOrder()) {
                OrderManager.getInstance().clearRoute();
            }

            if (isAutoChangeEnabled) {
                bottomView.setBottomSeparatorVisible(false);
            }

            AnimationUtils.cancelAnimation(mainContainer);
            AnimationUtils.cancelAnimation(bottomBlock);
            AnimationUtils.cancelAnimation(bottomContainer2);

            crewTypesView2.updateLayoutHeight();

            final MainMenuView self = this;
            // The main container height is recomputed 250 ms later, after updateLayoutHeight.
            crewTypesView2.postDelayed(() -> self.updateMainContainerHeight(), 250);

            crewTypesContainer2.removeAllViews();
            crewTypesContainer2.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);

            if (isBusCrew) {
                showBusSelection();
                return;
            }

            resetDisplayingType();
            setWhiteBackground();

            if (bottomContainer2.getVisibility() != View.VISIBLE) {
                bottomContainer2.setVisibility(View.VISIBLE);
            }

            addressView2.animate().alpha(1).setDuration(150).start();
            bottomView.animate().alpha(1).setDuration(150).start();
            crewTypesContainer2.animate().alpha(0).setDuration(150).start();

            if (crewTypeSettings.isCrewTypesVisible()) {
                crewTypesView2.animate().alpha(1).setDuration(150).start();

                int ch = Math.max(AnimationUtils.measureHeight(crewTypesView2), crewTypesView2.getViewOriginalHeight());

                AnimationUtils.setHeight(crewTypesView2, ch);
            }

            if (isAutoChangeEnabled && OrderManager.getInstance().isWaitingConfirm()) {
                // The footer's additional group comes back only when returning from one of the
                // listed screens; its fade and height are set regardless.
                if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE || previousDisplayingType == MenuDisplayingType.EDITING_ALL_ADDRESS ||
                    previousDisplayingType == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED || previousDisplayingType == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                    previousDisplayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS || previousDisplayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS ||
                    previousDisplayingType == MenuDisplayingType.BONUS_SELECT || previousDisplayingType == MenuDisplayingType.CODE_INPUT ||
                    previousDisplayingType == MenuDisplayingType.ADDING_ENTRANCE || previousDisplayingType == MenuDisplayingType.ADDING_COMMENT ||
                    previousDisplayingType == MenuDisplayingType.ADDING_PHONE) {

                    bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }

                bottomView.getAdditionalGroup().animate().alpha(1).setDuration(150).start();

                int ch = AnimationUtils.measureHeight(bottomView.getAdditionalGroup());
                AnimationUtils.setHeight(bottomView.getAdditionalGroup(), ch);
                bottomView.getBottomSeparator().setTag(null);

                bottomView.setBottomSeparatorVisible(false);
            }

            if (isOrderMapEnabled) {
                // With the order map, returning from a pager screen, crew type selection or the
                // invoice amount restores the footer separator at the screen corner radius.
                if (previousDisplayingType == MenuDisplayingType.SELECTING_REQUIREMENTS || previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE || previousDisplayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS ||
                    previousDisplayingType == MenuDisplayingType.SELECTING_PRE_ORDER_TIME || previousDisplayingType == MenuDisplayingType.INVOICE_AMOUNT) {
                    bottomView.getBottomSeparator().setAlpha(1);
                    bottomView.getBottomSeparator().setVisibility(View.VISIBLE);

                    int h = (int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.screen_default_corner_radius);
                    AnimationUtils.setHeight(bottomView.getBottomSeparator(), h);

                    if (previousDisplayingType == MenuDisplayingType.INVOICE_AMOUNT) {
                        AnimationUtils.cancelAnimation(crewTypesView);
                    }
                }
            }

            if (crewTypeSettings.isCrewTypesVisible() && !containsChildView(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypesView2)) {
                showInContainer(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypesView2);
            }

            if (!crewTypeSettings.isCrewTypesVisible() && isOrderMapEnabled) {
                bottomBlock.removeAllViews();
            }

            if (!containsChildView(ru.zenrenix.taxophone.R.id.bottom_view_container, bottomView)) {
                showInContainer(ru.zenrenix.taxophone.R.id.bottom_view_container, bottomView);
            }

            bottomContainer.setVisibility(View.VISIBLE);
            crewTypesView2.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);

            dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);

            bottomView.onContentReady();

            if (dragAnimator.getPosition() == BaseDragAnimator.Position.MAIN_POSITION) {
                setMainContainerView(addressView2);
            }

            // Interception comes back on for the main screen, and the layout helper is told the
            // type.
            setMainContainerDraggingState(true);

            crewTypeSettings.onDisplayingTypeChanged(displayingType);

            if (listener != null) {
                listener.onHideMainMenu();
                listener.onDetach();
            }

            animationRequested = false;
            isAdditionalHidden = false;
        }

        firstLaunch = false;
    }

    /**
     * Returns to the bus or main state by crew type (a null crew type keeps the current type),
     * refreshes panels through onRefresh, and rebuilds the pager with initRequirementsView. The
     * draggable container and its first child are shown only in standard states, and made
     * invisible otherwise.
     */
    @Override
    public void openRequirementsSelection() {
        CrewType ct = CrewTypeManager.getInstance().getCurrentCrewType();

        if (ct != null) {
            MenuDisplayingType mdt;

            if (ct.isBus()) {
                if (bottomView != null) {
                    bottomView.setDisplayingType(MenuFooterState.BUS_SELECTED);
                }

                mdt = MenuDisplayingType.BUS_SELECTED;
            } else {
                if (bottomView != null) {
                    bottomView.setDisplayingType(MenuFooterState.NOTHING_SELECTED);
                }

                mdt = MenuDisplayingType.NOTHING_SELECTED;
            }

            setDisplayingType(mdt);
        }

        if (crewGroupDetailPager != null && crewGroupDetailPager.isAttachedToWindow()) {
            crewGroupDetailPager.selectCurrentCrewType();
        }

        if (addressView2 != null) {
            addressView2.updateLayoutHeight();
        }

        if (listener != null) {
            listener.onPrepare();
        }

        onRefresh();

        if (AppPreferences.getInstance().isSpecialTransportEnabled()) {
            specialTransportView.refreshItems();
        }

        initRequirementsView();

        setNeedToUseAnimation(true);

        bottomContainer.getChildAt(0).setVisibility(isStandardMenuState() ? View.VISIBLE : View.INVISIBLE);
        bottomContainer.setVisibility(isStandardMenuState() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onArrivalRequested() {
        // Animation is switched on before the state, and the combo view is put into arrival mode
        // after the state is applied.
        setNeedToUseAnimation(true);

        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        onContentReady();

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }

        if (listener != null) {
            listener.onArrivalSelectionStarted();
        }
    }

    @Override
    public void onInvoiceClosed() {
    }

    @Override
    public void onCancelOrder() {
        OrderManager.getInstance().setOrderComment(null);
        OrderManager.getInstance().setOrderComment(null);

        onSelectionRequested(MenuFooterState.SELECTING_REQUIREMENTS);
    }

    /**
     * Rebuilds the pager pages and stays on the adapter's current position. With the order map,
     * the tab strip is shown or hidden by its feature count and re-rendered.
     */
    @Override
    public void onPagesUpdated() {
        if (mainPager != null) {
            mainPager.markAdapterDirty();
            mainPager.onContentReady();

            mainPager.setSelectedPage(mainPager.getPagerAdapter().currentPosition);
        }

        if (OrderManager.getInstance().isOrderMapEnabled()) {
            toggleCrewTypesView();

            if (crewTypesView != null) {
                crewTypesView.onContentReady();
            }
        }

        if (listener != null) {
            listener.onSubmit();
        }
    }

    @Override
    public void openCrewTypeSelection() {
        if (crewGroupView != null) {
            crewGroupView.openCrewLink();
        }
    }

    @Override
    public void showTechSelection() {
        specialTransportTimeView.applyToTransportItem();
    }

    @Override
    public void onContentReady() {
        // Nothing is applied while the host is not ready (the footer waits for an invoice amount by isListenerReady).
        if (listener != null && !listener.isReady()) {
            return;
        }

        // Steps run in order: the footer is told the state changed, the selector and indicator
        // visibility are set, the type is applied and the footer refreshed. Then come the one-shot
        // height report, the default requirements and a scroll to the current crew type.
        if (bottomView != null) {
            bottomView.onMenuStateChanged(true);
        }

        updateCrewTypesVisibility();
        updatePagerVisibility();
        applyDisplayingType();
        updateBottomView();

        refreshCrewTypesView();

        // A requested measurement is done only once
        if (needToMeasureView) {
            needToMeasureView = false;
            dispatchMenuHeightWhenLaidOut();
        }

        ensureRequirementsLoaded();

        if (crewTypesView2 != null) {
            crewTypesView2.scrollToCurrentType();
        }
    }

    /**
     * The one place where the type changes. Null is ignored. The previous type is saved, the exact
     * address states also set the saved address type, and the address mode and footer follow. The
     * top strip's click handler is chosen, which may call closeAddressEditing, and the host is
     * notified. The screen itself is applied only by a following onContentReady or updateView.
     */
    public void setDisplayingType(MenuDisplayingType type) {
        if (type != null) {
            previousDisplayingType = displayingType;
            displayingType = type;

            if (type == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                SavedAddressesProvider.getInstance().setAddressType(SavedAddressType.ARRIVAL);
            } else if (type == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS) {
                SavedAddressesProvider.getInstance().setAddressType(SavedAddressType.DEPARTURE);
            }

            setSelectedAddressType(type);
            setTabsAndButtonDisplayingType(type);

            if (crewTypesContainer2 != null) {
                crewTypesContainer2.setOnClickListener(getActionClickListener(displayingType));
            }

            if (listener != null) {
                listener.onSelectionChanged(type);
            }
        }
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    @Override
    public void setMainContainerDraggingState(boolean isEnable) {
        mainContainer.setInterceptable(isEnable);
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        this.needToMeasureView = needToMeasureView;
    }

    @Override
    public void setPagerState(boolean enabled) {
        mainPager.setScrollable(enabled);
    }

    /**
     * Takes a View visibility constant; nothing happens before the indicator is found.
     */
    public void setPagerVisibility(int visibility) {
        if (indicator != null) {
            indicator.setVisibility(visibility);
        }
    }

    public void setScreenHeight(int screenHeight) {
        if (comboAddressesView != null) {
            comboAddressesView.setScreenHeight(screenHeight);
        }
    }

    public void setSuggestedAddressClicked(boolean clicked) {
        this.isBottomDragging = clicked;
    }

    /**
     * An empty number clears the phone to dial and moves on. A valid number is stored as the phone
     * to dial. An invalid number stops here and shows a non-cancellable error dialog, but only
     * when the context is an AppCompatActivity.
     */
    @Override
    public void openFlightEditor() {
        String number = phoneView.getPhoneNumber();

        if (TextUtils.isEmpty(number)) {
            OrderManager.getInstance().setPassengerPhone(null);
        } else {
            boolean correct = AppSettings.getInstance().isPhoneNumberValid(number);

            if (correct) {
                OrderManager.getInstance().setPassengerPhone(number);
            } else {
                // The dialog is shown only when the context is an AppCompatActivity, but the
                // method returns either way, so an invalid number never moves on.
                if (getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
                    androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getContext();
                    PhoneToDialErrorDialog dialog = new PhoneToDialErrorDialog();
                    dialog.setCancelable(false);
                    dialog.setListener(this);
                    dialog.show(activity.getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
                }

                return;
            }
        }

        // Reached with an empty or valid number: the requirements come back.
        onSelectionRequested(MenuFooterState.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onPhoneEditingStarted() {
    }

    @Override
    public boolean shouldResizeParent() {
        // Only the main and pre-screen states let the parent resize.
        return displayingType == MenuDisplayingType.NOTHING_SELECTED || displayingType == MenuDisplayingType.PRE_SCREEN;
    }

    public void refreshPager() {
        if (mainPager != null) {
            mainPager.refreshAdapter();
        }
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        if (bottomView != null) {
            bottomView.setFooterButtonState(enabled);
        }
    }

    public void clearInvoiceAmount() {
        if (requestAmountView != null) {
            requestAmountView.clearAmount();
        }
    }

    /** Applies the current displaying type to the panels. */
    private void updateView() {
        applyDisplayingType();
    }

    /** Returns to the state before the last change; with none recorded nothing happens. */
    private void restorePreviousDisplayingType() {
        if (previousDisplayingType != null) {
            setDisplayingType(previousDisplayingType);
            updateView();
        }
    }

    /** Ends a track edit: the combo view no longer returns to the track. */
    private void resetTrackState() {
        comboAddressesView.setReturnToTrack(false);
    }

    private void onMenuExpanded() {
        if (listener != null) {
            listener.onExpand();
        }
    }

    private void refreshPaymentOptions() {
        refreshPager();
    }

    @Override
    public void onDepartureEdit() {
        openAddressEditor();
    }

    /** An arrival row was tapped: its address is picked like a new arrival's. */
    @Override
    public void onAddressesFinished() {
        onArrivalRequested();
    }

    /** A running order's route is changed as a whole. */
    @Override
    public void onAddressesDone() {
        showTrackList();
    }

    @Override
    public void onArrivalsStarted() {
        onBonusChanged();
    }

    @Override
    public void onAddressChosen() {
        onBonusChanged();
    }

    @Override
    public void onSingleAddressFinish() {
        onFinishEditing();
    }

    @Override
    public void onRoundTripCreated() {
        onTrackChanged();
    }

    /** The invoice step of the footer opens the amount screen; the amount screen's done confirms it. */
    @Override
    public void showAdditionalInfo() {
        if (displayingType == MenuDisplayingType.INVOICE_AMOUNT) {
            onAmountConfirmed();
        } else {
            onInvoiceRequested();
        }
    }

    @Override
    public void onBackPressed2() {
        restorePreviousDisplayingType();
    }

    /**
     * The web page (become a driver, a partner tariff's page) closes back to the main screen, the
     * menu first brought back to its main height, as the pre-screen's switch does.
     */
    @Override
    public void close() {
        dragAnimator.animateTo(BaseDragAnimator.State.MAIN_SCREEN).thenRun(this::showMainScreen);
    }

    @Override
    public void onBackRequested() {
        restorePreviousDisplayingType();
    }

    /** The footer's order button: the host runs its pre-order checks and sends the order. */
    @Override
    public void submitOrder() {
        if (listener != null) {
            listener.submitOrder();
        }
    }

    @Override
    public void showPager() {
        setPagerVisibility(VISIBLE);
    }

    @Override
    public void setCrewTypesEnabled(boolean isEnabled) {
        setMenuEnabled(isEnabled);
        setCrewTypesViewSelectable(isEnabled);
    }

    @Override
    public void onScrollableChanged(boolean scrollable) {
        if (scrollable) {
            enableScroll();
        } else {
            disableScroll();
        }
    }

    /**
     * Order map variants of the main screen and pager end callbacks; selectPage and
     * restoreMainState hand them to menuStateDispatcher.
     */
    private class PagerTransitions {

        private AnimatorTask.AnimationCallback toMainScreen() {
            return () -> showCrewMainScreen();
        }

        private AnimatorTask.AnimationCallback toPage(MenuDisplayingType displayingType, int pageIndex) {
            return () -> showPagerScreen(pageIndex, displayingType);
        }

        /**
         * Keeps the bottom position when the menu is there, else records main, re-attaches the
         * drag to mainContainer, and places the address panel and, when shown, the selector.
         */
        private void showCrewMainScreen() {
            hideSoftKeyboard(MainMenuView.this);

            if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
            }
            dragAnimator.attachView(mainContainer);

            showInContainer(R.id.main_view_container, addressView2);

            if (crewTypeSettings.isCrewTypeSettingsVisible()) {
                showInContainer(R.id.crew_types_view_container, crewTypesView2);
            }

            isBottomSeparatorHidden = false;
            isAdditionalHidden = false;

            if (listener != null) {
                listener.setFlag(true);
            }

            if (!CrewTypeManager.getInstance().isBusCrew()) {
                AnimationUtils.clearAnimation(bottomBlock);
                AnimationUtils.clearAnimation(bottomView);
            }
        }

        /**
         * Places the pager at the page, clears pending animations, refreshes the tab strip and
         * records the top position. The open event is logged for requirements or payment;
         * pre-order logs nothing here.
         */
        private void showPagerScreen(int pageIndex, MenuDisplayingType displayingType) {
            showInContainer(R.id.main_view_container, mainPager);
            mainPager.setSelectedPage(pageIndex);
            AnimationUtils.clearAnimation(allMenuContainer);
            AnimationUtils.clearAnimation(bottomView);
            crewTypesView.onContentReady();

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);

            if (displayingType == MenuDisplayingType.SELECTING_REQUIREMENTS) {
                sendRequirementsOpenEvent();
            } else if (displayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS) {
                sendPaymentOptionsOpenEvent();
            }
        }
    }

    /**
     * Factory of end callbacks for the main transitions. Some entries share one target:
     * partnerCrewAnimation and toWebView, and entranceAnimation and toEntrance.
     */
    private class ScreenTransitions {

        private AnimatorTask.AnimationCallback crewSelectionAnimation(View view) {
            return () -> showView(view);
        }

        private AnimatorTask.AnimationCallback crewTypesAnimation() {
            return this::showDetails;
        }

        private AnimatorTask.AnimationCallback arrivalTransition() {
            return this::showCombo;
        }

        private AnimatorTask.AnimationCallback busSelectionAnimation() {
            return this::showCrewSelect;
        }

        private AnimatorTask.AnimationCallback crewTypeTransition() {
            return this::showCrewGroup;
        }

        private AnimatorTask.AnimationCallback toMainScreen() {
            return this::showCrewAmount;
        }

        private AnimatorTask.AnimationCallback toPage(MenuDisplayingType displayingType, int pageIndex) {
            return () -> showPagerTab(pageIndex, displayingType);
        }

        private AnimatorTask.AnimationCallback toBusSelection() {
            return this::hideOverlay;
        }

        private AnimatorTask.AnimationCallback toInvoiceAmount() {
            return this::showInvoiceAmount;
        }

        private AnimatorTask.AnimationCallback toWebView() {
            return this::showCrewTypeDetail;
        }

        // The partner page is the same web view.
        private AnimatorTask.AnimationCallback partnerCrewAnimation() {
            return toWebView();
        }

        /**
         * Shared end of the code and bonus inputs: the view at the top position, with the drag
         * re-attached.
         */
        private void showView(View view) {
            showInContainer(R.id.main_view_container, view);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
        }

        private void showDetails() {
            showInContainer(R.id.main_view_container, busView);
            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
        }

        private void showCombo() {
            showInContainer(R.id.main_view_container, comboAddressesView);
            // Placed, the search lays out its fields for the address being picked
            comboAddressesView.post(comboAddressesView::onContentReady);
            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
        }

        /**
         * The crew list at the top position; the screen opening is logged here, once per
         * transition.
         */
        private void showCrewSelect() {
            showInContainer(R.id.main_view_container, crewListView);
            Analytics.getInstance().logEvent("on_main_select_crew_screen_open", new Bundle());
            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
        }

        /**
         * Picks the crew type list or the detail pager by crewTypeSettings, with the default or
         * transparent background to match. The bottom position is kept if the menu is there.
         */
        private void showCrewGroup() {
            hideSoftKeyboard(MainMenuView.this);
            BaseOverScrollView crewGroupDetailView = getCrewGroupDetailView();
            showInContainer(R.id.main_view_container, crewGroupDetailView);
            if (crewGroupDetailView instanceof CrewTypeListView) {
                setDefaultBackground();
            } else if (crewGroupDetailView instanceof CrewGroupDetailInfoPagerView) {
                setTransparentBackground();
                // Just attached, so not laid out: filled here, it turns to the tapped tariff
                crewGroupDetailPager.onContentReady();
            }
            if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
            }
            dragAnimator.attachView(mainContainer);
        }

        /**
         * End of the default main screen transition: the host gets onFinish and setFlag(true), and
         * pending animations on the crew types block and footer clear unless the crew is a bus.
         */
        private void showCrewAmount() {
            hideSoftKeyboard(MainMenuView.this);

            if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
            }
            dragAnimator.attachView(mainContainer);

            if (listener != null) {
                listener.onFinish();
                listener.setFlag(true);
            }

            isBottomSeparatorHidden = false;
            isAdditionalHidden = false;

            if (!CrewTypeManager.getInstance().isBusCrew()) {
                AnimationUtils.clearAnimation(bottomBlock);
                AnimationUtils.clearAnimation(bottomView);
            }
        }

        /**
         * Unlike the order map variant, this empties the crew types container before recording the
         * top position.
         */
        private void showPagerTab(int pageIndex, MenuDisplayingType displayingType) {
            showInContainer(R.id.main_view_container, mainPager);
            mainPager.setSelectedPage(pageIndex);

            clearContainer(R.id.crew_types_view_container);

            AnimationUtils.clearAnimation(allMenuContainer);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);

            if (displayingType == MenuDisplayingType.SELECTING_REQUIREMENTS) {
                sendRequirementsOpenEvent();
            } else if (displayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS) {
                sendPaymentOptionsOpenEvent();
            }
        }

        /**
         * End of the bus transition: the host only gets setFlag(false), since the bus steps placed
         * everything else.
         */
        private void hideOverlay() {
            if (listener != null) {
                listener.setFlag(false);
            }
        }

        /**
         * The amount panel in the main container, with the footer in the invoice state and both
         * edge flags cleared.
         */
        private void showInvoiceAmount() {
            showInContainer(R.id.main_view_container, requestAmountView);
            setTabsAndButtonDisplayingType(MenuDisplayingType.INVOICE_AMOUNT);
            isBottomSeparatorHidden = false;
            isAdditionalHidden = false;
        }

        private void showCrewTypeDetail() {
            // Filled before it is attached, as the pre-order screen: a view just attached is not laid out
            crewGroupView.onContentReady();
            showInContainer(R.id.main_view_container, crewGroupView);
            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
            setMainContainerDraggingState(false);
        }

        private AnimatorTask.AnimationCallback toEntrance() {
            return this::showPreOrderScreen;
        }

        private AnimatorTask.AnimationCallback entranceAnimation() {
            return toEntrance();
        }

        private AnimatorTask.AnimationCallback toEditAddress() {
            return this::showTrackList;
        }

        private void showPreOrderScreen() {
            // Filled from the departure, with its keyboard actions, before it is attached: a view just attached is never
            // laid out, so BaseAnimatedView's attach fills it not; detached, the comment's Done it sends reaches no listener
            entranceView.onContentReady();
            showInContainer(R.id.main_view_container, entranceView);

            // At the top position's height (setPosition only records it: the address row's height hid the comment)
            dragAnimator.attachView(mainContainer);
            dragAnimator.moveTo(BaseDragAnimator.Position.TOP_POSITION);

            setMainContainerDraggingState(false);

            if (animationRequested) {
                AnimationUtils.animateIn(entranceView);
            }

            bottomView.onContentReady();

            animationRequested = false;
        }

        /**
         * Route list at the top. Container interception goes off, and isMoveAllowed stays false
         * until onReturnToTrack or onMenuStopped.
         */
        private void showTrackList() {
            showInContainer(R.id.main_view_container, trackListView);
            trackListView.onContentReady();
            setPagerVisibility(View.GONE);

            Analytics.getInstance().logTrackScreen();

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);

            setMainContainerDraggingState(false);

            draggingEnabled = false;
        }
    }

    /**
     * The same toggle as the payment and requirements tabs, working only with the order map;
     * entering the pre-order page also stops container interception.
     */
    @Override
    public void onPreOrderTabClick() {
        if (OrderManager.getInstance().isOrderMapEnabled() && mainPager != null) {

            if (displayingType != MenuDisplayingType.SELECTING_PRE_ORDER_TIME) {
                mainPager.setSelectedPage(mainPager.getPagerAdapter().offset);
                setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
                setDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
                setMainContainerDraggingState(false);
            } else {
                setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                onContentReady();
            }
        }
    }

    public void refreshComments() {
        commentView.clearComment();
    }

    @Override
    public void onAddressInfoReady(CityZone cityZone) {
    }

    @Override
    public void expandMainMenu() {
        // The host is told of the expansion only after the animation ends.
        dragAnimator.animateTo(BaseDragAnimator.State.EXPANDED).then(() -> onMenuExpanded());
    }

    /**
     * Refreshes the animator's heights. With a host present, the container is tagged with the
     * height in the pre-screen, and the height is posted as the address height, so
     * updateMainContainerHeight uses it.
     */
    @Override
    public void onDragHeightChanged(int height) {
        dragAnimator.setTargetHeight(getTargetMainScreenHeight());
        dragAnimator.setExpandedHeight(getMenuExpandedHeight());
        if (listener != null) {
            if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                setViewHeightTag(height, mainContainer);
            }
            preScreenView.post(() -> setPendingHeight(height));
        }
    }

    public void selectNothing() {
        onSelectionRequested(MenuFooterState.NOTHING_SELECTED);
    }

    @Override
    public void onFinishEditing() {
        // A point picked for the route list goes back to the list
        if (comboAddressesView.isReturnToTrack()) {
            resetTrackState();
            showTrackList();
            return;
        }
        // Otherwise the type follows the crew type, the state is applied with animation, and the
        // host hides its main menu.
        updateDisplayingTypeByCrewType();
        setNeedToUseAnimation(true);
        onContentReady();
        if (listener != null) {
            listener.onHideMainMenu();
        }
    }

    /**
     * The stop index becomes the last address of the draft: three addresses give index 2, and an
     * empty list gives -1. The draft must exist here, since it is used without a check.
     */
    @Override
    public void onMenuStopped() {
        draggingEnabled = true;
        OrderManager.getInstance().getDraft().checkAddresses();
        int count = OrderManager.getInstance().getDraft().getAddresses().size();
        OrderManager.getInstance().setStopIndex(count - 1);
        resetTrackState();
        Analytics.getInstance().flush();
        Analytics.getInstance().logEvent("on_stop_add_from_track", new Bundle());
    }

    @Override
    public void onSelect() {
        // Only when a pre-screen is pending: the pre position is recorded, the pre-screen panel
        // placed and faded in, the footer and selector removed, and the animator sent to the
        // pre-screen state. Top panel moves are blocked for the rest of the gesture in any case.
        if (isPreScreenPending) {
            isPreScreenPending = false;

            dragAnimator.setPosition(BaseDragAnimator.Position.PRE_POSITION);

            AnimationUtils.clearAnimation(mainContainer);
            if (!containsChildView(R.id.main_view_container, preScreenView)) {
                showInContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(VISIBLE);
            }
            if (preScreenView.getAlpha() != 1.0f) {
                preScreenView.animate().alpha(1.0f).setDuration(150).start();
            }

            if (containsChildView(R.id.bottom_view_container, bottomView)) {
                clearContainer(R.id.bottom_view_container);
            }

            if (containsChildView(R.id.crew_types_view_container, crewTypesView2)) {
                clearContainer(R.id.crew_types_view_container);
            }

            dragAnimator.animateTo(BaseDragAnimator.State.PRE_SCREEN);
        }
        bottomSwipeEnabled = false;
    }

    @Override
    public void refreshTabContent() {
        if (bottomView != null) {
            bottomView.onContentReady();
        }

        if (crewTypesView != null) {
            crewTypesView.onContentReady();
        }
    }

    /**
     * A crew type was picked. The pager and tab strip are rebuilt and the panels refreshed; then
     * the screen follows the type. Special transport mode and bus or partner types open arrival
     * search unless an exact address is being picked. Selectable, unrestricted types on the main
     * or crew screens go to the bus state, and a plain type leaving the bus state returns to main.
     */
    @Override
    public void onSelectionChanged() {
        final AppPreferences prefs = AppPreferences.getInstance();
        final OrderManager orderManager = OrderManager.getInstance();
        final CrewTypeManager crewManager = CrewTypeManager.getInstance();

        initRequirementsView();
        initPaymentView();

        if (bottomView != null) {
            bottomView.setUseAnimation(true);
            bottomView.onContentReady();
        }

        CrewType crewType = crewManager.getCurrentCrewType();

        if (addressView2 != null) {
            addressView2.setNeedAnimation(true);

            // Only these crew type kinds resize and re-render the address panel.
            if (crewType != null && (crewType.isBus() || crewType.isPartner() || crewType.isSuperGroup() || crewType.isDelivery() || crewType.isNormal())) {
                addressView2.updateLayoutHeight();
                addressView2.onContentReady();
            }
        }

        if (listener != null) {
            listener.onShowMainMenu();
        }

        if (mainPager != null) {
            mainPager.markAdapterDirty();
        }

        if (prefs.isSpecialTransportMode()) {
            driverMenuView.refresh();

            if (displayingType != MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                    && displayingType != MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {

                if (bottomView != null) {
                    bottomView.setUseAnimation(true);
                }

                showArrivalAddresses();
            }
        }

        if (crewType != null && (crewType.isBus() || crewType.isPartner())) {
            if (displayingType != MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                    && (displayingType != MenuDisplayingType.BUS_SELECTED || crewType.isSuperGroup())
                    && displayingType != MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {

                showArrivalAddresses();
            }
        }

        if (crewGroupView != null) {
            if (crewType != null && crewType.isPartner()) {
                crewGroupView.setCrewType(crewType);
            }
        }

        if (crewType != null && crewType.isSelectable() && (displayingType == MenuDisplayingType.NOTHING_SELECTED
                || displayingType == MenuDisplayingType.SELECTING_CREW) && !crewType.isRestricted()
                && !prefs.isSpecialTransportMode()) {

            // The host collapses only when the bus state is newly entered.
            onSelectionRequested(MenuFooterState.BUS_SELECTED);
            if (listener != null && previousDisplayingType != MenuDisplayingType.BUS_SELECTED) {
                listener.onCollapse();
            }

        } else if (crewType != null && !crewType.isSelectable() && !crewType.isRestricted()
                && !crewType.isDelivery() && displayingType == MenuDisplayingType.BUS_SELECTED
                && !prefs.isSpecialTransportMode()) {

            onSelectionRequested(MenuFooterState.NOTHING_SELECTED);
        }

        // A super group view then tracks the matching crew type and, with the order map and
        // related types, opens crew type selection.
        if (superGroupView != null && (crewType != null && !crewType.isPartner() && !crewType.isBus()
                || crewType != null && crewType.isRestricted())) {
            // From here on the matching crew type stands in for the current one
            crewType = crewManager.getMatchingCrewType(crewType);
            superGroupView.setSuperGroup(crewType);

            if (orderManager.isOrderMapEnabled() && !prefs.isSpecialTransportMode()
                    && crewType != null && !crewManager.getRelatedCrewTypes(crewType).isEmpty()) {
                onSelectionRequested(MenuFooterState.SELECTING_CREW_TYPE);
            }
        }

        if (crewListView != null) {
            // The crew list turns unselectable and shows loading until its data is refreshed.
            crewListView.setSelectable(false);
            crewListView.showLoadingState();
        }

        if (crewGroupView != null && crewType != null && crewType.isPartner()) {
            crewGroupView.setCrewType(crewType);

            if (addressView2 != null) {
                addressView2.refreshDepartureView();
            }

        } else {
            if (addressView2 != null) {
                addressView2.refreshDepartureView();
            }

            setNeedToUseAnimation(true);

            // The draggable container's first child is shown only in standard states; the
            // container must already have a child here.
            bottomContainer.getChildAt(0).setVisibility(
                    isStandardMenuState() ? View.VISIBLE : View.INVISIBLE
            );
        }
    }

    @Override
    public void onMainMenuDismissed() {
        if (listener != null) {
            listener.onClick();
        }
    }

    /**
     * Syncs the state and tab with the page the user swiped to. On the payment page, interception
     * follows whether cash is not blocked. On the requirements page, interception turns on when
     * requirements exist. Other pages only re-render the footer.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == mainPager.getPagerAdapter().paymentPage) {
            setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            sendPaymentOptionsOpenEvent();

            if (crewTypesView != null) {
                crewTypesView.setSelectedTab(1);
            }

            if (!PaymentManager.getInstance().isCashNotBlocked()) {
                setMainContainerDraggingState(false);
            } else {
                setMainContainerDraggingState(true);
            }
        } else if (position == mainPager.getPagerAdapter().offset) {
            setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
            setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
            sendRequirementsOpenEvent();

            if (crewTypesView != null) {
                crewTypesView.setSelectedTab(0);
            }

            if (!RequirementsManager.getInstance().isEmpty()) {
                setMainContainerDraggingState(true);
            }
        } else if (position == mainPager.getPagerAdapter().offset) {
            if (OrderManager.getInstance().isOrderMapEnabled()) {
                setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
                setDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);

                if (crewTypesView != null) {
                    crewTypesView.setSelectedTab(2);
                }

                setMainContainerDraggingState(false);
                sendPreOrderOpenEvent();
            }
        }
        bottomView.onContentReady();
    }

    @Override
    public void onCrewPicked(Crew crew) {
        // A null crew or a missing host does nothing. Otherwise a token is generated, the order
        // locked, the crew set on the draft, and the main screen restored before the host hides.
        if (crew != null && listener != null) {
            OrderManager.getInstance().generateOrderToken();
            OrderManager.getInstance().setLocked(true);

            OrderManager.getInstance().getDraft().setCrew(crew);
            onSelectionRequested(MenuFooterState.NOTHING_SELECTED);

            listener.onHide();
        }
    }

    /**
     * End callbacks for the special transport screens, handed to trackingHelper by
     * SpecialTransportTransitions.
     */
    private class MainContainerTransitions {

        private AnimatorTask.AnimationCallback addingTransportAnimation() {
            return this::showOrderScreen;
        }

        private AnimatorTask.AnimationCallback availableTransportAnimation() {
            return this::showCrewSearch;
        }

        private AnimatorTask.AnimationCallback transportOptionsAnimation() {
            return this::showCrewMenu;
        }

        private AnimatorTask.AnimationCallback workTimeAnimation() {
            return this::showCrewTypes;
        }

        private void showOrderScreen() {
            // Filled (the vehicle kinds, the indicator on its pager, the page shown) before it is attached, as the entrance
            // panel: a view just attached is never laid out, so BaseAnimatedView's attach fills it not
            addressSelectionView.onContentReady();
            showInContainer(R.id.main_view_container, addressSelectionView);
            setTransparentBackground();

            // The indicator shows only with more than one filtered crew type, and a null list
            // counts as none. Example: one type gives GONE, three give VISIBLE.
            final List<CrewType> filteredCrewTypes = CrewTypeManager.getInstance().getFilteredCrewTypes(false);
            final int visibility = (filteredCrewTypes == null || filteredCrewTypes.size() <= 1) ? GONE : VISIBLE;

            setPagerVisibility(visibility);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
        }

        /**
         * The vehicle list on a white background with no indicator, at the top position.
         */
        private void showCrewSearch() {
            showInContainer(R.id.main_view_container, crewGroupsView);
            setWhiteBackground();
            setPagerVisibility(View.GONE);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
        }

        /**
         * Clears driverMenuRequested after placing the options view at the top.
         */
        private void showCrewMenu() {
            showInContainer(R.id.main_view_container, driverMenuView);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);

            driverMenuRequested = false;
        }

        /**
         * The work time view is placed and then re-rendered, at the top position.
         */
        private void showCrewTypes() {
            showInContainer(R.id.main_view_container, specialTransportTimeView);
            specialTransportTimeView.onContentReady();

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
        }
    }

    /**
     * Static holder of the four subscriptions made in setupRequirementListeners. It keeps only the
     * shared tracker, so every handle lands in the object on which releasePanels calls f.
     */
    private static class Subscriptions {

        final s8.a_2 disposables;

        public Subscriptions(s8.a_2 compositeDisposable) {
            this.disposables = compositeDisposable;
        }

        /**
         * Each target may be null and is then skipped; stopAdapter is called on the pager before
         * the three panels re-render.
         */
        private static void refreshViews(MainMenuView2 pager, MenuView menuView, CrewTypeSelectorView selectorView, PaymentOptionsView tabsView) throws Exception {
            if (pager != null) {
                pager.stopAdapter();
            }
            if (menuView != null) {
                menuView.onContentReady();
            }
            if (selectorView != null) {
                selectorView.onContentReady();
            }
            if (tabsView != null) {
                tabsView.onContentReady();
            }
        }

        private static void logError(Throwable error) throws Exception {
            ErrorReporter.getInstance().report(error);
        }

        /**
         * The first three streams end in handlers that only call stopAdapter on the pager; every
         * stream's errors go to ErrorReporter.
         */
        private void subscribeFirstStep(MainMenuView2 pager) {
            s8.b_2 disposable = ApplicationProvider.getInstance()
                    .observeReady()
                    .A(Subscriptions::isAccepted)
                    .S(AndroidSchedulers.mainThread())
                    .X(accepted -> onFirstStepAccepted(pager, accepted), Subscriptions::onFirstStepError);

            disposables.a(disposable);
        }

        private void subscribeSecondStep(MainMenuView2 pager) {
            s8.b_2 disposable = ApplicationProvider.getInstance()
                    .observeReady()
                    .A(Subscriptions::isSecondAccepted)
                    .S(AndroidSchedulers.mainThread())
                    .X(accepted -> onSecondStepAccepted(pager, accepted), Subscriptions::onSecondStepError);
            disposables.a(disposable);
        }

        private void subscribeThirdStep(MainMenuView2 pager) {
            s8.b_2 disposable = AppConfig.getInstance()
                    .configChanges()
                    .C(ValidationUtils::isValid)
                    .X(AndroidSchedulers.mainThread())
                    .m0(payload -> onThirdStepResult(pager, payload), Subscriptions::onThirdStepError);
            disposables.a(disposable);
        }

        /**
         * Refreshes the client info repository, passing the main thread scheduler along, and then
         * re-renders the pager and three panels; errors are reported.
         */
        private void subscribeRefresh(MainMenuView2 pager, MenuView menuView, CrewTypeSelectorView selectorView, PaymentOptionsView tabsView) {
            s8.b_2 disposable = ClientInfoProvider.getInstance()
                    .getRepository()
                    .refresh()
                    .u(AndroidSchedulers.mainThread())
                    .B(
                        () -> refreshViews(pager, menuView, selectorView, tabsView),
                        Subscriptions::logError
                    );

            disposables.a(disposable);
        }

        private static boolean isAccepted(Boolean accepted) throws Exception {
            return accepted;
        }

        private static void onFirstStepAccepted(MainMenuView2 pager, Boolean accepted) throws Exception {
            if (pager != null) {
                pager.stopAdapter();
            }
        }

        private static void onFirstStepError(Throwable error) throws Exception {
            ErrorReporter.getInstance().report(error);
        }

        private static boolean isSecondAccepted(Boolean accepted) throws Exception {
            return accepted;
        }

        private static void onSecondStepAccepted(MainMenuView2 pager, Boolean accepted) throws Exception {
            if (pager != null) {
                pager.stopAdapter();
            }
        }

        private static void onSecondStepError(Throwable error) throws Exception {
            ErrorReporter.getInstance().report(error);
        }

        private static void onThirdStepResult(MainMenuView2 pager, JsonPayload payload) throws Exception {
            if (pager != null) {
                pager.stopAdapter();
            }
        }

        private static void onThirdStepError(Throwable error) throws Exception {
            ErrorReporter.getInstance().report(error);
        }
    }

    /**
     * Non-static so it can read and change the outer view's fields; most methods branch on
     * previousDisplayingType.
     *
     * Each show method follows one pattern: prepare background and drag state, return early if the
     * target view is already in its container, then either run an animated transition or place the
     * view directly.
     */
    // Switches the menu between its screens, animated when animations are on
    private class MenuStateHandler {

        /**
         * Empties the main container and hides the lower panel. Coming from crew type, partner or
         * driver screens, the draggable container is shown; coming from pager screens, the footer
         * separator is.
         */
        private void prepareForCrewGroupDetail() {
            mainContainer.removeAllViews();
            AnimationUtils.hide(bottomContainer2);
            if ((previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE)
                    || (previousDisplayingType == MenuDisplayingType.PARTNER)
                    || (previousDisplayingType == MenuDisplayingType.BECOME_DRIVER)
                    || (previousDisplayingType == MenuDisplayingType.FRAME_PARTNER)) {
                showDraggableContainer();
            } else if ((previousDisplayingType == MenuDisplayingType.SELECTING_REQUIREMENTS)
                    || (previousDisplayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS)
                    || (previousDisplayingType == MenuDisplayingType.SELECTING_PRE_ORDER_TIME)) {
                bottomView.setBottomSeparatorVisible(true);
            }
        }

        /**
         * Start step of the default main screen. The selector and footer become visible, the
         * address panel is placed, the selector is placed or cleared by the layout helper, the
         * additional group shows when allowed, and the separator's corner radius is reset.
         */
        private void onMainShowStarted() {
            if (crewTypeSettings.isCrewTypeSelectorShown()) {
                crewTypesView2.setVisibility(VISIBLE);
            }
            bottomView.setVisibility(VISIBLE);
            showInContainer(R.id.main_view_container, addressView2);
            if (crewTypeSettings.isCrewTypeSelectorShown()) {
                showInContainer(R.id.crew_types_view_container, crewTypesView2);
            } else {
                clearContainer(R.id.crew_types_view_container);
            }
            if (crewTypeSettings.isAdditionalGroupShown()) {
                bottomView.getAdditionalGroup().setVisibility(VISIBLE);
            }

            // Восстанавливаем радиус нижнего сепаратора
            int cornerRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            AnimationUtils.setCornerRadius(bottomView.getBottomSeparator(), cornerRadius);
        }

        /**
         * Used when the entrance opens from a pager screen: both lower blocks hide, and the anchor
         * shows when coming from the bus or main state.
         */
        private void onEntranceFromRequirementsShown() {
            AnimationUtils.hide(bottomBlock);
            AnimationUtils.hide(bottomContainer2);

            if ((previousDisplayingType == MenuDisplayingType.BUS_SELECTED)
                    || (previousDisplayingType == MenuDisplayingType.NOTHING_SELECTED)) {
                showDraggableAnchor();
            }
        }

        /**
         * The selector hides. The additional group returns only when the helper allows it for
         * input and the previous screen was comment, phone, code or bonus input.
         */
        private void onInvoiceAmountShowStarted() {
            crewTypesView2.setVisibility(GONE);
            if (!crewTypeSettings.isAdditionalGroupShownForInput()) {
                return;
            }
            if ((previousDisplayingType == MenuDisplayingType.ADDING_COMMENT)
                    || (previousDisplayingType == MenuDisplayingType.ADDING_PHONE)
                    || (previousDisplayingType == MenuDisplayingType.CODE_INPUT)
                    || (previousDisplayingType == MenuDisplayingType.BONUS_SELECT)) {
                AnimationUtils.show(bottomView.getAdditionalGroup());
                bottomView.getAdditionalGroup().setVisibility(VISIBLE);
            }
        }

        /**
         * At the finish, only comment or phone input as the previous screen brings the additional
         * group back.
         */
        private void onInvoiceAmountShowFinished() {
            if (!crewTypeSettings.isAdditionalGroupShownForInput()) {
                return;
            }
            if ((previousDisplayingType == MenuDisplayingType.ADDING_COMMENT)
                    || (previousDisplayingType == MenuDisplayingType.ADDING_PHONE)) {
                bottomView.getAdditionalGroup().setVisibility(VISIBLE);
            }
        }

        /**
         * Start step of an auto change pager screen. The tab strip appears according to the
         * previous screen: faded in, revealed through the top strip, or placed invisible for a
         * later fade. Returning from the invoice amount forces it in, and coming from comment or
         * phone hides the lower panel.
         */
        private void onPageShowStarted() {
            if (crewTypeSettings.isCrewTypeTabsShown()) {
                if ((previousDisplayingType == MenuDisplayingType.ADDING_COMMENT)
                        || (previousDisplayingType == MenuDisplayingType.ADDING_PHONE)) {
                    AnimationUtils.show(crewTypesView);
                    crewTypesView.setVisibility(VISIBLE);
                } else if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    crewTypesView.setVisibility(INVISIBLE);
                    AnimationUtils.show(crewTypesContainer2);
                } else {
                    crewTypesView.setVisibility(INVISIBLE);
                    showInContainer(R.id.crew_types_view_container, crewTypesView);
                }
            }
            showDraggableContainer();
            if (previousDisplayingType == MenuDisplayingType.INVOICE_AMOUNT) {
                AnimationUtils.show(bottomBlock);
                AnimationUtils.show(crewTypesView);
                if (!containsChildView(R.id.crew_types_view_container, crewTypesView)) {
                    showInContainer(R.id.crew_types_view_container, crewTypesView);
                }
            }
            if ((previousDisplayingType == MenuDisplayingType.ADDING_COMMENT)
                    || (previousDisplayingType == MenuDisplayingType.ADDING_PHONE)) {
                AnimationUtils.hide(bottomContainer2);
            }
        }

        private void showCrewTypeListDelayed() {
            crewTypesView.setVisibility(VISIBLE);
            crewTypesView.onContentReady();
        }

        private void onPageShowFinished() {
            if (crewTypeSettings.isCrewTypeTabsShown()) {
                // The strip's refresh is posted, so it runs after this step ends.
                crewTypesView.post(this::showCrewTypeListDelayed);
                if ((previousDisplayingType == MenuDisplayingType.ADDING_COMMENT)
                        || (previousDisplayingType == MenuDisplayingType.ADDING_PHONE)) {
                    AnimationUtils.hide(crewTypesView);
                } else if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    bottomView.setBottomSeparatorVisible(false);
                    showInContainer(R.id.crew_types_view_container, crewTypesView);
                }
            } else {
                clearContainer(R.id.crew_types_view_container);
            }
        }

        private void onMapPageShowStarted() {
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        /**
         * The footer separator and, for input, the additional group show only while the options
         * menu is visible.
         */
        private void onMainShowFinished() {
            if (OrderManager.getInstance().isOptionsMenuVisible()) {
                bottomView.showFooterSeparator();
                if (crewTypeSettings.isAdditionalGroupShownForInput()) {
                    bottomView.getAdditionalGroup().setVisibility(VISIBLE);
                }
            }
        }

        /**
         * End of the hide step: the footer stays visible with its separator, the additional group
         * goes, and the main and crew types containers are emptied for the show steps.
         */
        private void onMainHideFinished() {
            bottomView.setVisibility(VISIBLE);
            bottomView.setBottomSeparatorVisible(true);
            bottomView.getAdditionalGroup().setVisibility(GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void onBecomeDriverShown() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        private void onBusShowStarted() {
            crewTypesView2.getTopDivider().setVisibility(INVISIBLE);
        }

        private void showCrewSelection() {
            clearContainer(R.id.main_view_container);
            AnimationUtils.hide(mainContainer);
            if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                showDraggableContainer();
            }
            hideDraggable();

            if (!containsChildView(R.id.crew_types_view_container, crewTypesView2)) {
                showInContainer(R.id.crew_types_view_container, crewTypesView2);
            }
            if (!containsChildView(R.id.bottom_view_container, bottomView)) {
                bottomView.getAdditionalGroup().setVisibility(GONE);
                showInContainer(R.id.bottom_view_container, bottomView);
            }
            pagerContainer.setVisibility(GONE);
            if (listener != null) {
                listener.onEnterPressed();
            }
            OrderManager.getInstance().resetCrewGroup();

            OrderManager.getInstance().clearCrew();
            if (listener != null) {
                listener.onEnterPressed();
                listener.onStateUpdate(MapScreenType.MAIN_SCREEN_CREWS);
            }
            if (crewTypesView2.getVisibility() != VISIBLE) {
                crewTypesView2.setVisibility(VISIBLE);
            }
            showDraggableContainer();
        }

        private void onEntranceShowStarted() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        // Does nothing; stands in where an action is required.
        private static void doNothing() {}

        private void onMapPageShowFinished() {
            if (OrderManager.getInstance().isCrewTypeSelectionHidden()) {
                clearContainer(R.id.crew_types_view_container);
                AnimationUtils.hide(crewTypesView);
            }
        }

        private void hideBottomIfNotHidden() {
            if (!crewTypeSettings.isBottomViewKept()) {
                clearContainer(R.id.bottom_view_container);
            }
        }

        private void hideCrewTypes() {
            clearContainer(R.id.crew_types_view_container);
        }

        private void onEntranceShowFinished() {
            bottomView.showFooterSeparator();
            bottomView.setBottomSeparatorVisible(true);
        }

        private void hideAdditionalGroup() {
            bottomView.getAdditionalGroup().setVisibility(GONE);
        }

        private void hideCrewTypeList() {
            crewTypesView.setVisibility(GONE);
        }

        private void expandBottomPanel() {
            bottomView.showFooterSeparator();
            bottomView.setBottomSeparatorVisible(true);
        }

        private void hideAdditionalGroupNow() {
            bottomView.getAdditionalGroup().setVisibility(GONE);
        }

        private void hideCrewTypeListNow() {
            crewTypesView.setVisibility(GONE);
        }

        /**
         * Places the selector (when shown) and the footer with alpha 0, if they are missing.
         */
        private void fadeInBottomViews() {
            crewTypesView2.setAlpha(0f);
            if (crewTypeSettings.isCrewTypeSelectorShown() && !containsChildView(R.id.crew_types_view_container, crewTypesView2)) {
                showInContainer(R.id.crew_types_view_container, crewTypesView2);
            }

            bottomView.setAlpha(0f);
            if (!containsChildView(R.id.bottom_view_container, bottomView)) {
                showInContainer(R.id.bottom_view_container, bottomView);
            }

        }

        /**
         * At the bottom nothing happens. Elsewhere the footer listener is set back to this view
         * and, unless the combo view is already placed, the menu collapses and showOrderMenu runs
         * at the end.
         */
        private void collapseOrMoveToMain() {
            if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                setWhiteBackground();
                showDraggableContainer();
                bottomView.setListener(MainMenuView.this);

                if (!containsChildView(R.id.main_view_container, comboAddressesView)) {
                    dragAnimator.animateTo(BaseDragAnimator.State.COLLAPSE)
                            .thenRun(this::showOrderMenu);
                }
            }
        }

        /**
         * Records the main position and puts the combo view in. Animated, the hide steps clear the
         * lower containers and then show the anchor; the show steps come from main, which resets
         * the top strip first, or are the helper's defaults.
         */
        private void moveToMainPosition() {
            setWhiteBackground();
            showDraggableContainer();
            dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);

            if (!containsChildView(R.id.main_view_container, comboAddressesView)) {
                if (isNeedToUseAnimation()) {
                    Queue<AnimationStep> assistantAnim = crewTypeSettings.createHideSteps(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED, this::hideForArrivalSelection, this::showCrewTypesContainer);
                    Queue<AnimationStep> mainStep;
                    if (previousDisplayingType == MenuDisplayingType.NOTHING_SELECTED) {
                        refreshMainContainer();
                        mainStep = crewTypeSettings.createShowSteps(true, null);

                    } else {
                        mainStep = crewTypeSettings.createDefaultSteps();
                    }
                    menuStateDispatcher.runSteps(
                            assistantAnim,
                            mainStep,
                            animationFactory.arrivalTransition()
                    );
                } else {
                    showInContainer(R.id.main_view_container, comboAddressesView);
                }
            }
        }

        /**
         * Shows the crew type list or the detail pager. If it is already shown, the indicator
         * returns only when it is forced. Animated, the hide steps place and then reset the footer
         * and the show steps bring the indicator. Unanimated, the indicator shows unless crew type
         * selection is hidden and not forced.
         */
        private void showCrewGroupDetail() {
            prepareForCrewGroupDetail();
            OrderManager orderManager = OrderManager.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
            if (!containsChildView(R.id.main_view_container, getCrewGroupDetailView())) {
                if (isNeedToUseAnimation()) {
                    refreshMainContainer();
                    Queue<AnimationStep> mainAnim = crewTypeSettings.createHideSteps(MenuDisplayingType.SELECTING_CREW_TYPE, this::showBottomMenu, this::showMenuForDriver);
                    Queue<AnimationStep> assistantAnim = crewTypeSettings.createShowSteps(true, this::showPager);
                    menuStateDispatcher.runSteps(
                            mainAnim,
                            assistantAnim,
                            animationFactory.crewTypeTransition()
                    );
                } else {
                    showInContainer(R.id.main_view_container, getCrewGroupDetailView());

                    if (!orderManager.isCrewTypeSelectionHidden() || crewTypeManager.isPagerAlwaysShown()) {
                        setPagerVisibility(View.VISIBLE);
                    } else {
                        setPagerVisibility(View.GONE);
                    }
                }
            } else {
                if (crewTypeManager.isPagerAlwaysShown()) {
                    setPagerVisibility(View.VISIBLE);
                    onScrollStateChanged(false, false);
                }
            }
        }

        /**
         * The main screen has three animated variants: compact mode, order map without auto
         * change, and the default. Each places the footer and selector ahead, builds show and hide
         * queues around matching start and finish steps, and ends in a main screen callback.
         * Unanimated, the panels go straight in and their heights are tagged. When the address
         * panel is already shown, only the separator and additional group are corrected.
         */
        private void restoreMainState() {
            setWhiteBackground();
            setDragTarget(MainMenuView.this);
            setMainContainerDraggingState(true);

            crewTypesView2.setNeedToFilterBuses(false);
            if (!containsChildView(R.id.main_view_container, addressView2)) {
                if (isNeedToUseAnimation()) {
                    if (AppPreferences.getInstance().isCompactMode()) {
                        crewTypesView2.updateLayoutHeight();
                        crewTypesView2.setVisibility(View.GONE);

                        if (crewTypeSettings.hasCrewTypes()) {
                            showInContainer(R.id.crew_types_view_container, crewTypesView2);
                        }

                        Queue<AnimationStep> disableActiveElements = crewTypeSettings.showSteps(MenuDisplayingType.NOTHING_SELECTED,
                                () -> onCompactMainShowStarted(),
                                () -> onCompactMainShowFinished());

                        Queue<AnimationStep> openActiveStep = crewTypeSettings.hideSteps(false,
                                () -> onCompactMainHideFinished());
                        menuStateDispatcher.start(disableActiveElements,
                                openActiveStep,
                                animationFactory.toMainScreen());
                    } else if (!OrderManager.getInstance().isAutoChangeEnabled() && OrderManager.getInstance().isOrderMapEnabled()) {
                            if (previousDisplayingType == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
                                    || previousDisplayingType == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
                                    || previousDisplayingType == MenuDisplayingType.FRAME_PARTNER
                                    || previousDisplayingType == MenuDisplayingType.BECOME_DRIVER
                                    || (previousDisplayingType == MenuDisplayingType.PARTNER && !crewTypeSettings.isPartnerExpanded())) {
                                bottomView.setVisibility(View.GONE);
                                showInContainer(R.id.bottom_view_container, bottomView);
                            }

                            if (bottomView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                                AnimationUtils.prepareForFadeIn(bottomView.getBottomSeparator());
                                bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
                            }

                            Queue<AnimationStep> openActiveStep = crewTypeSettings.hideSteps(false,
                                    () -> onMapMainHideFinished());

                            Queue<AnimationStep> disableActiveElements = crewTypeSettings.showSteps(MenuDisplayingType.NOTHING_SELECTED,
                                    () -> onMapMainShowStarted(),
                                    () -> onMapMainContentSwitched(),
                                    () -> onMapMainShowFinished());
                            menuStateDispatcher.start(disableActiveElements,
                                    openActiveStep,
                                    animationHelper.toMainScreen());
                    } else {
                        AnimationUtils.resetTranslation(bottomView);
                        if (displayingType != MenuDisplayingType.ADDING_ENTRANCE && crewTypeSettings.hasAdditionalGroup()) {
                            bottomView.setBottomSeparatorVisible(false);
                        }

                        if (previousDisplayingType == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
                                || previousDisplayingType == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
                                || previousDisplayingType == MenuDisplayingType.BECOME_DRIVER) {
                            bottomView.setVisibility(View.GONE);
                            showInContainer(R.id.bottom_view_container, bottomView);
                        } else if (displayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                            bottomView.getAdditionalGroup().setVisibility(View.GONE);
                        }

                        if (displayingType != MenuDisplayingType.BUS_SELECTED) {
                            crewTypesView2.updateLayoutHeight();
                            crewTypesView2.setVisibility(View.GONE);
                            if (crewTypeSettings.hasCrewTypes() && !containsChildView(R.id.crew_types_view_container, crewTypesView2)) {
                                showInContainer(R.id.crew_types_view_container, crewTypesView2);
                            }
                        }

                        if (displayingType == MenuDisplayingType.EDITING_ALL_ADDRESS) {
                            crewTypeSettings.setState(MenuDisplayingType.EDITING_ALL_ADDRESS);
                        }

                        Queue<AnimationStep> disableActiveElements = crewTypeSettings.showSteps(MenuDisplayingType.NOTHING_SELECTED,
                                () -> onMainShowStarted(),
                                () -> onMainShowFinished());

                        Queue<AnimationStep> openActiveStep = crewTypeSettings.hideSteps(false,
                                () -> onMainHideFinished());
                        menuStateDispatcher.start(disableActiveElements,
                                openActiveStep,
                                animationFactory.toMainScreen());
                    }
                } else {
                    bottomView.setVisibility(View.VISIBLE);

                    if (OrderManager.getInstance().isOrderMapEnabled()) {
                        bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
                        bottomView.getBottomSeparator().setAlpha(1.0f);
                    }

                    crewTypesView2.updateLayoutHeight();
                    showInContainer(R.id.main_view_container, addressView2);
                    showInContainer(R.id.bottom_view_container, bottomView);

                    if (OrderManager.getInstance().isAutoChangeEnabled() && crewTypeSettings.hasAdditionalGroup()) {
                        bottomView.setBottomSeparatorVisible(false);
                    }

                    setViewHeightTag(AnimationUtils.measureHeight(bottomView), bottomView);
                    setViewHeightTag(AnimationUtils.measureHeight(crewTypesView2), crewTypesView2);

                    crewTypeSettings.setState(MenuDisplayingType.NOTHING_SELECTED);
                }

                comboAddressesView.setReturnToTrack(false);
            } else {
                bottomView.setVisibility(View.VISIBLE);

                if (AppPreferences.getInstance().isCompactMode()) {
                    bottomView.getBottomSeparator().setAlpha(1.0f);
                    bottomView.getAdditionalGroup().setVisibility(View.GONE);
                    bottomView.getBottomSeparator().setVisibility(View.VISIBLE);

                    int cornerRadius = (int) MainMenuView.this.getContext().getResources()
                            .getDimension(R.dimen.screen_default_corner_radius);

                    AnimationUtils.setBottomMargin(bottomView.getBottomSeparator(), cornerRadius);

                    bottomView.requestLayout();
                } else if (OrderManager.getInstance().isAutoChangeEnabled() && crewTypeSettings.hasAdditionalGroup() && bottomView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                    bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                    bottomView.getBottomSeparator().setVisibility(View.GONE);

                    bottomView.requestLayout();
                }
            }

            // Whichever branch ran, the separator is settled last: compact mode shows it at full
            // alpha and clears both edge flags, auto change shows the additional group instead,
            // and the order map keeps the separator visible.
            if (AppPreferences.getInstance().isCompactMode()) {
                if (bottomView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                    bottomView.setBottomSeparatorVisible(true);
                }

                if (bottomView.getBottomSeparator().getAlpha() != 1.0f) {
                    bottomView.getBottomSeparator().setAlpha(1.0f);
                }

                isBottomSeparatorHidden = false;
                isAdditionalHidden = false;
            } else if (crewTypeSettings.hasAdditionalGroup() && OrderManager.getInstance().isAutoChangeEnabled() && bottomView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                bottomView.getBottomSeparator().setVisibility(View.GONE);
            }

            if (OrderManager.getInstance().isOrderMapEnabled() && bottomView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows mainPager at a page; if it is already shown, only the page turns. Animated, the
         * hide queue depends on coming from main, and the show queue and end callback depend on
         * auto change or the order map; with neither, nothing runs and the pager is not placed.
         * Interception stops while requirements exist.
         */
        private void selectPage(MenuDisplayingType state, int pageValue) {
            setWhiteBackground();

            if (displayingType != MenuDisplayingType.SELECTING_CREW_TYPE) {
                showDraggableContainer();
            }

            if (!containsChildView(R.id.main_view_container, mainPager)) {
                if (isNeedToUseAnimation()) {
                    Queue<AnimationStep> hideActiveStep;

                    if (displayingType == MenuDisplayingType.NOTHING_SELECTED) {
                        refreshMainContainer();
                        hideActiveStep = crewTypeSettings.hideSteps(true, null);
                        crewTypeSettings.setState(MenuDisplayingType.NOTHING_SELECTED);
                    } else {
                        hideActiveStep = crewTypeSettings.closeCurrentSteps();
                    }

                    if (OrderManager.getInstance().isAutoChangeEnabled()) {
                        Queue<AnimationStep> showNewStep = crewTypeSettings.showSteps(state,
                                () -> onPageShowStarted(),
                                () -> onPageShowFinished());

                        menuStateDispatcher.start(
                                showNewStep,
                                hideActiveStep,
                                animationFactory.toPage(state, pageValue)
                        );
                    } else if (OrderManager.getInstance().isOrderMapEnabled()) {
                        Queue<AnimationStep> showNewStep = crewTypeSettings.showSteps(state,
                                () -> onMapPageShowStarted(),
                                () -> onMapPageShowFinished());

                        menuStateDispatcher.start(
                                showNewStep,
                                hideActiveStep,
                                animationHelper.toPage(state, pageValue)
                        );
                    }
                } else {
                    showInContainer(R.id.main_view_container, mainPager);
                }

                if (!RequirementsManager.getInstance().isEmpty()) {
                    setMainContainerDraggingState(false);
                }
            } else {
                if (mainPager != null) {
                    mainPager.setSelectedPage(pageValue);
                }
            }
        }

        /**
         * The indicator hides, the drag is re-attached and set to the pre-screen state before the
         * panel goes in, then the pre position; the footer and selector are measured once after
         * layout.
         */
        private void showPreScreen() {
            indicator.setVisibility(View.GONE);

            setDragTarget(MainMenuView.this);

            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
            showInContainer(R.id.main_view_container, preScreenView);
            dragAnimator.moveTo(BaseDragAnimator.Position.PRE_POSITION);

            showBottomViewAfterLayout();
            showCrewTypesViewAfterLayout();
        }

        /**
         * Runs only when animated and when the entrance view is not placed; otherwise nothing is
         * shown. From a pager screen with a chosen payment type under auto change, the current
         * steps close; otherwise the top strip resets and the main screen hides.
         */
        private void showEntranceSelection() {
            setWhiteBackground();
            showDraggableContainer();
            setDragTarget(MainMenuView.this);

            if (!containsChildView(R.id.main_view_container, addressView) && isNeedToUseAnimation()) {
                Queue<AnimationStep> hideActiveStep;
                Queue<AnimationStep> openActiveStep;
                if (isRequirementsState()) {
                    AnimationUtils.resetTranslation(bottomContainer2);

                    if (OrderManager.getInstance().isAutoChangeEnabled() && crewTypeSettings.hasAdditionalGroup()) {
                        bottomView.getAdditionalGroup().setVisibility(View.GONE);
                    }

                    hideActiveStep = crewTypeSettings.closeCurrentSteps();
                    openActiveStep = crewTypeSettings.showSteps(MenuDisplayingType.ADDING_ENTRANCE,
                            null,
                            () -> onEntranceFromRequirementsShown());
                } else {
                    refreshMainContainer();

                    AnimationUtils.resetTranslation(bottomContainer2);

                    if (OrderManager.getInstance().isAutoChangeEnabled() && crewTypeSettings.hasAdditionalGroup()) {
                        bottomView.getAdditionalGroup().setVisibility(View.GONE);
                    }
                    hideActiveStep = crewTypeSettings.hideSteps(true, null);
                    openActiveStep = crewTypeSettings.showSteps(MenuDisplayingType.ADDING_ENTRANCE,
                            () -> onEntranceShowStarted(),
                            () -> onEntranceShowFinished());
                }
                menuStateDispatcher.start(openActiveStep,
                        hideActiveStep,
                        animationFactory.toEntrance());
            }
        }

        /**
         * True only under auto change with a chosen payment type while one of the three pager
         * screens is displayed.
         */
        private boolean isRequirementsState() {
            return OrderManager.getInstance().isAutoChangeEnabled() && OrderManager.getInstance().hasSelectedPaymentType()
                    && (displayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS
                    || displayingType == MenuDisplayingType.SELECTING_REQUIREMENTS
                    || displayingType == MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
        }

        /**
         * The web view in driver mode with no crew type; the draggable container is hidden first.
         */
        private void showBecomeDriver() {
            setWhiteBackground();

            hideDraggable();

            crewGroupView.setWorkMode(CrewWebView.WorkMode.BECOME_DRIVER);
            crewGroupView.setCrewType(null);
            if (!containsChildView(R.id.main_view_container, crewGroupView)) {
                if (isNeedToUseAnimation()) {
                    Queue<AnimationStep> hideActiveStep;

                    if (displayingType == MenuDisplayingType.NOTHING_SELECTED || displayingType == MenuDisplayingType.PRE_SCREEN) {
                        refreshMainContainer();
                        hideActiveStep = crewTypeSettings.hideSteps(true, null);
                    } else {
                        hideActiveStep = crewTypeSettings.closeCurrentSteps();
                    }

                    Queue<AnimationStep> openActiveStep = crewTypeSettings.showSteps(MenuDisplayingType.BECOME_DRIVER,
                            null,
                            () -> onBecomeDriverShown());
                    menuStateDispatcher.start(openActiveStep,
                            hideActiveStep,
                            animationFactory.toWebView()
                    );
                } else {
                    showInContainer(R.id.main_view_container, crewGroupView);
                }
            }
        }

        /**
         * Route list. Animated: the show steps hide the additional group, reset the footer and
         * containers, and place the footer. Unanimated: the current first child and the footer
         * start at alpha 0, the animator brings them in, and the screen is reported.
         */
        private void showEditAddress() {
            setWhiteBackground();
            showDraggableContainer();

            setDragTarget(MainMenuView.this);

            if (!containsChildView(R.id.main_view_container, trackListView)) {
                if (isNeedToUseAnimation()) {
                    AnimationUtils.resetTranslation(bottomContainer2);

                    Queue<AnimationStep> openActiveStep = crewTypeSettings.showSteps(MenuDisplayingType.EDITING_ALL_ADDRESS,
                            () -> updateBottomMenu(),
                            () -> restoreBottomAndMain(),
                            () -> showBottomView());

                    Queue<AnimationStep> hideActiveStep;
                    if (displayingType == MenuDisplayingType.NOTHING_SELECTED) {
                        refreshMainContainer();
                        hideActiveStep = crewTypeSettings.hideSteps(true, null);
                    } else {
                        hideActiveStep = crewTypeSettings.closeCurrentSteps();
                    }
                    menuStateDispatcher.start(openActiveStep,
                            hideActiveStep,
                            animationFactory.toEditAddress()
                    );
                } else {
                    if (bottomContainer2.getVisibility() != View.VISIBLE) {
                        bottomContainer2.setVisibility(View.VISIBLE);
                    }

                    View editAddressPage = mainContainer.getChildAt(0);

                    if (editAddressPage != null) {
                        editAddressPage.setAlpha(0.0f);
                    }

                    bottomView.setAlpha(0.0f);
                    dragAnimator.animateAppearance(bottomView, editAddressPage, () -> onEditAddressAppeared());

                    Analytics.getInstance().reportEditAddress();
                }
            }
        }

        /**
         * Animated: the show steps hide the selector's top divider and end by telling the map to
         * show crews. Unanimated: the same end state is built directly, with bottom margins, the
         * selector and footer placed, crew types enabled, and the layout helper on the bus layout.
         */
        private void showBusSelected() {
            if (isNeedToUseAnimation()) {
                setWhiteBackground();
                showDraggableContainer();

                Queue<AnimationStep> disableActiveElements = crewTypeSettings.hideSteps(false, null);

                Queue<AnimationStep> openActiveStep = crewTypeSettings.showSteps(MenuDisplayingType.BUS_SELECTED,
                        () -> onBusShowStarted(),
                        () -> onBusShowFinished());

                menuStateDispatcher.start(openActiveStep,
                        disableActiveElements,
                        animationFactory.toBusSelection()
                );
            } else {
                showDraggableContainer();
                setWhiteBackground();
                hideDraggableAnchor();

                clearContainer(R.id.main_view_container);

                int normalMargin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                AnimationUtils.setBottomMargin(bottomContainer2, normalMargin);
                AnimationUtils.setBottomMargin(bottomView, normalMargin);

                AnimationUtils.resetTranslation(mainContainer);

                showInContainer(R.id.crew_types_view_container, crewTypesView2);
                if (!containsChildView(R.id.bottom_view_container, bottomView)) {
                    bottomView.getAdditionalGroup().setVisibility(View.GONE);
                    showInContainer(R.id.bottom_view_container, bottomView);
                }

                if (listener != null) {
                    listener.onEnterPressed();
                }
                if (listener != null) {
                    listener.onStateUpdate(MapScreenType.MAIN_SCREEN_CREWS);
                }
                setCrewTypesEnabled(true);
                crewTypeSettings.setState(MenuDisplayingType.BUS_SELECTED);

                crewTypesView2.getTopDivider().setVisibility(View.INVISIBLE);
            }
        }

        private void updateBottomMenu() {
            OrderManager orderManager = OrderManager.getInstance();

            if (orderManager.isAutoChangeEnabled()) {
                bottomView.getAdditionalGroup().setVisibility(View.GONE);
            }
        }

        /**
         * The web view in partner mode. The hide queue depends on coming from main or exact
         * address selection.
         */
        private void showFramePartner() {
            setWhiteBackground();

            hideDraggable();

            crewGroupView.setWorkMode(CrewWebView.WorkMode.PARTNER_CREW_TYPE);
            if (!containsChildView(R.id.main_view_container, crewGroupView)) {
                if (isNeedToUseAnimation()) {
                    Queue<AnimationStep> hideActiveStep;

                    if (displayingType == MenuDisplayingType.NOTHING_SELECTED
                            || displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                            || displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                        refreshMainContainer();
                        hideActiveStep = crewTypeSettings.hideSteps(true, null);
                    } else {
                        hideActiveStep = crewTypeSettings.closeCurrentSteps();
                    }

                    Queue<AnimationStep> openActiveStep = crewTypeSettings.showSteps(MenuDisplayingType.FRAME_PARTNER,
                            null, () -> onPartnerCrewShown());
                    menuStateDispatcher.start(openActiveStep,
                            hideActiveStep,
                            animationFactory.toWebView());
                } else {
                    showInContainer(R.id.main_view_container, crewGroupView);
                }
            }
        }

        private void restoreBottomAndMain() {
            bottomView.setVisibility(View.VISIBLE);

            bottomView.setBottomSeparatorVisible(true);

            bottomView.getAdditionalGroup().setVisibility(View.GONE);

            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.main_view_container);
        }

        private void showInvoiceAmount() {
            setWhiteBackground();
            showDraggableContainer();

            Queue<AnimationStep> hideActiveStep = crewTypeSettings.hideSteps(true, null);

            Queue<AnimationStep> openActiveStep = crewTypeSettings.showSteps(MenuDisplayingType.INVOICE_AMOUNT,
                    () -> onInvoiceAmountShowStarted(),
                    () -> onInvoiceAmountShowFinished());
            menuStateDispatcher.start(openActiveStep,
                    hideActiveStep,
                    animationFactory.toInvoiceAmount());
        }

        private void showBottomView() {
            if (!containsChildView(R.id.bottom_view_container, bottomView)) {
                showInContainer(R.id.bottom_view_container, bottomView);
            }
        }

        /**
         * Like showFramePartner, except that the hide queue is chosen by the previous type; the
         * show steps keep the footer only when the layout helper asks for it.
         */
        private void showPartner() {
            setWhiteBackground();
            hideDraggable();

            crewGroupView.setWorkMode(CrewWebView.WorkMode.PARTNER_CREW_TYPE);

            if (containsChildView(R.id.main_view_container, crewGroupView)) return;

            if (isNeedToUseAnimation()) {
                Queue<AnimationStep> hideAnimationSteps;
                if (previousDisplayingType == MenuDisplayingType.NOTHING_SELECTED
                        || previousDisplayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                        || previousDisplayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                    refreshMainContainer();
                    hideAnimationSteps = layoutHelper.getResetSteps(true, null);
                }
                else hideAnimationSteps = layoutHelper.getHideSteps();

                Queue<AnimationStep> showAnimationSteps = layoutHelper.getShowSteps(
                        MenuDisplayingType.PARTNER, this::hideBottomIfNotHidden, this::hideCrewTypes);
                trackingHelper.runAnimation(showAnimationSteps, hideAnimationSteps,
                        animationFactory.partnerCrewAnimation());
            } else showInContainer(R.id.main_view_container, crewGroupView);
        }

        /**
         * Direct placement of the route list and footer, with interception off; isMoveAllowed is
         * false afterwards.
         */
        private void showTrackList() {
            setMainContainerDraggingState(false);
            showInContainer(R.id.main_view_container, trackListView);
            showInContainer(R.id.bottom_view_container, bottomView);
            draggingEnabled = false;
        }

        /**
         * Code or bonus input. Animated transitions run only in full or compact menu mode, and in
         * compact mode only while the additional group is available; in other modes nothing is
         * shown.
         */
        private void showCrewSelection(MenuDisplayingType type, View menuTypeView) {
            setWhiteBackground();
            showDraggableContainer();
            if (containsChildView(R.id.main_view_container, bonusView)) return;

            if (isNeedToUseAnimation()) {
                Queue<AnimationStep> showAnimationStep, hideAnimationStep;
                if (OrderManager.getInstance().isFullMenuMode()) {
                    AnimationUtils.cancelAnimations(bottomContainer2);
                    showAnimationStep = layoutHelper.getShowSteps(
                            type,
                            this::hideCrewTypeList, this::expandBottomPanel
                    );
                    hideAnimationStep = layoutHelper.getHideSteps();
                } else if (OrderManager.getInstance().isCompactMenuMode()) {
                    if (layoutHelper.isAdditionalGroupAvailable()) {
                        hideAnimationStep = layoutHelper.getHideSteps();
                        showAnimationStep = layoutHelper.getShowSteps(
                                type,
                                null, this::hideCrewTypeListNow
                        );
                    } else return;
                } else return;

                trackingHelper.runAnimation(showAnimationStep, hideAnimationStep,
                        animationFactory.crewSelectionAnimation(menuTypeView));
            } else showInContainer(R.id.main_view_container, menuTypeView);
        }

        private void showOrderMenu() {
            showInContainer(R.id.main_view_container, comboAddressesView);
            comboAddressesView.setFocusable(false);
            dragAnimator.moveTo(BaseDragAnimator.Position.BOTTOM_POSITION);
            setSelectedAddressType(displayingType);
            if (listener != null) {
                listener.onShowDialog();
                listener.onDismissDialog();
            }
        }

        /**
         * Comment or phone input inside busView. The input becomes busView's additional view
         * before the check, so switching between the two inside busView needs no transition.
         */
        private void showCrewTypes(MenuDisplayingType type, View view) {
            setWhiteBackground();
            showDraggableContainer();
            busView.setAdditionalView(view);
            if (containsChildView(R.id.main_view_container, busView)) return;

            if (isNeedToUseAnimation()) {
                Queue<AnimationStep> showAnimationStep, hideAnimationStep;
                if (OrderManager.getInstance().isFullMenuMode()) {
                    AnimationUtils.cancelAnimations(bottomContainer2);
                    showAnimationStep = layoutHelper.getShowSteps(
                            type,
                            this::expandCrewTypesPanel, this::hideAdditionalGroupNow
                    );
                    hideAnimationStep = layoutHelper.getHideSteps();
                } else if (OrderManager.getInstance().isCompactMenuMode()) {
                    if (layoutHelper.isAdditionalGroupAvailable()) {
                        hideAnimationStep = layoutHelper.getHideSteps();
                        showAnimationStep = layoutHelper.getShowSteps(
                                type,
                                null, this::collapseCrewTypesPanel
                        );
                    } else return;
                } else return;

                trackingHelper.runAnimation(showAnimationStep, hideAnimationStep, animationFactory.crewTypesAnimation());
            } else showInContainer(R.id.main_view_container, busView);
        }

        /**
         * Always animated. Buses are filtered in the selector, and the crew list renders before
         * the transition, which ends in showCrewSelect.
         */
        private void showBusSelection() {
            setWhiteBackground();
            showDraggableContainer();
            crewTypesView2.setNeedToFilterBuses(true);
            if (containsChildView(R.id.main_view_container, crewListView)) return;
            crewListView.onContentReady();

            refreshMainContainer();
            AnimationUtils.cancelAnimations(bottomContainer2);
            bottomView.showFooterSeparator();
            Queue<AnimationStep> hideAnimationSteps = layoutHelper.getResetSteps(true, null);
            Queue<AnimationStep> showAnimationSteps = layoutHelper.getShowSteps(
                    MenuDisplayingType.SELECTING_CREW, this::fadeInBottomViews);
            trackingHelper.runAnimation(showAnimationSteps, hideAnimationSteps,
                    animationFactory.busSelectionAnimation());
        }

        private void showCrewTypesContainer() {
            crewTypesContainer.setVisibility(View.VISIBLE);
            crewTypesContainer.setAlpha(1f);
        }

        /**
         * Under full menu mode the separator shows first; a footer that was missing is placed at
         * alpha 0 and GONE, ready for a later fade.
         */
        private void showBottomMenu() {
            if (OrderManager.getInstance().isFullMenuMode()) bottomView.showFooterSeparator();
            if (!containsChildView(R.id.bottom_view_container, bottomView)) {
                showInContainer(R.id.bottom_view_container, bottomView);
                bottomView.setAlpha(0f);
                bottomView.setVisibility(View.GONE);
            }
        }

        /**
         * The crew types container empties, pending animations stop, the footer shows with its
         * separator, and both edge flags clear; for a bus crew the detail pager also refreshes.
         */
        private void showMenuForDriver() {
            clearContainer(R.id.crew_types_view_container);
            AnimationUtils.cancelAnimations(allMenuContainer);
            AnimationUtils.cancelAnimations(bottomContainer2);

            bottomView.setVisibility(View.VISIBLE);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
            onScrollStateChanged(false, false);

            if (CrewTypeManager.getInstance().isBusCrew() && crewGroupDetailPager != null) {
                crewGroupDetailPager.refreshOrderState();
                crewGroupDetailPager.onContentReady();
            }
        }

        private void showPager() {
            if (!layoutHelper.isPagerHidden()) setPagerVisibility(View.VISIBLE);
        }

        /**
         * End of the compact hide step: the main container empties before the show steps place the
         * address panel.
         */
        private void onCompactMainHideFinished() {
            mainContainer.removeAllViews();
            AnimationUtils.cancelAnimations(allMenuContainer);
            AnimationUtils.cancelAnimations(bottomContainer2);
            showDraggableContainer();
        }

        /**
         * Start of the compact show step: both edge flags are set, so the container keeps
         * intercepting.
         */
        private void onCompactMainShowStarted() {
            crewTypesView2.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);

            showInContainer(R.id.main_view_container, addressView2);

            if (layoutHelper.isCrewTypesAvailable()) showInContainer(R.id.crew_types_view_container, crewTypesView2);
            if (!containsChildView(R.id.bottom_view_container, bottomView))
                showInContainer(R.id.bottom_view_container, bottomView);
            onScrollStateChanged(true, true);
        }

        private void onMapMainShowStarted() {
            crewTypesContainer.setVisibility(View.GONE);
        }

        /**
         * The draggable container comes back only when leaving crew type selection or the driver
         * screen.
         */
        private void onMapMainHideFinished() {
            mainContainer.removeAllViews();
            AnimationUtils.cancelAnimations(allMenuContainer);
            AnimationUtils.cancelAnimations(bottomContainer2);
            if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE
                    || previousDisplayingType == MenuDisplayingType.BECOME_DRIVER)
                showDraggableContainer();
            if (layoutHelper.isAdditionalGroupAvailable()) bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }

        /**
         * Middle step of the order map main screen: the panels return at full alpha, and the
         * anchor shows when coming from the bus or main state.
         */
        private void onMapMainContentSwitched() {

            crewTypesView2.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);

            showInContainer(R.id.main_view_container, addressView2);

            if (layoutHelper.isAdditionalGroupAvailable() && bottomView.getAdditionalGroup().getAlpha() < 1f)
                bottomView.getAdditionalGroup().setAlpha(1f);

            if (layoutHelper.isCrewTypesAvailable() && !containsChildView(R.id.crew_types_view_container, crewTypesView2))
                showInContainer(R.id.crew_types_view_container, crewTypesView2);
            if (previousDisplayingType == MenuDisplayingType.BUS_SELECTED
                    || previousDisplayingType == MenuDisplayingType.NOTHING_SELECTED) {
                showDraggableAnchor();
            }
            crewTypesView2.getTopDivider().setVisibility(View.VISIBLE);
        }

        private void onCompactMainShowFinished() {
            crewTypesContainer.setVisibility(View.GONE);
        }

        private void expandCrewTypesPanel() {
            crewTypesContainer.setVisibility(View.GONE);
        }

        private void collapseCrewTypesPanel() {
            crewTypesContainer.setVisibility(View.GONE);
        }

        private void hideForArrivalSelection() {
            onEntranceShowStarted();
        }

        private void onPartnerCrewShown() {
            onBecomeDriverShown();
        }

        private void onEditAddressAppeared() {
            expandBottomPanel();
        }

        // The main screen's steps leave the layout helper on the main screen.
        private void onMapMainShowFinished() {
            crewTypeSettings.setState(MenuDisplayingType.NOTHING_SELECTED);
        }

        // As without the transition: the map shows the crews and the layout helper is on the bus
        // screen.
        private void onBusShowFinished() {
            if (listener != null) {
                listener.onEnterPressed();
                listener.onStateUpdate(MapScreenType.MAIN_SCREEN_CREWS);
            }
            crewTypeSettings.setState(MenuDisplayingType.BUS_SELECTED);
        }

        // The menu's main container is what the finger drags again.
        private void setDragTarget(MainMenuView menu) {
            dragAnimator.attachTo(mainContainer);
        }
    }

    /**
     * Screens of the special transport flow. Some place their view directly at the top position;
     * others run step queues that end in a MainContainerTransitions callback.
     */
    private class SpecialTransportTransitions {

        private void showMainContainerEmpty() {
            clearContainer(R.id.main_view_container);
        }

        private void hideAdditionalGroup() {
            bottomView.getAdditionalGroup().setEnabled(false);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void showAdditionalGroup() {
            AnimationUtils.fadeIn(bottomView.getAdditionalGroup());
            AnimationUtils.cancelAnimations(bottomContainer2);
            bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }

        private void showAdditionalGroupFaded() {
            clearContainer(R.id.main_view_container);
            bottomView.getAdditionalGroup().setEnabled(true);
            bottomView.getAdditionalGroup().setAlpha(1f);
            bottomView.setCompactMode(false);
        }

        private void showBottomGroup() {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setCompactMode(true);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        /**
         * The attributes list goes directly to the top position and re-renders after placement.
         */
        private void showAddressesMenu() {
            setWhiteBackground();
            showDraggableContainer();

            if (containsChildView(R.id.main_view_container, addressSelectView)) return;
            showInContainer(R.id.main_view_container, addressSelectView);
            addressSelectView.onContentReady();

            dragAnimator.moveTo(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        /**
         * Animated only: the footer separator, an empty main container and a disabled additional
         * group precede the work time view. Without animation the screen is not placed.
         */
        private void showSpecialTransportWorkTime() {
            setWhiteBackground();
            showDraggableContainer();

            if (containsChildView(R.id.main_view_container, specialTransportTimeView)) return;

            if (isNeedToUseAnimation()) {
                setWhiteBackground();
                showDraggableContainer();
                hideSoftKeyboard(MainMenuView.this);

                Queue<AnimationStep> hideAnimationSteps = layoutHelper.getHideSteps();
                Queue<AnimationStep> showAnimationSteps = layoutHelper.getShowSteps(
                        MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME,
                        this::startBottomMenuAgain, this::showMainContainerEmpty, this::hideAdditionalGroup
                );

                trackingHelper.runAnimation(showAnimationSteps, hideAnimationSteps,
                        specialTransportStates.workTimeAnimation());
            }
        }

        private void showSpecialTransportMenu() {
            setWhiteBackground();
            showDraggableContainer();

            if (containsChildView(R.id.main_view_container, orderTypeView)) return;
            showInContainer(R.id.main_view_container, orderTypeView);

            dragAnimator.moveTo(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        private void showAvailableSpecialTransport() {
            // The vehicles' list takes another one by the footer's add button (MenuView leaves it to this in that state)
            bottomView.setRequestButtonVisible(true);
            setWhiteBackground();
            showDraggableContainer();
            hideSoftKeyboard(MainMenuView.this);

            if (containsChildView(R.id.main_view_container, crewGroupsView)) return;

            if (isNeedToUseAnimation()) {
                Queue<AnimationStep> hideAnimationSteps = layoutHelper.getHideSteps();
                Queue<AnimationStep> showAnimationSteps = layoutHelper.getShowSteps(
                        MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                        this::showAdditionalGroup, this::showAdditionalGroupFaded
                );

                trackingHelper.runAnimation(showAnimationSteps, hideAnimationSteps,
                        specialTransportStates.availableTransportAnimation());
            } else showInContainer(R.id.main_view_container, crewGroupsView);
        }

        /**
         * Animated only. The entrance comes through the reset queue and ends in the pre-order
         * style entrance screen; without animation nothing is placed.
         */
        private void showEntranceMenu() {
            setWhiteBackground();
            showDraggableContainer();
            hideSoftKeyboard(MainMenuView.this);

            if (containsChildView(R.id.main_view_container, entranceView)) return;

            if (isNeedToUseAnimation()) {
                refreshMainContainer();
                Queue<AnimationStep> hideAnimationSteps = layoutHelper.getResetSteps(true, null);
                Queue<AnimationStep> showAnimationSteps = layoutHelper.getShowSteps(
                        MenuDisplayingType.ADDING_ENTRANCE, null, this::showBottomGroup);
                trackingHelper.runAnimation(showAnimationSteps, hideAnimationSteps,
                        animationFactory.entranceAnimation());
            }
        }

        private void showCommentMenu() {
            setWhiteBackground();
            showDraggableContainer();

            if (containsChildView(R.id.main_view_container, commentView)) return;
            showInContainer(R.id.main_view_container, commentView);

            dragAnimator.moveTo(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        /**
         * The hide queue depends on the previous type, as in showPartner, and the show steps end
         * with the footer in compact mode.
         */
        private void showSpecialTransportOptions() {

            setWhiteBackground();
            showDraggableContainer();

            if (containsChildView(R.id.main_view_container, specialTransportView)) return;

            // The animated switch runs only once; later calls show the view directly.
            if (!crewDetailsVisible && isNeedToUseAnimation()) {
                crewDetailsVisible = true;
                Queue<AnimationStep> hideAnimationSteps;
                if (previousDisplayingType == MenuDisplayingType.NOTHING_SELECTED
                        || previousDisplayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                        || previousDisplayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                    refreshMainContainer();
                    hideAnimationSteps = layoutHelper.getResetSteps(true, null);
                }
                else hideAnimationSteps = layoutHelper.getHideSteps();

                Queue<AnimationStep> showAnimationSteps = layoutHelper.getShowSteps(
                        MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS, null, this::showBottomMenuShown);

                trackingHelper.runAnimation(showAnimationSteps, hideAnimationSteps,
                        specialTransportStates.transportOptionsAnimation());
            } else {
                showInContainer(R.id.main_view_container, specialTransportView);
                setNeedToUseAnimation(true);
            }
        }

        /**
         * The adding screen: the show steps clear the main container and hide the draggable
         * container and the additional group before it is placed.
         */
        private void showAddingSpecialTransport() {
            setWhiteBackground();
            showDraggableContainer();
            hideSoftKeyboard(MainMenuView.this);

            if (containsChildView(R.id.main_view_container, specialTransportAddingView)) return;

            if (isNeedToUseAnimation()) {
                Queue<AnimationStep> hideAnimationSteps = layoutHelper.getHideSteps();
                Queue<AnimationStep> showAnimationSteps = layoutHelper.getShowSteps(
                        MenuDisplayingType.ADDING_SPECIAL_TRANSPORT,
                        this::startBottomMenu, this::clearMainAndHideDraggable, this::hideAdditionalGroupFull
                );

                trackingHelper.runAnimation(showAnimationSteps,
                        hideAnimationSteps, specialTransportStates.addingTransportAnimation());
            } else showInContainer(R.id.main_view_container, specialTransportAddingView);
        }

        private void showBottomMenuShown() {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setCompactMode(true);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void startBottomMenu() {
            bottomView.showFooterSeparator();
        }

        private void clearMainAndHideDraggable() {
            clearContainer(R.id.main_view_container);
            hideDraggable();
        }

        private void hideAdditionalGroupFull() {
            bottomView.getAdditionalGroup().setEnabled(false);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void startBottomMenuAgain() {
            bottomView.showFooterSeparator();
        }
    }

    /**
     * Implemented by the host; every call in this view is guarded against a null listener.
     */
    public interface Callbacks {

        /**
         * Sent by setDisplayingType for every non-null type, before the new screen is applied.
         */
        void onSelectionChanged(MenuDisplayingType menuDisplayingType);

        void onCleared();

        void onEnterPressed();

        void onShowMainMenu();

        void onHideMainMenu();

        void onShowBottom();

        /**
         * Called from animateLayoutIn, with the animation end callback passed through.
         */
        void onLayoutChanged(View topView, View middleView, View bottomView,
                             View[] views, int fromIndex, int toIndex,
                             AnimatorTask.AnimationCallback animationCallback);

        void onCrewChanged(MenuView crewTypeView);

        void onReset();

        void onMenuReset();

        void onLayoutTransition(View topView, View middleView, View bottomView,
                                View[] views, int direction,
                                AnimatorTask.AnimationCallback animationCallback);

        void onRestore();

        void onSetDragging(boolean isDragging);

        void onUpdate();

        /**
         * Gate for onContentReady and onInvoiceRequested: false makes both do nothing.
         */
        boolean isReady();

        /**
         * Given true at the end of main screen transitions and false at the end of the bus
         * transition.
         */
        void setFlag(boolean hasPendingOrder);

        void onCheck();

        void onExpand();

        void onCollapse();

        void onFinish();

        void onTextChanged(SavedAddressType addressType, String text);

        void onHide();

        void onPrepare();

        /**
         * Receives getMenuHeight after the next layout, from dispatchMenuHeightWhenLaidOut.
         */
        void onSetIndex(int index);

        void onResume();

        void onStateUpdate(MapScreenType screenType);

        void onProgress(double progress);

        void onStart();

        void onStop();

        void onPause();

        void onShowDialog();

        void onDismissDialog();

        void onPreview();

        void onSubmit();

        void onToggle();

        void onRefresh();

        void onAttach(MenuView menuView);

        /**
         * Sent after most switches to the main, search and editing screens.
         */
        void onDetach();

        void onClick();

        void onReload();

        void onInputShown();

        void onAddressInputShown();

        void onArrivalSelectionStarted();

        void onCrewTypeApplied();

        void onCrewTypeChanged();

        void onCrewTypesShown();

        void onPartnerRequested();

        void onDragStarted();

        /**
         * Receives getMenuHeight at the start of every applyDisplayingType.
         */
        void onMenuHeightChanged(int height);

        void onAmountEntered(double amount);

        void setPreScreenShown(boolean shown);

        /**
         * Sent by the footer's order button through submitOrder; the host does the checks and the
         * sending.
         */
        void submitOrder();
    }

    /** The code input is done (its footer button or back): the payment options again. */
    @Override
    public void onCodeInputRequested() {
        onSelectionRequested(MenuFooterState.SELECTING_PAYMENT_OPTIONS);
    }
}
