package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import java.util.Queue;

import analytics.Analytics;
import app.dialogs.PhoneToDialErrorDialog;
import layout.LayoutHelper;
import menu2.AttributesListView;
import menu2.CrewTypeSelectionView;
import menu2.CrewWebView;
import menu2.OrderMenuView;
import menu2.SpecialTransportTimeView;
import menu2.SpecialTransportView;
import menu2.WorkTypesListView;
import app.order.OrderManager;
import reactive.ValueSubject;
import requirements.RequirementsManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationRunner;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator2;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;
import preferences.AppPreferences;
import state.MapScreenType;
import state.MenuDisplayingType;
import qk.AnimationStep;
import transition.TrackingHelper;

public class MainMenuView extends BaseOverScrollView
        implements MainMenuAddressesView.AddressesViewListener,
        MenuView.MenuListener,
        CrewTypesView.CrewMenuListener,
        MainMenuContainer.ContainerListener,
        MainMenuRequirementsView.RequirementsViewListener,
        OrderMenuView.OrderMenuListener,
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
        PhoneToDialView.DialListener,
        AttributesListView.AttributeListener,
        CrewTypeListView.Listener, CrewWebView.CloseListener, SpecialTransportTimeView.Listener,
        CrewListView.CrewListListener, MenuBonusView.BonusChangeListener,
        CodeInputView.Listener, MenuActionListener,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.ComboListener,
        MenuEntranceView.EntranceListener,
        RequestAmountView.AmountListener {

    private MainMenuTabsView crewTypesView;
    private CrewTypesView crewTypesView2;
    private TabLayout indicator;
    private MainMenuAddressesView addressView2;
    private MainMenuView2 mainPager;
    private Callbacks listener;
    private MenuView bottomView;
    private MenuDisplayingType displayingType;
    private MenuDisplayingType previousDisplayingType;
    private boolean isDragConsumed;
    /**
     * -1 means no pointer is being tracked.
     */
    private int activePointer = -1;
    private float downX;
    private float downY;
    private final ValueSubject<Integer> heightSubject = ValueSubject.create();
    private boolean crewTypeSelectable = true;
    private CrewWebView crewGroupView;
    private MenuRequirementAdditionalView busView;
    private boolean mainContainerDragging;
    private LayoutHelper crewTypeSettings;
    private TrackingHelper menuStateDispatcher;
    private BaseDragAnimator2 dragAnimator;
    private ScreenTransitions animationFactory;
    private PagerTransitions animationHelper;
    private boolean firstLaunch = true;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private boolean isBottomSeparatorHidden = false;
    private boolean isAdditionalHidden = false;
    private SwipeDetector.SwipeDirection dragDirection;
    private WorkTypesListView orderTypeView;
    private boolean crewDetailsVisible;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup bottomContainer2;
    private MenuCommentView commentView;
    private CrewTypeSelectionView addressSelectionView;
    private PhoneToDialView phoneView;
    private AttributesListView addressSelectView;
    private MenuTrackListView trackListView;
    private SpecialTransportTimeView specialTransportTimeView;
    private CrewTypeListView superGroupView;
    private ViewGroup crewTypesContainer2;
    private MenuPreScreenView preScreenView;
    private boolean isBottomDragging;
    private MenuComboAddressesView comboAddressesView;
    private MenuEntranceView addressView;
    private RequestAmountView requestAmountView;
    private boolean draggingEnabled;
    private boolean defaultBackground = true;
    private boolean isPreScreenShown;
    private boolean animationRequested;
    private boolean animationsEnabled;

    // Switches the menu between its screens, animated when animations are on
    private class MenuStateHandler {

        private void restoreMainState() {
            setWhiteBackground();
            setDragTarget(MainMenuView.this);
            setMainContainerDraggingState(true);

            crewTypesView2.setNeedToFilterBuses(false);
            if (!containsChildView(R.id.main_view_container, addressView2)) {
                if (isNeedToUseAnimation()) {
                    if (AppPreferences.getInstance().isCompactMode()) {
                        // The height is updated and the view hidden before it is attached, so it
                        // enters the container invisible. Nothing in this method makes it visible
                        // again.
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
                        // The first argument is always the queue built by showSteps and the second
                        // the one built by hideSteps, whatever the local variables are called. The
                        // same order holds for every call to menuStateDispatcher.start below.
                        menuStateDispatcher.start(disableActiveElements,
                                openActiveStep,
                                animationFactory.toMainScreen());
                    } else if (!OrderManager.getInstance().isAutoChangeEnabled()) {
                        if (OrderManager.getInstance().isOrderMapEnabled()) {
                            if (displayingType == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
                                    || displayingType == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
                                    || displayingType == MenuDisplayingType.FRAME_PARTNER
                                    || displayingType == MenuDisplayingType.BECOME_DRIVER
                                    || (displayingType == MenuDisplayingType.PARTNER && !crewTypeSettings.isPartnerExpanded())) {
                                bottomView.setVisibility(View.GONE);
                                showInContainer(R.id.bottom_view_container, bottomView);
                            }

                            // The separator is prepared for a fade-in only when it is not already
                            // visible, so a visible separator keeps its current alpha.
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
                        }
                    } else {
                        AnimationUtils.resetTranslation(bottomView);
                        // The separator stays visible when returning from the entrance screen,
                        // even if there is an additional group.
                        if (displayingType != MenuDisplayingType.ADDING_ENTRANCE && crewTypeSettings.hasAdditionalGroup()) {
                            bottomView.setBottomSeparatorShown(false);
                        }

                        if (displayingType == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
                                || displayingType == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
                                || displayingType == MenuDisplayingType.BECOME_DRIVER) {
                            bottomView.setVisibility(View.GONE);
                            showInContainer(R.id.bottom_view_container, bottomView);
                        } else if (displayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                            bottomView.getAdditionalGroup().setVisibility(View.GONE);
                        }

                        // On the bus screen, the crew types view is left as it is.
                        if (displayingType != MenuDisplayingType.BUS_SELECTED) {
                            crewTypesView2.updateLayoutHeight();
                            crewTypesView2.setVisibility(View.GONE);
                            // The containment check keeps the crew types view from being added a
                            // second time.
                            if (crewTypeSettings.hasCrewTypes() && !containsChildView(R.id.crew_types_view_container, crewTypesView2)) {
                                showInContainer(R.id.crew_types_view_container, crewTypesView2);
                            }
                        }

                        // The state is set before the step queues below are built, so they are
                        // built with EDITING_ALL_ADDRESS already in place.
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

                    // Without a transition, everything is attached at once and the state is set
                    // directly at the end, since no step will set it.
                    crewTypesView2.updateLayoutHeight();
                    showInContainer(R.id.main_view_container, addressView2);
                    showInContainer(R.id.bottom_view_container, bottomView);

                    if (OrderManager.getInstance().isAutoChangeEnabled() && crewTypeSettings.hasAdditionalGroup()) {
                        bottomView.setBottomSeparatorShown(false);
                    }

                    // Heights are measured after the views are attached and the separator flags
                    // are set, so the stored tags reflect the final layout.
                    setViewHeightTag(AnimationUtils.measureHeight(bottomView), bottomView);
                    setViewHeightTag(AnimationUtils.measureHeight(crewTypesView2), crewTypesView2);

                    crewTypeSettings.setState(MenuDisplayingType.NOTHING_SELECTED);
                }

                // Runs only when the main view was not already attached.
                comboAddressesView.setReturnToTrack(false);
            } else {
                // The main view is already shown, so only the bottom view's separator and
                // additional group are adjusted.
                bottomView.setVisibility(View.VISIBLE);

                if (AppPreferences.getInstance().isCompactMode()) {
                    bottomView.getBottomSeparator().setAlpha(1.0f);
                    bottomView.getAdditionalGroup().setVisibility(View.GONE);
                    bottomView.getBottomSeparator().setVisibility(View.VISIBLE);

                    // getDimension returns pixels as a float, and the cast drops the fraction; for
                    // example, 12.6 becomes 12.
                    int cornerRadius = (int) MainMenuView.this.getContext().getResources()
                            .getDimension(R.dimen.screen_default_corner_radius);

                    AnimationUtils.setBottomMargin(bottomView.getBottomSeparator(), cornerRadius);

                    bottomView.updateLayout();
                } else if (OrderManager.getInstance().isAutoChangeEnabled() && crewTypeSettings.hasAdditionalGroup() && bottomView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                    bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                    bottomView.getBottomSeparator().setVisibility(View.GONE);

                    bottomView.updateLayout();
                }
            }

            // These checks run after both branches, whether or not the main view was already
            // attached, so the separator and additional group end in the same state either way.
            if (AppPreferences.getInstance().isCompactMode()) {
                if (bottomView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                    bottomView.setBottomSeparatorShown(true);
                }

                if (bottomView.getBottomSeparator().getAlpha() != 1.0f) {
                    bottomView.getBottomSeparator().setAlpha(1.0f);
                }

                // In compact mode, both hidden flags are cleared because the separator has just
                // been shown at full alpha.
                isBottomSeparatorHidden = false;
                isAdditionalHidden = false;
            } else if (crewTypeSettings.hasAdditionalGroup() && OrderManager.getInstance().isAutoChangeEnabled() && bottomView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                bottomView.getBottomSeparator().setVisibility(View.GONE);
            }

            // This runs last on every path, so with the order map enabled the separator ends up
            // visible even if the auto-change branch above has just set it to GONE.
            if (OrderManager.getInstance().isOrderMapEnabled() && bottomView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
            }
        }

        private void selectPage(MenuDisplayingType state, int pageValue) {
            setWhiteBackground();

            if (displayingType != MenuDisplayingType.SELECTING_CREW_TYPE) {
                showDraggableContainer();
            }

            // If the pager is already on screen, only the selected page changes and no transition
            // runs.
            if (!containsChildView(R.id.main_view_container, mainPager)) {
                if (isNeedToUseAnimation()) {
                    Queue<AnimationStep> hideActiveStep;

                    // Coming from the main screen, the main steps are hidden and the state is
                    // reset to NOTHING_SELECTED before the new page's steps are built. From any
                    // other screen, the current screen's own close steps are used.
                    if (displayingType == MenuDisplayingType.NOTHING_SELECTED) {
                        refreshMainContainer();
                        hideActiveStep = crewTypeSettings.hideSteps(true, null);
                        crewTypeSettings.setState(MenuDisplayingType.NOTHING_SELECTED);
                    } else {
                        hideActiveStep = crewTypeSettings.closeCurrentSteps();
                    }

                    // Auto-change takes precedence over the order map. With both off, the hide
                    // steps are built but no transition starts, and the pager is not attached.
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

                // This runs only when the pager was not already attached. Dragging is only ever
                // switched off here, never back on.
                if (!RequirementsManager.getInstance().isDraggable()) {
                    setMainContainerDraggingState(false);
                }
            } else {
                if (mainPager != null) {
                    mainPager.setSelectedPage(pageValue);
                }
            }
        }

        private void showPreScreen() {
            indicator.setVisibility(View.GONE);

            setDragTarget(MainMenuView.this);

            // The drag state is set to PRE_SCREEN before the view is attached and the animator
            // moves, so the move happens in the pre-screen state.
            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
            showInContainer(R.id.main_view_container, preScreenView);
            dragAnimator.moveTo(BaseDragAnimator.Position.PRE_POSITION);

            // The bottom view and crew types view are shown only after layout, not immediately.
            showBottomViewAfterLayout();
            showCrewTypesViewAfterLayout();
        }

        private void showEntranceSelection() {
            setWhiteBackground();
            showDraggableContainer();
            setDragTarget(MainMenuView.this);

            // Nothing happens here when the entrance view is already attached or animations are
            // off. This method never attaches the view without a transition.
            if (!containsChildView(R.id.main_view_container, addressView) && isNeedToUseAnimation()) {
                Queue<AnimationStep> hideActiveStep;
                Queue<AnimationStep> openActiveStep;
                // From the payment, requirements or pre-order screens, the current screen is
                // closed rather than the main screen hidden. No start callback is passed in that
                // case.
                if (isRequirementsState()) {
                    AnimationUtils.resetTranslation(bottomContainer2);

                    if (OrderManager.getInstance().isAutoChangeEnabled() && crewTypeSettings.hasAdditionalGroup()) {
                        bottomView.hideAdditionalGroup();
                    }

                    hideActiveStep = crewTypeSettings.closeCurrentSteps();
                    openActiveStep = crewTypeSettings.showSteps(MenuDisplayingType.ADDING_ENTRANCE,
                            null,
                            () -> onEntranceFromRequirementsShown());
                } else {
                    refreshMainContainer();

                    AnimationUtils.resetTranslation(bottomContainer2);

                    if (OrderManager.getInstance().isAutoChangeEnabled() && crewTypeSettings.hasAdditionalGroup()) {
                        bottomView.hideAdditionalGroup();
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
         * True only with auto-change on, a payment method present and one of the three listed
         * screens displayed.
         */
        private boolean isRequirementsState() {
            return OrderManager.getInstance().isAutoChangeEnabled() && OrderManager.getInstance().hasPaymentMethod()
                    && (displayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS
                    || displayingType == MenuDisplayingType.SELECTING_REQUIREMENTS
                    || displayingType == MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
        }

        private void showBecomeDriver() {
            setWhiteBackground();

            hideDraggable();

            crewGroupView.setWorkMode(CrewWebView.WorkMode.BECOME_DRIVER);
            // The crew type is cleared before the view is attached, so the become-driver page
            // never keeps a crew type from an earlier use.
            crewGroupView.setCrewType(null);
            if (!containsChildView(R.id.main_view_container, crewGroupView)) {
                if (isNeedToUseAnimation()) {
                    Queue<AnimationStep> hideActiveStep;

                    // From the main screen or the pre-screen, the main steps are hidden. From any
                    // other screen, that screen's own close steps are used.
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

        private void showEditAddress() {
            setWhiteBackground();
            showDraggableContainer();

            setDragTarget(MainMenuView.this);

            if (!containsChildView(R.id.main_view_container, trackListView)) {
                if (isNeedToUseAnimation()) {
                    AnimationUtils.resetTranslation(bottomContainer2);

                    // The start callbacks run in order: hide the additional group, then empty the
                    // crew types and main containers, then re-attach the bottom view if needed.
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

                    // This is whatever child is first in the main container and may be null when
                    // it is empty. The edit address view itself is not attached on this path.
                    View editAddressPage = mainContainer.getChildAt(0);

                    if (editAddressPage != null) {
                        editAddressPage.setAlpha(0.0f);
                    }

                    // Both views start transparent so that animateAppearance fades them in.
                    bottomView.setAlpha(0.0f);
                    dragAnimator.animateAppearance(bottomView, editAddressPage, () -> onEditAddressAppeared());

                    // Edit address is reported to analytics only on the path without a transition.
                    Analytics.getInstance().reportEditAddress();
                }
            }
        }

        private void showBusSelection() {
            // Unlike the other screens, this runs without checking whether bus selection is
            // already shown.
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
                // Without a transition, the main container is emptied and the crew types and
                // bottom views are laid out directly with normal margins.
                hideDraggableAnchor();

                clearContainer(R.id.main_view_container);

                int normalMargin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                AnimationUtils.setBottomMargin(bottomContainer2, normalMargin);
                AnimationUtils.setBottomMargin(bottomView, normalMargin);

                AnimationUtils.resetTranslation(mainContainer);

                showInContainer(R.id.crew_types_view_container, crewTypesView2);
                // The additional group is hidden only when the bottom view is newly attached.
                if (!containsChildView(R.id.bottom_view_container, bottomView)) {
                    bottomView.getAdditionalGroup().setVisibility(View.GONE);
                    showInContainer(R.id.bottom_view_container, bottomView);
                }

                // onEnterPressed is delivered before onStateUpdate. Each call is null-checked
                // separately.
                if (listener != null) {
                    listener.onEnterPressed();
                }
                if (listener != null) {
                    listener.onStateUpdate(MapScreenType.MAIN_SCREEN_CREWS);
                }
                setCrewTypesEnabled(true);
                // The state is set only after the views are attached and crew types are enabled.
                crewTypeSettings.setState(MenuDisplayingType.BUS_SELECTED);

                // INVISIBLE keeps the divider's space in the layout, whereas GONE would not.
                crewTypesView2.getTopDivider().setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Used as a start callback. It hides the additional group only when auto-change is on.
         */
        private void updateBottomMenu() {
            OrderManager orderManager = OrderManager.getInstance();

            if (orderManager.isAutoChangeEnabled()) {
                bottomView.hideAdditionalGroup();
            }
        }

        private void showPartnerCrew() {
            setWhiteBackground();

            hideDraggable();

            crewGroupView.setWorkMode(CrewWebView.WorkMode.PARTNER_CREW_TYPE);
            if (!containsChildView(R.id.main_view_container, crewGroupView)) {
                if (isNeedToUseAnimation()) {
                    Queue<AnimationStep> hideActiveStep;

                    // From the main screen or the address selection screens, the main steps are
                    // hidden. From other screens, their own close steps are used.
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

        /**
         * Used as a start callback on the edit address transition. The bottom view stays, but the
         * crew types and main containers are emptied.
         */
        private void restoreBottomAndMain() {
            bottomView.setVisibility(View.VISIBLE);

            bottomView.setBottomSeparatorShown(true);

            bottomView.getAdditionalGroup().setVisibility(View.GONE);

            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.main_view_container);
        }

        private void showInvoiceAmount() {
            setWhiteBackground();
            showDraggableContainer();

            // The main screen's steps are always hidden here, whatever screen is current, and
            // there is no path without a transition.
            Queue<AnimationStep> hideActiveStep = crewTypeSettings.hideSteps(true, null);

            Queue<AnimationStep> openActiveStep = crewTypeSettings.showSteps(MenuDisplayingType.INVOICE_AMOUNT,
                    () -> onInvoiceAmountShowStarted(),
                    () -> onInvoiceAmountShowFinished());
            menuStateDispatcher.start(openActiveStep,
                    hideActiveStep,
                    animationFactory.toInvoiceAmount());
        }

        /**
         * This can be called repeatedly, because the bottom view is added only when it is not
         * already attached.
         */
        private void showBottomView() {
            if (!containsChildView(R.id.bottom_view_container, bottomView)) {
                showInContainer(R.id.bottom_view_container, bottomView);
            }
        }
    }
}
