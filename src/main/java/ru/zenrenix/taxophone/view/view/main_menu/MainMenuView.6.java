package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import analytics.Analytics;

import crew.Crew;

import app.crew.CrewTypeManager;

import app.dialogs.PhoneToDialErrorDialog;

import java.util.List;

import layout.LayoutHelper;

import menu2.AddressSelectionView;
import menu2.AttributesListView;
import menu2.CrewWebView;
import menu2.DriverMenuView;
import menu2.SpecialTransportTimeView;
import menu2.SpecialTransportView;
import menu2.WorkTypesListView;

import menustate.MenuDisplayingType;
import menu.MenuFooterState;

import app.order.OrderManager;

import app.payment.PaymentManager;

import preferences.AppPreferences;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import tracking.TrackingHelper;

import app.zones.CityZone;

/**
 * One view serves as the listener for every submenu. displayingType and previousDisplayingType
 * record which screen occupies main_view_container.
 */
public class MainMenuView extends BaseOverScrollView implements MainMenuAddressesView.AddressesViewListener, MenuView.MenuListener,
        CrewTypeSelectorView.CrewMenuListener, MainMenuContainer.Listener, MainMenuRequirementsView.RequirementsViewListener,
        DriverMenuView.Listener, SpecialTransportView.SpecialTransportListener, WorkTypesListView.WorkTypeListener, CrewGroupView.PageListener,
        MainMenuView2.MenuPagerListener, MenuSelectRequirementsListView.RequirementsListListener, MenuSelectPreOrderView.PreOrderListener, MainMenuTabsView.TabListener,
        MenuRequirementAdditionalView.Listener, MenuCommentView.Listener, MenuTrackListView.Listener, PhoneToDialErrorDialog.PhoneToDialErrorListener,
        PhoneToDialView.Listener, AttributesListView.AttributeListener, CrewTypeListView.Listener, CrewWebView.CloseListener,
        SpecialTransportTimeView.Listener, CrewListView.CrewListListener, MenuBonusView.BonusChangeListener,
        CodeInputView.Listener, MenuActionListener, MenuPreScreenView.Listener, MenuComboAddressesView.ComboListener,
        MenuEntranceView.EntranceListener, RequestAmountView.AmountListener {

    private AddressSelectionView addressSelectionView;
    private SpecialTransportTimeView specialTransportTimeView;
    private boolean driverMenuRequested;
    private CrewWebView crewGroupView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPagerView;
    private MainMenuView2 mainPager;
    private MainMenuTabsView crewTypesView;
    private MenuRequirementAdditionalView crewGroupsView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private CodeInputView codeInputView;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private MenuEntranceView entranceView;
    private View contentView;
    private RequestAmountView requestAmountView;
    private SwipeDetector swipeDetector;
    private MenuDragAnimator dragAnimator;
    private LayoutHelper crewTypeSettings;
    private TrackingHelper menuStateDispatcher;
    private Callbacks listener;
    private MenuDisplayingType displayingType;
    private MenuDisplayingType previousDisplayingType;
    private ViewGroup rootContainer;
    private ViewGroup contentContainer;
    private ViewGroup bottomContainer;
    private boolean draggingEnabled;
    private InterceptableFrameLayout mainContainer;
    private boolean crewDetailsVisible;
    private ViewGroup allMenuContainer;
    private ViewGroup bottomBlock;
    private SwipeDetector.Listener swipeListener;
    private MainMenuAddressesView addressView2;
    private boolean isPreScreenPending;
    private MenuView bottomView;
    private CrewListView crewListView;
    private CrewTypeSelectorView crewTypesView2;
    private CrewTypeListView superGroupView;
    private DriverMenuView driverMenuView;
    private SpecialTransportView specialTransportView;
    private boolean animationRequested;
    private WorkTypesListView workTypesListView;
    private AttributesListView attributesListView;
    private final s8.a_2 animationTracker = new s8.a_2();
    private boolean firstLaunchFlag = true;
    private boolean bottomSwipeEnabled = true;
    private boolean isBottomSeparatorHidden = false;
    private boolean isAdditionalHidden = false;

    /**
     * These build the AnimatorTask callbacks for the main screen and the pager screen. Each one
     * swaps the content of main_view_container and then attaches the drag animator to
     * mainContainer again.
     */
    private class PagerTransitions {

        private AnimatorTask.AnimationCallback getCrewMainTransition() {
            return () -> showCrewMainScreen();
        }

        private AnimatorTask.AnimationCallback getPagerTransition(MenuDisplayingType displayingType, int pageIndex) {
            return () -> showPagerScreen(pageIndex, displayingType);
        }

        private void showCrewMainScreen() {
            hideSoftKeyboard(MainMenuView.this);

            // A menu already dragged to BOTTOM_POSITION stays there; any other position is reset
            // to MAIN_POSITION before the animator is attached to mainContainer.
            if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
            }
            dragAnimator.attachView(mainContainer);

            showInContainer(R.id.main_view_container, addressView2);

            if (crewTypeSettings.isCrewTypeSettingsVisible()) {
                showInContainer(R.id.crew_types_view_container, crewTypesView2);
            }

            // Returning to the main screen shows the bottom separator and the additional block
            // again.
            isBottomSeparatorHidden = false;
            isAdditionalHidden = false;

            if (listener != null) {
                listener.setFlag(true);
            }

            // Bus crews keep any animation running on the bottom block and bottom view. Other
            // types have it cleared.
            if (!CrewTypeManager.getInstance().isBusCrew()) {
                AnimationUtils.clearAnimation(bottomBlock);
                AnimationUtils.clearAnimation(bottomView);
            }
        }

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
     * Callbacks for the single-view screens. Most of them pin the menu to TOP_POSITION after the
     * swap.
     */
    private class ScreenTransitions {

        private AnimatorTask.AnimationCallback getViewTransition(View view) {
            return () -> showView(view);
        }

        private AnimatorTask.AnimationCallback getDetailsTransition() {
            return this::showDetails;
        }

        private AnimatorTask.AnimationCallback getComboTransition() {
            return this::showCombo;
        }

        private AnimatorTask.AnimationCallback getCrewSelectTransition() {
            return this::showCrewSelect;
        }

        private AnimatorTask.AnimationCallback getCrewGroupTransition() {
            return this::showCrewGroup;
        }

        private AnimatorTask.AnimationCallback getCrewAmountTransition() {
            return this::showCrewAmount;
        }

        private AnimatorTask.AnimationCallback getTabTransition(MenuDisplayingType displayingType, int pageIndex) {
            return () -> showPagerTab(pageIndex, displayingType);
        }

        private AnimatorTask.AnimationCallback getDismissTransition() {
            return this::hideOverlay;
        }

        private AnimatorTask.AnimationCallback getInvoiceTransition() {
            return this::showInvoiceAmount;
        }

        private AnimatorTask.AnimationCallback getCrewTypeTransition() {
            return this::showCrewTypeDetail;
        }

        private void showView(View view) {
            showInContainer(R.id.main_view_container, view);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
        }

        private void showDetails() {
            showInContainer(R.id.main_view_container, crewGroupsView);
            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
        }

        private void showCombo() {
            showInContainer(R.id.main_view_container, comboAddressesView);
            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
        }

        private void showCrewSelect() {
            showInContainer(R.id.main_view_container, crewListView);
            Analytics.getInstance().logEvent("on_main_select_crew_screen_open", new Bundle());
            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
        }

        private void showCrewGroup() {
            hideSoftKeyboard(MainMenuView.this);
            BaseOverScrollView crewGroupDetailView = getCrewGroupDetailView();
            showInContainer(R.id.main_view_container, crewGroupDetailView);
            // The background follows the kind of detail view. Any other view leaves the current
            // background in place.
            if (crewGroupDetailView instanceof CrewTypeListView) {
                setDefaultBackground();
            } else if (crewGroupDetailView instanceof CrewGroupDetailInfoPagerView) {
                setTransparentBackground();
            }
            // Same rule as the main screen: the bottom position survives, and everything else
            // returns to MAIN_POSITION.
            if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
            }
            dragAnimator.attachView(mainContainer);
        }

        private void showCrewAmount() {
            hideSoftKeyboard(MainMenuView.this);

            // Same bottom-position rule as the other main-screen transitions.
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

        private void showPagerTab(int pageIndex, MenuDisplayingType displayingType) {
            showInContainer(R.id.main_view_container, mainPager);
            mainPager.setSelectedPage(pageIndex);

            // Unlike showPagerScreen, the pager tab empties the crew types container.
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

        private void hideOverlay() {
            // Dismissing clears only the listener flag. Container content and animator position
            // stay as they were.
            if (listener != null) {
                listener.setFlag(false);
            }
        }

        private void showInvoiceAmount() {
            showInContainer(R.id.main_view_container, requestAmountView);
            // The invoice screen changes the tabs and button state but leaves the drag animator
            // position untouched.
            setTabsAndButtonDisplayingType(MenuDisplayingType.INVOICE_AMOUNT);
            isBottomSeparatorHidden = false;
            isAdditionalHidden = false;
        }

        private void showCrewTypeDetail() {
            showInContainer(R.id.main_view_container, crewGroupView);
            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
            setMainContainerDraggingState(false);
        }

        private AnimatorTask.AnimationCallback getPreOrderScreenTransition() {
            return this::showPreOrderScreen;
        }

        private AnimatorTask.AnimationCallback getTrackListTransition() {
            return this::showTrackList;
        }

        private void showPreOrderScreen() {
            showInContainer(R.id.main_view_container, entranceView);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);

            setMainContainerDraggingState(false);

            // animationRequested is used once. It is reset after the entrance view is shown, so
            // the next display does not animate unless requested again.
            if (animationRequested) {
                entranceView.animateAppearance();
            }

            bottomView.onContentReady();

            animationRequested = false;
        }

        private void showTrackList() {
            showInContainer(R.id.main_view_container, trackListView);
            trackListView.onContentReady();
            setPagerVisibility(View.GONE);

            Analytics.getInstance().logTrackScreen();

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);

            // The track list locks dragging in both the container and the draggingEnabled flag.
            // onMenuStopped sets the flag back to true.
            setMainContainerDraggingState(false);

            draggingEnabled = false;
        }
    }

    @Override
    public void onPreOrderTabClick() {
        if (OrderManager.getInstance().isOrderMapEnabled() && mainPager != null) {

            // The pre-order tab acts as a toggle. A second click while pre-order is shown returns
            // to NOTHING_SELECTED and rebuilds the content.
            if (displayingType != MenuDisplayingType.SELECTING_PRE_ORDER_TIME) {
                mainPager.setSelectedPage(mainPager.getPagerAdapter().preOrderPage);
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
        // onMenuExpanded runs only after the expand animation has finished.
        dragAnimator.animateTo(BaseDragAnimator.State.EXPANDED).then(() -> onMenuExpanded());
    }

    @Override
    public void onDragHeightChanged(int height) {
        // Target and expanded heights are recomputed on every height change, whatever the
        // displaying type.
        dragAnimator.setTargetHeight(getTargetMainScreenHeight());
        dragAnimator.setExpandedHeight(getMenuExpandedHeight());
        if (listener != null) {
            // The height tag on mainContainer is stored only for the pre-screen. The posted update
            // runs after the current UI message, and only when a listener is set.
            if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                setViewHeightTag(height, mainContainer);
            }
            preScreenView.post(() -> applyPendingHeight(height));
        }
    }

    public void selectNothing() {
        onSelectionRequested(MenuFooterState.NOTHING_SELECTED);
    }

    @Override
    public void onMenuRestarted() {
        updateDisplayingTypeByCrewType();
        setNeedToUseAnimation(true);
        onContentReady();
        if (listener != null) {
            listener.onHideMainMenu();
        }
    }

    @Override
    public void onMenuStopped() {
        draggingEnabled = true;
        // Stopping clears the draft value and the track state before the stop event is logged.
        OrderManager.getInstance().getDraft().setValue(null);
        int count = OrderManager.getInstance().getDraft().getCount();
        // The count is read after the draft value is set to null, and the stop index points at the
        // last entry: with 3 stops it becomes 2, and with no stops it becomes -1.
        OrderManager.getInstance().setStopIndex(count - 1);
        resetTrackState();
        Analytics.getInstance().flush();
        Analytics.getInstance().logEvent("on_stop_add_from_track", new Bundle());
    }

    @Override
    public void onSelect() {
        // The pending flag is cleared first, so only the first onSelect after it was set builds
        // the pre-screen. Later calls only disable the bottom swipe.
        if (isPreScreenPending) {
            isPreScreenPending = false;

            dragAnimator.setPosition(BaseDragAnimator.Position.PRE_POSITION);

            AnimationUtils.clearAnimation(mainContainer);
            // The pre-screen view is added only when it is absent, so repeated selections never
            // insert it twice.
            if (!containsChildView(R.id.main_view_container, preScreenView)) {
                showInContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(VISIBLE);
            }
            // The fade of 150 ms runs only when the view is not fully opaque. An already visible
            // pre-screen does not flicker.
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
        // The bottom swipe is disabled on every call, whether or not the pre-screen was pending.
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

            // A null crew type, or a type outside these five kinds, keeps the address view's
            // current height and content.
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

        if (prefs.isDriverMode()) {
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
            // Bus and partner types show arrival addresses unless an address is being picked.
            // BUS_SELECTED blocks this only for types that are not super groups.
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

        // A selectable, unrestricted type outside driver mode moves the footer to BUS_SELECTED,
        // but only from NOTHING_SELECTED or SELECTING_CREW. onCollapse is skipped when the
        // previous type was already BUS_SELECTED, so the menu is not collapsed twice.
        if (crewType != null && crewType.isSelectable() && (displayingType == MenuDisplayingType.NOTHING_SELECTED
                || displayingType == MenuDisplayingType.SELECTING_CREW) && !crewType.isRestricted()
                && !prefs.isDriverMode()) {

            onSelectionRequested(MenuFooterState.BUS_SELECTED);
            if (listener != null && previousDisplayingType != MenuDisplayingType.BUS_SELECTED) {
                listener.onCollapse();
            }

        } else if (crewType != null && !crewType.isSelectable() && !crewType.isRestricted()
                && !crewType.isDelivery() && displayingType == MenuDisplayingType.BUS_SELECTED
                && !prefs.isDriverMode()) {

            // This reverses the branch above. A non-selectable, unrestricted, non-delivery type
            // leaves BUS_SELECTED and returns to NOTHING_SELECTED.
            onSelectionRequested(MenuFooterState.NOTHING_SELECTED);
        }

        // && binds tighter than ||, so this needs superGroupView and either a non-partner, non-bus
        // crew type or a restricted one. Both branches also require a non-null crewType.
        if (superGroupView != null && (crewType != null && !crewType.isPartner() && !crewType.isBus()
                || crewType != null && crewType.isRestricted())) {
            // From here on the matching crew type stands in for the current one
            crewType = crewManager.getMatchingCrewType(crewType);
            superGroupView.setSuperGroup(crewType);

            // crewType is checked for null again because it now holds the matching type rather
            // than the current one.
            if (orderManager.isOrderMapEnabled() && !prefs.isDriverMode()
                    && crewType != null && !crewManager.getRelatedCrewTypes(crewType).isEmpty()) {
                onSelectionRequested(MenuFooterState.SELECTING_CREW_TYPE);
            }
        }

        if (crewListView != null) {
            crewListView.setSelectable(false);
            crewListView.showLoading();
        }

        // This branch and the else branch see the matching type whenever the block above replaced
        // it.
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

            // This assumes bottomContainer already holds a child at index 0. INVISIBLE rather than
            // GONE keeps its space in the layout, so the menu height does not jump.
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

    @Override
    public void onPageSelected(int position) {
        if (position == mainPager.getPagerAdapter().paymentOptionsPage) {
            setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            sendPaymentOptionsOpenEvent();

            if (crewTypesView != null) {
                // Tab indices used here: 0 is requirements, 1 is payment options, 2 is pre-order
                // time.
                crewTypesView.setSelectedTab(1);
            }

            // On the payment page, dragging is allowed only while cash is not blocked.
            if (!PaymentManager.getInstance().isCashNotBlocked()) {
                setMainContainerDraggingState(false);
            } else {
                setMainContainerDraggingState(true);
            }
        } else if (position == mainPager.getPagerAdapter().requirementsPage) {
            setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
            setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
            sendRequirementsOpenEvent();

            if (crewTypesView != null) {
                crewTypesView.setSelectedTab(0);
            }

            // On the requirements page, dragging is switched on only when requirements exist. An
            // empty list leaves the previous dragging state unchanged.
            if (!RequirementsManager.getInstance().isEmpty()) {
                setMainContainerDraggingState(true);
            }
        } else if (position == mainPager.getPagerAdapter().preOrderPage) {
            // With the order map disabled, the pre-order page changes no state. The bottom view
            // below still refreshes.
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
        // Nothing happens unless both the crew and the listener are present. The order UUID is
        // generated before the crew is put into the draft.
        if (crew != null && listener != null) {
            OrderManager.getInstance().generateOrderUuid();
            OrderManager.getInstance().setAutoLocked(true);

            OrderManager.getInstance().getDraft().setCrew(crew);
            onSelectionRequested(MenuFooterState.NOTHING_SELECTED);

            listener.onHide();
        }
    }

    /**
     * Callbacks for the order, search, driver menu and time screens. All of them pin the menu to
     * TOP_POSITION.
     */
    private class MainContainerTransitions {

        private AnimatorTask.AnimationCallback getOrderTransition() {
            return this::showOrderScreen;
        }

        private AnimatorTask.AnimationCallback getAddressTransition() {
            return this::showCrewSearch;
        }

        private AnimatorTask.AnimationCallback getBottomTransition() {
            return this::showCrewMenu;
        }

        private AnimatorTask.AnimationCallback getCrewTypesTransition() {
            return this::showCrewTypes;
        }

        private void showOrderScreen() {
            showInContainer(R.id.main_view_container, addressSelectionView);
            setTransparentBackground();

            final List<CrewType> filteredCrewTypes = CrewTypeManager.getInstance().getFilteredCrewTypes(false);
            // The crew type pager is shown only when there is a choice. A null list or 1 type
            // hides it (GONE), and 2 or more show it.
            final int visibility = (filteredCrewTypes == null || filteredCrewTypes.size() <= 1) ? GONE : VISIBLE;

            setPagerVisibility(visibility);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
        }

        private void showCrewSearch() {
            showInContainer(R.id.main_view_container, specialTransportView);
            setWhiteBackground();
            setPagerVisibility(View.GONE);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
        }

        private void showCrewMenu() {
            showInContainer(R.id.main_view_container, driverMenuView);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);

            driverMenuRequested = false;
        }

        private void showCrewTypes() {
            showInContainer(R.id.main_view_container, specialTransportTimeView);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachView(mainContainer);
        }
    }
}
