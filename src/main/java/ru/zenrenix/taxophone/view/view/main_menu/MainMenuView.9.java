package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import app.dialogs.PhoneToDialErrorDialog;

import app.crew.CrewTypeManager;

import il.MapScreenType;
import il.MenuDisplayingType;
import il.SavedAddressType;
import java.util.Queue;

import menu2.AttributesListView;
import menu2.BusSelectionView;
import menu2.CrewWebView;
import menu2.SpecialTransportAddingView;
import menu2.SpecialTransportTimeView;
import menu2.SpecialTransportView;
import menu2.WorkTypesListView;

import qk.AnimationStep;
import qk.TrackingHelper;

import rk.LayoutHelper;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator2;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import app.order.OrderManager;

/**
 * Hosts the main order menu and switches its containers (main, crew types, bottom) between states.
 * Most listener interfaces land here so child views can request transitions without knowing each
 * other.
 */
public class MainMenuView extends BaseOverScrollView implements MainMenuAddressesView.AddressesViewListener,
        MenuView.MenuListener, CrewTypeSelectorView.CrewMenuListener, MainMenuContainer.ContainerListener,
        MainMenuRequirementsView.RequirementsViewListener, BusSelectionView.BusSelectionListener,
        SpecialTransportView.SpecialTransportListener, WorkTypesListView.WorkTypeListener, CrewGroupView.PageListener,
        MainMenuView2.MenuPagerListener, MenuSelectRequirementsListView.RequirementsListListener,
        MenuSelectPreOrderView.PreOrderListener, MainMenuTabsView.TabListener,
        MenuRequirementAdditionalView.Listener, MenuCommentView.Listener, MenuTrackListView.TrackListListener,
        PhoneToDialErrorDialog.PhoneToDialErrorListener, PhoneToDialView.PhoneListener,
        AttributesListView.AttributeListener, CrewTypeListView.Listener, CrewWebView.CloseListener,
        SpecialTransportTimeView.Listener, CrewListView.CrewListListener, MenuBonusView.BonusChangeListener,
        CodeInputView.Listener, MenuActionListener, MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.ComboListener, MenuEntranceView.EntranceListener, RequestAmountView.AmountListener {

    private SpecialTransportAddingView specialTransportAddingView;
    private SpecialTransportTimeView specialTransportTimeView;
    /**
     * Set true by the first animated showSpecialTransportOptions call. No shown code clears it, so
     * that animated path is not taken again.
     */
    private boolean crewDetailsVisible;
    private CrewWebView crewGroupView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private MainMenuView2 mainPager;
    private MainMenuTabsView tabsView;
    private MenuRequirementAdditionalView busView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneView;
    private MenuTrackListView trackListView;
    private CodeInputView codeInputView;
    private MenuBonusView bonusView;
    private MenuComboAddressesView comboAddressesView;
    private MenuEntranceView entranceView;
    private RequestAmountView requestAmountView;
    private BaseDragAnimator2 dragAnimator;
    private LayoutHelper layoutHelper;
    private TrackingHelper trackingHelper;
    private ScreenTransitions animationFactory;
    /**
     * May be null; showOrderMenu checks before calling it.
     */
    private Callbacks listener;
    private MainContainerTransitions specialTransportStates;
    /**
     * Read by the show methods to choose between reset steps and hide steps, so it must hold the
     * state being left when they run.
     */
    private MenuDisplayingType previousDisplayingType;
    private ViewGroup bottomContainer;
    private ViewGroup crewTypesContainer;
    private ViewGroup bottomBlock;
    private boolean draggingEnabled;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup allMenuContainer;
    private ViewGroup bottomContainer2;
    private SwipeDetector.SwipeDirection dragDirection;
    private MainMenuAddressesView addressView;
    private boolean isDragConsumed;
    private MenuView bottomView;
    private boolean animationsEnabled;
    private CrewListView crewListView;
    private CrewTypeSelectorView crewTypesView;
    private boolean isBottomSeparatorHidden;
    private BusSelectionView specialTransportView;
    private boolean animationRequested;
    private float downX;
    private float downY;
    private boolean isPreScreenShown;
    private SpecialTransportView crewGroupsView;
    private boolean isPreScreenPending;
    private WorkTypesListView orderTypeView;
    private AttributesListView addressSelectView;
    private boolean defaultBackground;
    private final s8.a_2 animationTracker = new s8.a_2();
    private final p9.a_2<Integer> heightSubject = p9.a_2.j0();
    /**
     * -1 means no pointer is being tracked.
     */
    private int activePointer = -1;
    /**
     * -1 means no touch index has been recorded yet.
     */
    private int lastTouchIndex = -1;
    private boolean bottomSwipeEnabled = true;
    private boolean firstLaunch = true;
    private boolean crewTypeSelectable = true;
    private boolean addressShowed = false;
    private boolean isAdditionalHidden = false;
    private boolean mainContainerDraggable = true;

    /**
     * Each show method follows one pattern: prepare background and drag state, return early if the
     * target view is already in its container, then either run an animated transition or place the
     * view directly.
     */
    private class MenuStateHandler {

        private void showPartnerCrew() {
            setWhiteBackground();
            hideDraggable();

            // Set before the early return so the mode is updated even when the view is already on
            // screen.
            crewGroupView.setWorkMode(CrewWebView.WorkMode.PARTNER_CREW_TYPE);

            if (containsChildView(R.id.main_view_container, crewGroupView)) return;

            if (isNeedToUseAnimation()) {
                Queue<AnimationStep> hideAnimationSteps;
                // From the idle or address-picking states the main container is refreshed and
                // fully reset. From any other state only the current content is hidden.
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

        private void showTrackList() {
            // Dragging is switched off in two places, the container state and the draggingEnabled
            // flag; both are needed to keep the track list fixed.
            setMainContainerDraggingState(false);
            showInContainer(R.id.main_view_container, trackListView);
            showInContainer(R.id.bottom_view_container, bottomView);
            draggingEnabled = false;
        }

        private void showCrewSelection(MenuDisplayingType type, View menuTypeView) {
            setWhiteBackground();
            showDraggableContainer();
            // The guard checks bonusView while the view placed below is menuTypeView, so repeat
            // calls return only when bonusView is showing.
            if (containsChildView(R.id.main_view_container, bonusView)) return;

            if (isNeedToUseAnimation()) {
                Queue<AnimationStep> showAnimationStep, hideAnimationStep;
                // Full mode cancels any running bottom-panel animation first so the new steps
                // start from a settled layout.
                if (OrderManager.getInstance().isFullMenuMode()) {
                    AnimationUtils.cancelAnimations(bottomContainer2);
                    showAnimationStep = layoutHelper.getShowSteps(
                            type,
                            this::hideCrewTypeList, this::expandBottomPanel
                    );
                    hideAnimationStep = layoutHelper.getHideSteps();
                } else if (OrderManager.getInstance().isCompactMenuMode()) {
                    // In compact mode without an additional group, and in any mode other than full
                    // or compact, the method returns without showing anything.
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

        /**
         * No animation path: the combo view is placed directly and the drag panel is moved to the
         * bottom position.
         */
        private void showOrderMenu() {
            showInContainer(R.id.main_view_container, comboAddressesView);
            comboAddressesView.setFocusable(false);
            dragAnimator.moveTo(BaseDragAnimator.Position.BOTTOM_POSITION);
            updateAddressSelectionType();
            // The dialog callbacks fire back to back, so the host sees a show followed at once by
            // a dismiss.
            if (listener != null) {
                listener.onShowDialog();
                listener.onDismissDialog();
            }
        }

        private void showCrewTypes(MenuDisplayingType type, View view) {
            setWhiteBackground();
            showDraggableContainer();
            // Set before the early return so an already visible busView still receives the new
            // additional view.
            busView.setAdditionalView(view);
            if (containsChildView(R.id.main_view_container, busView)) return;

            if (isNeedToUseAnimation()) {
                Queue<AnimationStep> showAnimationStep, hideAnimationStep;
                // Same mode split as showCrewSelection: full mode animates, and compact mode
                // animates only when the additional group exists.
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

        private void hideCrewTypesAndBottom() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        private void showBusSelection() {
            setWhiteBackground();
            showDraggableContainer();
            // Set before the early return so the bus filter applies even if the crew list is
            // already shown.
            crewTypesView.setNeedToFilterBuses(true);
            if (containsChildView(R.id.main_view_container, crewListView)) return;

            // Unlike the other show methods, this one always runs the animated transition and does
            // not check isNeedToUseAnimation.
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

        private void showBottomMenu() {
            if (OrderManager.getInstance().isFullMenuMode()) bottomView.showFooterSeparator();
            // Added once and left hidden (alpha 0, GONE), so a later step can fade it in without
            // adding it again.
            if (!containsChildView(R.id.bottom_view_container, bottomView)) {
                showInContainer(R.id.bottom_view_container, bottomView);
                bottomView.setAlpha(0f);
                bottomView.setVisibility(View.GONE);
            }
        }

        private void showMenuForDriver() {
            clearContainer(R.id.crew_types_view_container);
            AnimationUtils.cancelAnimations(allMenuContainer);
            AnimationUtils.cancelAnimations(bottomContainer2);

            // Forces the bottom view into a fixed driver layout: visible, without the additional
            // group, with the separator shown.
            bottomView.setVisibility(View.VISIBLE);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
            onScrollStateChanged(false, false);

            // The pager refresh runs only for bus crews and only after the pager has been created.
            if (CrewTypeManager.getInstance().isBusCrew() && crewGroupDetailPager != null) {
                crewGroupDetailPager.refreshOrderState();
                crewGroupDetailPager.onContentReady();
            }
        }

        private void showPager() {
            // The pager is shown only when the layout helper does not report it as hidden. Hiding
            // is left to other code.
            if (!layoutHelper.isPagerHidden()) setPagerVisibility(View.VISIBLE);
        }

        private void clearMenuContainers() {
            mainContainer.removeAllViews();
            AnimationUtils.cancelAnimations(allMenuContainer);
            AnimationUtils.cancelAnimations(bottomContainer2);
            showDraggableContainer();
        }

        private void showMainMenu() {
            crewTypesView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);

            showInContainer(R.id.main_view_container, addressView);

            // Crew types are added only when available. The bottom view is added only if missing,
            // so repeat calls do not duplicate it.
            if (layoutHelper.isCrewTypesAvailable()) showInContainer(R.id.crew_types_view_container, crewTypesView);
            if (!containsChildView(R.id.bottom_view_container, bottomView))
                showInContainer(R.id.bottom_view_container, bottomView);
            onScrollStateChanged(true, true);
        }

        private void hideContainerTop() {
            crewTypesContainer.setVisibility(View.GONE);
        }

        private void resetMenuState() {
            mainContainer.removeAllViews();
            AnimationUtils.cancelAnimations(allMenuContainer);
            AnimationUtils.cancelAnimations(bottomContainer2);
            // The draggable container is restored only when leaving crew-type selection or the
            // become-driver state, since only those paths hide it here.
            if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE
                    || previousDisplayingType == MenuDisplayingType.BECOME_DRIVER)
                showDraggableContainer();
            if (layoutHelper.isAdditionalGroupAvailable()) bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }

        private void showMenuTopDivider() {

            crewTypesView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);

            showInContainer(R.id.main_view_container, addressView);

            // Restores full opacity in case an interrupted fade left the additional group partly
            // transparent.
            if (layoutHelper.isAdditionalGroupAvailable() && bottomView.getAdditionalGroup().getAlpha() < 1f)
                bottomView.getAdditionalGroup().setAlpha(1f);

            // The check on the container keeps the crew types view from being added twice.
            if (layoutHelper.isCrewTypesAvailable() && !containsChildView(R.id.crew_types_view_container, crewTypesView))
                showInContainer(R.id.crew_types_view_container, crewTypesView);
            // The drag anchor is shown only when coming from the bus-selected or nothing-selected
            // states.
            if (previousDisplayingType == MenuDisplayingType.BUS_SELECTED
                    || previousDisplayingType == MenuDisplayingType.NOTHING_SELECTED) {
                showDraggableAnchor();
            }
            crewTypesView.getTopDivider().setVisibility(View.VISIBLE);
        }

        private void hideTopContainer() {
            crewTypesContainer.setVisibility(View.GONE);
        }

        private void hideMiddleContainer() {
            crewTypesContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Transitions for the special transport and entrance flows. The small no-argument methods are
     * passed as step callbacks to layoutHelper.getShowSteps.
     */
    private class SpecialTransportTransitions {

        private void showMainContainerEmpty() {
            clearContainer(R.id.main_view_container);
        }

        private void hideAdditionalGroup() {
            bottomView.setAdditionalGroupEnabled(false);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void showAdditionalGroup() {
            // The fade is started before the visibility is set, and the visibility is set
            // explicitly afterwards so the group ends up VISIBLE whatever state the fade sees.
            AnimationUtils.fadeIn(bottomView.getAdditionalGroup());
            AnimationUtils.cancelAnimations(bottomContainer2);
            bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }

        private void showAdditionalGroupFaded() {
            clearContainer(R.id.main_view_container);
            bottomView.setAdditionalGroupEnabled(true);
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

        private void showAddressesMenu() {
            setWhiteBackground();
            showDraggableContainer();

            if (containsChildView(R.id.main_view_container, addressSelectView)) return;
            showInContainer(R.id.main_view_container, addressSelectView);

            // The drag panel is moved to the top before it is attached to the main container.
            dragAnimator.moveTo(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        private void showSpecialTransportWorkTime() {
            setWhiteBackground();
            showDraggableContainer();

            if (containsChildView(R.id.main_view_container, specialTransportTimeView)) return;

            // With animations off, nothing is placed in the main container here; only the
            // background and drag container are prepared.
            if (isNeedToUseAnimation()) {
                setWhiteBackground();
                showDraggableContainer();
                // The keyboard is hidden before the transition so it does not cover the work time
                // view.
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

        private void showEntranceMenu() {
            setWhiteBackground();
            showDraggableContainer();
            hideSoftKeyboard(MainMenuView.this);

            if (containsChildView(R.id.main_view_container, entranceView)) return;

            // As in showSpecialTransportWorkTime, there is no direct-placement branch when
            // animations are off.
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
                // Re-enables animation after a direct placement so the next transition is animated
                // again.
                showInContainer(R.id.main_view_container, specialTransportView);
                setNeedToUseAnimation(true);
            }
        }

        private void showAddingSpecialTransport() {
            setWhiteBackground();
            showDraggableContainer();
            hideSoftKeyboard(MainMenuView.this);

            if (containsChildView(R.id.main_view_container, specialTransportAddingView)) return;

            if (isNeedToUseAnimation()) {
                Queue<AnimationStep> hideAnimationSteps = layoutHelper.getHideSteps();
                // The three callbacks passed here are startBottomMenu, clearMainAndHideDraggable
                // and hideAdditionalGroupFull.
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
            bottomView.setAdditionalGroupEnabled(false);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void startBottomMenuAgain() {
            bottomView.showFooterSeparator();
        }
    }

    /**
     * Implemented by the host of this view to receive menu state changes and layout transitions.
     * Calls are made only through the nullable listener field.
     */
    public interface Callbacks {

        void onSelectionChanged(MenuDisplayingType menuDisplayingType);

        void onCleared();

        void onEnterPressed();

        void onShowMainMenu();

        void onHideMainMenu();

        void onShowBottom();

        /**
         * fromIndex and toIndex select positions in views for the transition. animationCallback is
         * handed over to the receiver.
         */
        void onLayoutChanged(View topView, View middleView, View bottomView,
                             View[] views, int fromIndex, int toIndex,
                             AnimatorTask.AnimationCallback animationCallback);

        void onCrewChanged(MenuView crewTypeView);

        void onReset();

        /**
         * Like onLayoutChanged, but the move is given as a direction instead of a from and to
         * index pair.
         */
        void onLayoutTransition(View topView, View middleView, View bottomView,
                                View[] views, int direction,
                                AnimatorTask.AnimationCallback animationCallback);

        void onRestore();

        void onSetDragging(boolean isDragging);

        void onUpdate();

        boolean isReady();

        void setFlag(boolean hasPendingOrder);

        void onCheck();

        void onExpand();

        void onCollapse();

        void onFinish();

        void onTextChanged(SavedAddressType addressType, String text);

        void onHide();

        void onPrepare();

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

        void onDetach();

        void onClick();

        void onReload();
    }
}
