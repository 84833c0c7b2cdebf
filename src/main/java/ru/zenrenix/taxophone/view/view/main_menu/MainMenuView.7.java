package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import app.crew.CrewTypeManager;

import app.dialogs.PhoneToDialErrorDialog;

import java.util.Queue;

import qk.AnimationStep;
import animation.TrackingHelper;
import clientinfo.ClientInfoProvider;
import config.AppConfig;
import layout.LayoutHelper;
import logging.ErrorReporter;
import mapping.ResponseUnwrapper;
import menu2.AttributesListView;
import menu2.CrewTypeSelectionView;
import menu2.CrewWebView;
import menu2.ItemPickerView;
import menu2.SpecialTransportTimeView;
import menu2.SpecialTransportView;
import menu2.WorkTypesListView;
import app.order.OrderManager;
import json.JsonPayload;
import application.ApplicationProvider;
import screen.MapScreenType;
import screen.MenuDisplayingType;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator2;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

/**
 * The view implements the listener interfaces of its child views, so each child reports back to
 * this one object.
 */
public class MainMenuView extends BaseOverScrollView implements MenuPreScreenView.PreScreenListener, MenuComboAddressesView.ComboListener, MenuEntranceView.EntranceListener, RequestAmountView.AmountListener, MainMenuAddressesView.AddressesViewListener, MenuView.MenuListener, CrewTypeSelectorView.CrewMenuListener, MainMenuContainer.MainMenuContainerListener, MainMenuRequirementsView.RequirementsViewListener, ItemPickerView.ItemPickerListener, SpecialTransportView.SpecialTransportListener, WorkTypesListView.WorkTypeListener, CrewGroupView.PageListener, MainMenuView2.MenuPagerListener, MenuSelectRequirementsListView.RequirementsListListener, MenuSelectPreOrderView.PreOrderListener, MainMenuTabsView.TabListener, MenuRequirementAdditionalView.Listener, MenuCommentView.Listener, MenuTrackListView.TrackListListener, PhoneToDialErrorDialog.PhoneToDialErrorListener, PhoneToDialView.PhoneToDialListener, AttributesListView.AttributeListener, CrewTypeListView.Listener, CrewWebView.CloseListener, SpecialTransportTimeView.Listener, CrewListView.CrewListListener, MenuBonusView.BonusChangeListener, CodeInputView.Listener, MenuActionListener {
    private CrewTypeSelectionView addressSelectionView;
    private boolean bottomMenuEnabled;
    private SpecialTransportTimeView specialTransportTimeView;
    private boolean draggingEnabled;
    private CrewWebView crewGroupView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private MainMenuView2 mainPager;
    private MainMenuTabsView crewTypesView;
    private TabLayout indicator;
    private MenuComboAddressesView comboAddressesView;
    private RequestAmountView requestAmountView;
    private BaseDragAnimator2 dragAnimator;
    private LayoutHelper crewTypeSettings;
    private TrackingHelper menuStateDispatcher;
    private ScreenTransitions animationFactory;
    private Callbacks listener;
    private MenuDisplayingType previousDisplayingType;
    private ViewGroup pagerContainer;
    private ViewGroup crewTypesContainer2;
    private boolean draggingEnabled2;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup bottomBlock;
    private ViewGroup bottomContainer2;
    private SwipeDetector.SwipeDirection dragDirection;
    private MainMenuAddressesView addressView2;
    private boolean mainContainerDragging;
    private MenuView bottomView;
    private boolean isPreScreenPending;
    private CrewListView bonusSearchPanel;
    private CrewTypeSelectorView crewTypesView2;
    private boolean isBottomSeparatorHidden;
    private CrewTypeListView superGroupView;
    private ItemPickerView specialTransportView;
    private SpecialTransportView crewGroupsView;
    private WorkTypesListView orderTypeView;
    private AttributesListView addressSelectView;
    private final s8.a_2 animationTracker = new s8.a_2();
    private final p9.a_2<Integer> heightSubject = p9.a_2.j0();
    private boolean firstLaunch = true;
    private boolean bottomSwipeEnabled = true;
    private boolean isAdditionalHidden = false;
    private boolean crewDetailsVisible = false;

    /**
     * Each subscribe method registers its subscription with the disposables passed to the
     * constructor, so they all share the lifetime of that one container.
     */
    private static class Subscriptions {

        final s8.a_2 disposables;

        public Subscriptions(s8.a_2 compositeDisposable) {
            this.disposables = compositeDisposable;
        }

        /**
         * Any of the views may be null and is then skipped; the pager's adapter is stopped before
         * the other views are told their content is ready.
         */
        private static void refreshViews(MainMenuView2 pager, MenuView menuView, CrewTypeSelectorView selectorView, MainMenuTabsView tabsView) throws Exception {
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

        /**
         * Reports the error without rethrowing, so a failed refresh ends in a report and not an
         * exception.
         */
        private static void logError(Throwable error) throws Exception {
            ErrorReporter.getInstance().report(error);
        }

        private void subscribeFirstStep(MainMenuView2 pager) {
            s8.b_2 disposable = ApplicationProvider.getInstance()
                    .firstStepAccepted()
                    .A(Subscriptions::isAccepted)
                    .S(r8.a_2.a())
                    .X(accepted -> onFirstStepAccepted(pager, accepted), Subscriptions::onFirstStepError);

            disposables.a(disposable);
        }

        private void subscribeSecondStep(MainMenuView2 pager) {
            s8.b_2 disposable = ApplicationProvider.getInstance()
                    .secondStepAccepted()
                    .A(Subscriptions::isSecondAccepted)
                    .S(r8.a_2.a())
                    .X(accepted -> onSecondStepAccepted(pager, accepted), Subscriptions::onSecondStepError);
            disposables.a(disposable);
        }

        private void subscribeThirdStep(MainMenuView2 pager) {
            s8.b_2 disposable = AppConfig.getInstance()
                    .configChanges()
                    .C(ResponseUnwrapper::unwrap)
                    .X(r8.a_2.a())
                    .m0(payload -> onThirdStepResult(pager, payload), Subscriptions::onThirdStepError);
            disposables.a(disposable);
        }

        private void subscribeRefresh(MainMenuView2 pager, MenuView menuView, CrewTypeSelectorView selectorView, MainMenuTabsView tabsView) {
            s8.b_2 disposable = ClientInfoProvider.getInstance()
                    .getRepository()
                    .refresh()
                    .u(r8.a_2.a())
                    .B(
                        () -> refreshViews(pager, menuView, selectorView, tabsView),
                        Subscriptions::logError
                    );

            disposables.a(disposable);
        }

        /**
         * Returns the emitted flag unchanged; a null Boolean would throw NullPointerException when
         * unboxed to boolean.
         */
        private static boolean isAccepted(Boolean accepted) throws Exception {
            return accepted;
        }

        /**
         * The flag value is not used; any value that reaches here stops the pager's adapter, the
         * same as the second and third steps.
         */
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
     */
    private class MenuStateHandler {

        private void hideMainPanelsForCrewSelection() {
            // The main container is emptied first in every case; the checks that follow only
            // decide what appears after that.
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

        private void showMainAndCrewViews() {
            // Whether the crew type selector is made visible and whether it is attached both
            // follow isCrewTypeSelectorShown; when that is false the container is cleared so no
            // selector is left in it.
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

        private void hideLeftAndMiddlePanels() {
            AnimationUtils.hide(bottomBlock);
            AnimationUtils.hide(bottomContainer2);

            if ((previousDisplayingType == MenuDisplayingType.BUS_SELECTED)
                    || (previousDisplayingType == MenuDisplayingType.NOTHING_SELECTED)) {
                showDraggableAnchor();
            }
        }

        private void hideCrewTypesAndShowAdditional() {
            crewTypesView2.setVisibility(GONE);
            // crewTypesView2 is hidden in every case; the additional group is only considered when
            // the settings allow it for input.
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

        private void showAdditionalGroupForInput() {
            if (!crewTypeSettings.isAdditionalGroupShownForInput()) {
                return;
            }
            if ((previousDisplayingType == MenuDisplayingType.ADDING_COMMENT)
                    || (previousDisplayingType == MenuDisplayingType.ADDING_PHONE)) {
                bottomView.getAdditionalGroup().setVisibility(VISIBLE);
            }
        }

        private void applyInvoiceOrInputState() {
            // With crew type tabs off, the tab view is left as it is, but the draggable container
            // is still shown.
            if (crewTypeSettings.isCrewTypeTabsShown()) {
                if ((previousDisplayingType == MenuDisplayingType.ADDING_COMMENT)
                        || (previousDisplayingType == MenuDisplayingType.ADDING_PHONE)) {
                    AnimationUtils.show(crewTypesView);
                    crewTypesView.setVisibility(VISIBLE);
                } else if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    // INVISIBLE keeps the tab view's layout space while it is not drawn, unlike
                    // GONE used elsewhere, so the container keeps its height.
                    crewTypesView.setVisibility(INVISIBLE);
                    AnimationUtils.show(crewTypesContainer2);
                } else {
                    crewTypesView.setVisibility(INVISIBLE);
                    showInContainer(R.id.crew_types_view_container, crewTypesView);
                }
            }
            showDraggableContainer();
            // Coming back from INVOICE_AMOUNT the tab view is attached only if it is not already
            // in the container.
            if (previousDisplayingType == MenuDisplayingType.INVOICE_AMOUNT) {
                AnimationUtils.show(bottomBlock);
                AnimationUtils.show(crewTypesView);
                if (!containsChildView(R.id.crew_types_view_container, crewTypesView)) {
                    showInContainer(R.id.crew_types_view_container, crewTypesView);
                }
            }
            // Runs after the show calls above, so bottomContainer2 ends up hidden after comment or
            // phone input.
            if ((previousDisplayingType == MenuDisplayingType.ADDING_COMMENT)
                    || (previousDisplayingType == MenuDisplayingType.ADDING_PHONE)) {
                AnimationUtils.hide(bottomContainer2);
            }
        }

        private void showCrewTypeListDelayed() {
            crewTypesView.setVisibility(VISIBLE);
            crewTypesView.onContentReady();
        }

        private void showCrewTypesSelection() {
            if (crewTypeSettings.isCrewTypeTabsShown()) {
                // post() queues the call on the UI thread, so visibility and onContentReady run
                // after the container changes below in this method have already been made.
                crewTypesView.post(this::showCrewTypeListDelayed);
                if ((previousDisplayingType == MenuDisplayingType.ADDING_COMMENT)
                        || (previousDisplayingType == MenuDisplayingType.ADDING_PHONE)) {
                    AnimationUtils.hide(crewTypesView);
                } else if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    bottomView.setBottomSeparatorVisible(false);
                    showInContainer(R.id.crew_types_view_container, crewTypesView);
                }
            } else {
                // With tabs off, the crew types container is emptied whatever the previous state
                // was.
                clearContainer(R.id.crew_types_view_container);
            }
        }

        /**
         * Only clears both containers; nothing is shown here.
         */
        private void showMainAndCrewContainers() {
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void showAdditionalIfAllowed() {
            // Without additional options on the order, neither the footer separator nor the
            // additional group is touched.
            if (OrderManager.getInstance().isOptionsMenuVisible()) {
                bottomView.showFooterSeparator();
                if (crewTypeSettings.isAdditionalGroupShownForInput()) {
                    bottomView.getAdditionalGroup().setVisibility(VISIBLE);
                }
            }
        }

        private void resetToMainScreen() {
            bottomView.setVisibility(VISIBLE);
            bottomView.setBottomSeparatorVisible(true);
            bottomView.getAdditionalGroup().setVisibility(GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        /**
         * Empties the crew types and bottom containers; it does not hide any view directly.
         */
        private void hideCrewTypesAndBottom() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        private void hideTopDivider() {
            crewTypesView2.getTopDivider().setVisibility(INVISIBLE);
        }

        private void showCrewSelection() {
            clearContainer(R.id.main_view_container);
            AnimationUtils.hide(mainContainer);
            if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                showDraggableContainer();
            }
            hideDraggable();

            // Each view is attached only if it is not already in its container, so repeated calls
            // do not attach it again.
            if (!containsChildView(R.id.crew_types_view_container, crewTypesView2)) {
                showInContainer(R.id.crew_types_view_container, crewTypesView2);
            }
            if (!containsChildView(R.id.bottom_view_container, bottomView)) {
                // The additional group is hidden only when the bottom view is freshly attached,
                // not when it was already in place.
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

        private void hideCrewAndBottomViews() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        // Does nothing; stands in where an action is required.
        private static void doNothing() {}

        private void hideCrewTypesWhenAllowed() {
            // Acts only when the order hides crew type selection; otherwise the container and tab
            // view stay as they are.
            if (OrderManager.getInstance().isCrewTypeSelectionHidden()) {
                clearContainer(R.id.crew_types_view_container);
                AnimationUtils.hide(crewTypesView);
            }
        }

        private void hideBottomIfNotHidden() {
            // The bottom container is kept whenever the settings ask for the bottom view to be
            // kept.
            if (!crewTypeSettings.isBottomViewKept()) {
                clearContainer(R.id.bottom_view_container);
            }
        }

        private void hideCrewTypes() {
            clearContainer(R.id.crew_types_view_container);
        }

        private void collapseBottomPanel() {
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

        private void fadeInBottomViews() {
            // Alpha is zeroed before attaching, so both views are attached fully transparent; this
            // method never raises it again.
            crewTypesView2.setAlpha(0f);
            if (crewTypeSettings.isCrewTypeSelectorShown() && !containsChildView(R.id.crew_types_view_container, crewTypesView2)) {
                showInContainer(R.id.crew_types_view_container, crewTypesView2);
            }

            bottomView.setAlpha(0f);
            if (!containsChildView(R.id.bottom_view_container, bottomView)) {
                showInContainer(R.id.bottom_view_container, bottomView);
            }

        }

        private void collapseOrMoveToMain() {
            // Does nothing while the drag animator is at BOTTOM_POSITION.
            if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                setWhiteBackground();
                showDraggableContainer();
                // MainMenuView.this is needed because a plain this inside this inner class would
                // be the handler, not the view.
                setMenuListener(MainMenuView.this);

                if (!containsChildView(R.id.main_view_container, comboAddressesView)) {
                    // The collapse animation, and showOrderMenu after it, only run when the combo
                    // addresses view is not yet in the main container; if it already is, nothing
                    // more happens here.
                    dragAnimator.animateTo(BaseDragAnimator.State.COLLAPSE)
                            .thenRun(this::showOrderMenu);
                }
            }
        }

        private void moveToMainPosition() {
            setWhiteBackground();
            showDraggableContainer();
            // The drag position is set before the container check, so it ends at MAIN_POSITION
            // even when the combo view is already shown and no animation runs.
            dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);

            if (!containsChildView(R.id.main_view_container, comboAddressesView)) {
                if (isNeedToUseAnimation()) {
                    // Hide steps for SELECTING_ARRIVAL_FROM_SUGGESTED run together with the main
                    // steps under the arrival transition.
                    Queue<AnimationStep> assistantAnim = crewTypeSettings.createHideSteps(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED, this::hideForArrivalSelection, this::showCrewTypesContainer);
                    Queue<AnimationStep> mainStep;
                    // Leaving NOTHING_SELECTED refreshes the main container and uses show steps;
                    // every other previous state uses the default steps.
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
                    // Without animation, the combo view is attached directly and no steps run.
                    showInContainer(R.id.main_view_container, comboAddressesView);
                }
            }
        }

        private void showCrewGroupDetail() {
            // Runs before the container check, so it happens even when the detail view is already
            // shown.
            prepareForCrewGroupDetail();
            OrderManager orderManager = OrderManager.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
            if (!containsChildView(R.id.main_view_container, getCrewGroupDetailView())) {
                if (isNeedToUseAnimation()) {
                    refreshMainContainer();
                    // Hide steps for SELECTING_CREW_TYPE are paired with show steps that end by
                    // showing the pager, under the crew type transition.
                    Queue<AnimationStep> mainAnim = crewTypeSettings.createHideSteps(MenuDisplayingType.SELECTING_CREW_TYPE, this::showBottomMenu, this::showMenuForDriver);
                    Queue<AnimationStep> assistantAnim = crewTypeSettings.createShowSteps(true, this::showPager);
                    menuStateDispatcher.runSteps(
                            mainAnim,
                            assistantAnim,
                            animationFactory.crewTypeTransition()
                    );
                } else {
                    showInContainer(R.id.main_view_container, getCrewGroupDetailView());

                    // The pager shows unless crew type selection is hidden, and isPagerAlwaysShown
                    // forces it visible either way.
                    if (!orderManager.isCrewTypeSelectionHidden() || crewTypeManager.isPagerAlwaysShown()) {
                        setPagerVisibility(View.VISIBLE);
                    } else {
                        setPagerVisibility(View.GONE);
                    }
                }
            } else {
                // When the detail view is already attached, only the always-shown pager case does
                // anything; otherwise the current pager visibility is kept.
                if (crewTypeManager.isPagerAlwaysShown()) {
                    setPagerVisibility(View.VISIBLE);
                    onScrollStateChanged(false, false);
                }
            }
        }
    }
}
