package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import analytics.Analytics;

import app.crew.CrewTypeManager;

import app.dialogs.PhoneToDialErrorDialog;

import layout.LayoutHelper;

import menustate.MenuDisplayingType;
import menu.MenuFooterState;
import il.SavedAddressType;

import java.util.List;

import menu2.AttributesListView;
import menu2.CrewWebView;
import panels.MenuPanel;
import panels.SpecialTransportOptionsView;
import menu2.SpecialTransportTimeView;
import menu2.SpecialTransportView;
import menu2.WorkTypesListView;

import preferences.AppPreferences;

import logging.ErrorReporter;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import settings.AppSettings;

/**
 * The main menu panel. It is the single listener for its child views and turns their events into a
 * MenuDisplayingType. applyDisplayingType then hands the type to the state handler or to the
 * special transport transitions.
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
        MainMenuPagerView.MenuPagerListener,
        MenuSelectRequirementsListView.RequirementsListListener,
        MenuSelectPreOrderView.PreOrderListener,
        MainMenuTabsView.TabListener,
        MenuRequirementAdditionalView.Listener,
        MenuCommentView.Listener,
        MenuTrackListView.Listener,
        PhoneToDialErrorDialog.PhoneToDialErrorListener,
        PhoneToDialView.Listener,
        AttributesListView.AttributeListener,
        CrewTypeListView.Listener,
        CrewWebView.CloseListener,
        SpecialTransportTimeView.Listener,
        CrewListView.CrewListListener,
        MenuBonusView.BonusChangeListener,
        CodeInputView.Listener,
        MenuActionListener,
        MenuPreScreenView.Listener,
        MenuComboAddressesView.ComboListener,
        MenuEntranceView.EntranceListener,
        RequestAmountView.AmountListener {

    private MenuPanel menuPanel;
    private CrewWebView crewWebView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private MainMenuPagerView mainPager;
    private MainMenuTabsView tabsView;
    private MenuRequirementAdditionalView requirementAdditionalView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneView;
    private MenuTrackListView trackListView;
    private CodeInputView codeInputView;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private MenuComboAddressesView comboAddressesView;
    private MenuEntranceView entranceView;
    private View overlayView;
    private RequestAmountView amountView;
    private MenuDragAnimator dragAnimator;
    private LayoutHelper layoutHelper;
    private MenuStateHandler stateHandler;
    private SpecialTransportTransitions specialTransportTransitions;
    private Callbacks listener;
    private MenuDisplayingType displayingType;
    /**
     * Written only when switching to suggested addresses. onExpandAnimation reads it.
     */
    private MenuDisplayingType previousDisplayingType;
    private ViewGroup rootContainer;
    private InterceptableFrameLayout mainContainer;
    private boolean dragStarted;
    private ViewGroup bottomBlock;
    private ViewGroup bottomContainer;
    private SwipeDetector.SwipeDirection dragDirection;
    private MainMenuAddressesView addressView;
    private MenuView bottomView;
    private CrewListView crewListView;
    private CrewTypeSelectorView crewTypeSelectorView;
    private SpecialTransportOptionsView specialTransportOptionsView;
    private SpecialTransportView specialTransportView;
    private boolean animationRequested;
    private final s8.a_2 disposables = new s8.a_2();
    private final p9.a_2<Integer> heightSubject = p9.a_2.j0();
    /**
     * Starts true, so crew type clicks open selection until setCrewTypeSelectable(false) is
     * called.
     */
    private boolean crewTypeSelectable = true;
    private boolean additionalHidden = false;

    /**
     * This maps the displaying type to the footer state. Null leaves the footer unchanged. Types
     * with no mapping fall back to NOTHING_SELECTED, including the address selection states and
     * PRE_SCREEN. Some footer names differ from the type names, for example
     * SELECTING_SPECIAL_TRANSPORT_OPTIONS maps to SELECTING_SPECIAL_TRANSPORT_REQUEST.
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
            requirementAdditionalView.close();
        }
    }

    private void showBottomView() {
        // The measured height is stored as a tag the first time only. A non-null tag means later
        // calls keep the first measurement.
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
     * Only departure and arrival saved-address types change the state. Any other value, including
     * null, returns without changing anything.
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
        // Same rule as the bottom view: the height is measured and tagged only while no tag is
        // set.
        if (crewTypeSelectorView.getTag() == null) {
            setViewHeightTag(AnimationUtils.measureHeight(crewTypeSelectorView), crewTypeSelectorView);
        }
    }

    private void onCrewWebBackClick(View view) {
        if (crewWebView != null) {
            crewWebView.close();
        }
    }

    private void ensureRequirementsLoaded() {
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();

        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(crewType, false, false);
        List<Requirement> defaultRequirements = RequirementsManager.getInstance().getDefaultRequirements(crewType);

        // Defaults are written only when the crew type has no requirements yet. A non-empty
        // existing list is never overwritten. Null or empty defaults leave the state as it is.
        if ((requirements == null || requirements.isEmpty()) && defaultRequirements != null && !defaultRequirements.isEmpty()) {
            RequirementsManager.getInstance().setRequirements(crewType, defaultRequirements);
        }
    }

    private void updateCrewTypesVisibility() {
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            // In pre-screen the selector is placed in its container and the container is cleared
            // right away, so it never stays attached in this state. This happens only while the
            // selector has no height tag.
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
            crewListView.close();
        }
    }

    /**
     * Both the menu state and the footer are reset. setDisplayingType alone does not change the
     * footer.
     */
    private void resetDisplayingType() {
        MenuDisplayingType type = MenuDisplayingType.NOTHING_SELECTED;
        setDisplayingType(type);
        setTabsAndButtonDisplayingType(type);
    }

    private void applyDisplayingType() {
        if (displayingType == null) {
            return;
        }
        ErrorReporter.getInstance().log(MainMenuView.class, displayingType.name());
        if (listener != null) {
            // The listener hears about the menu height before the state-specific handler runs.
            listener.onMenuHeightChanged(getMenuHeight());
        }
        if (crewTypeSelectorView != null) {
            // Partial selection is switched off on every state change before dispatch. A state
            // that needs it has to enable it again in its own handler.
            crewTypeSelectorView.setPartialSelectable(false);
        }
        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                stateHandler.showSuggestedAddresses();
                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                stateHandler.showAddressSelection();
                break;
            case NOTHING_SELECTED:
                stateHandler.showNothingSelected();
                break;
            case SELECTING_REQUIREMENTS:
                // The requirements page index comes from the pager adapter, so the adapter must
                // exist before this state is applied.
                stateHandler.showPagerPage(MenuDisplayingType.SELECTING_REQUIREMENTS,
                        mainPager.getPagerAdapter().requirementsPosition);
                break;
            case SELECTING_CREW_TYPE:
                stateHandler.showCrewTypeSelection();
                break;
            case SELECTING_PAYMENT_OPTIONS:
                stateHandler.showPagerPage(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS, getPaymentPagerIndex());
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                specialTransportTransitions.showAddingComment();
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                specialTransportTransitions.showOptions();
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                specialTransportTransitions.showAvailableTransport();
                break;
            case ADDING_SPECIAL_TRANSPORT:
                specialTransportTransitions.showAddingTransport();
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                specialTransportTransitions.showWorkTypes();
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                specialTransportTransitions.showAttributes();
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                specialTransportTransitions.showWorkTime();
                break;
            case SELECTING_PRE_ORDER_TIME:
                stateHandler.showPagerPage(MenuDisplayingType.SELECTING_PRE_ORDER_TIME,
                        mainPager.getPagerAdapter().preOrderPosition);
                break;
            case ADDING_COMMENT:
                stateHandler.showInputView(MenuDisplayingType.ADDING_COMMENT, commentView);
                break;
            case ADDING_PHONE:
                stateHandler.showInputView(MenuDisplayingType.ADDING_PHONE, phoneView);
                break;
            case EDITING_ALL_ADDRESS:
                stateHandler.showAllAddressesEditing();
                break;
            case PARTNER:
                stateHandler.showPartner();
                break;
            case SELECTING_CREW:
                stateHandler.showCrewSelection();
                break;
            case CODE_INPUT:
                stateHandler.showFullScreenView(MenuDisplayingType.CODE_INPUT, codeInputView);
                break;
            case BONUS_SELECT:
                stateHandler.showFullScreenView(MenuDisplayingType.BONUS_SELECT, bonusView);
                break;
            case ADDING_ENTRANCE:
                // With special transport the entrance is entered in its own flow
                if (AppPreferences.getInstance().isSpecialTransportEnabled()) {
                    specialTransportTransitions.showEntrance();
                } else {
                    stateHandler.showEntrance();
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
            codeInputView.close();
        }
        // The footer is notified after the code input closes, even when the code input view is
        // null.
        if (bottomView != null) {
            bottomView.onCodeInputClosed();
        }
    }

    private void updateSuggestedDisplayingType() {
        // The current type is saved before the new one is chosen, because the PRE_SCREEN check
        // below reads the saved value. An active order takes precedence over the pre-screen case.
        previousDisplayingType = displayingType;
        MenuDisplayingType type = MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED;
        if (hasActiveOrder()) {
            type = MenuDisplayingType.EDITING_ALL_ADDRESS;
        } else if (previousDisplayingType == MenuDisplayingType.PRE_SCREEN) {
            type = MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED;
        }
        setDisplayingType(type);
    }

    private void updatePagerVisibility() {
        MenuDisplayingType type = displayingType;
        if (type != null) {
            int visibility;
            switch (type) {
                case SELECTING_CREW_TYPE:
                    // The Android visibility constants are used as plain ints: 0 VISIBLE, 4
                    // INVISIBLE, 8 GONE. Crew type selection in full mode with details or groups
                    // hidden keeps the pager's space but hides it. Otherwise crew type selection
                    // shows the pager, and every other state removes it from layout.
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
            bonusView.close();
        }
        if (bottomView != null) {
            // Same order as code input: the bonus view closes first, then the footer is told.
            bottomView.onBonusClosed();
        }
    }

    private void updateWorkMode() {
        MainMenuPagerView.WorkMode workMode;
        // Fast mode is checked first, so it wins when both modes are enabled. With neither
        // enabled, the pager keeps its current work mode.
        if (AppSettings.getInstance().isFastModeEnabled()) {
            workMode = MainMenuPagerView.WorkMode.FAST;
        } else {
            if (!AppSettings.getInstance().isFullModeEnabled()) {
                return;
            }
            workMode = MainMenuPagerView.WorkMode.FULL;
        }
        mainPager.setWorkMode(workMode);
    }

    @Override
    public void onAmountConfirmed() {
        // The entered amount is forwarded only when both the listener and the amount view exist.
        // Otherwise the confirmation is dropped.
        if (listener != null) {
            if (amountView != null) {
                listener.onAmountEntered(amountView.getValue());
            }
        }
    }

    @Override
    public void onCollapseRequested() {
        // showMapSearch runs only after the collapse animation has finished.
        dragAnimator.animateTo(BaseDragAnimator.State.COLLAPSE).thenRun(this::showMapSearch);
    }

    public void requestAnimation() {
        animationRequested = true;
    }

    public void postAddressAnimationEnabled(final boolean animationEnabled) {
        // The animation flag is applied only in the idle and address-selection states, or before
        // any state is set. It is posted so it runs after work already queued on the address view.
        if (addressView != null && (displayingType == null || displayingType == MenuDisplayingType.NOTHING_SELECTED
                || displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                || displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS)) {
            addressView.post(() -> setAddressAnimationEnabled(animationEnabled));
        }
    }

    public void refreshSpecialTransport() {
        specialTransportView.refresh();
    }

    @Override
    public void onDragStarted() {
        dragStarted = true;
        if (listener != null) {
            listener.onDragStarted();
        }
    }

    @Override
    public void onEditAllAddresses() {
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
            listener.onBottomViewAttached(bottomView);
        }
    }

    public void showAvailableSpecialTransport() {
        if (AppPreferences.getInstance().isSpecialTransportEnabled()) {
            // Nothing happens when special transport is disabled. Re-entering the current state is
            // skipped to avoid a redundant update.
            if (displayingType != MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                setDisplayingType(MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                updateView();
            }
        }
    }

    @Override
    public void onReturnRequested() {
        restorePreviousDisplayingType();
    }

    @Override
    public void onAdditionalVisibilityChanged(boolean isVisible) {
    }

    @Override
    public void onAddEntranceClick() {
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.ADDING_ENTRANCE);
        setTabsAndButtonDisplayingType(MenuDisplayingType.ADDING_ENTRANCE);
        updateView();

        if (listener != null) {
            listener.onInputShown();
        }
    }

    @Override
    public void onOrderOptionsChanged() {
        if (bottomView != null) {
            bottomView.updateView();
        }
        if (tabsView != null) {
            tabsView.updateView();
        }
        if (listener != null) {
            listener.onMenuUpdated();
        }
    }

    @Override
    public void onDepartureClick() {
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
    public void onCrewTypesLoaded() {
        updateDisplayingTypeByCrewType();
        updateView();
        if (listener != null) {
            listener.onCrewTypeApplied();
        }
    }

    public void setBottomButtonProgress(boolean inProgress) {
        bottomView.setProgress(inProgress);
    }

    public void setBottomViewDialogEnabled(boolean newDialog) {
        if (bottomView != null) {
            bottomView.setDialogEnabled(newDialog);
        }
    }

    @Override
    public void onPaymentClick() {
        selectFooterState(MenuFooterState.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onAddStopClick() {
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        updateView();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }
        if (listener != null) {
            listener.onAddressInputShown();
        }
        // The footer is set directly because passing SELECTING_ARRIVAL_FROM_SUGGESTED through
        // setTabsAndButtonDisplayingType would map it to NOTHING_SELECTED.
        bottomView.setDisplayingType(MenuFooterState.EDITING_ALL_ADDRESS);
        bottomView.updateView();
    }

    @Override
    public void onPreScreenSwitch() {
        if (listener != null) {
            listener.setPreScreenShown(false);
        }

        // The listener is told the pre-screen is gone before the animation starts, and the main
        // screen is shown only when it completes.
        dragAnimator.animateTo(BaseDragAnimator.State.MAIN_SCREEN).thenRun(this::showMainScreen);

        Analytics.getInstance().logEvent("on_pre_screen_switch", new Bundle());
    }

    @Override
    public void onEntranceToggle() {
        if (entranceView != null) {
            // Each call flips the entrance view between expanded and collapsed. A null view is
            // ignored.
            if (entranceView.isExpanded()) {
                entranceView.collapse();
            } else {
                entranceView.expand();
            }
        }
    }

    public void enableComboEditing() {
        if (comboAddressesView != null) {
            comboAddressesView.setEditing(true);
        }
    }

    @Override
    public void onExpandAnimation(View holder, View firstListView, View secondListView, View[] themedViews,
            int height, int alpha, AnimatorTask.AnimationCallback callback) {
        // Expand animations are not forwarded when the state before the last suggested-address
        // switch was BUS_SELECTED. Collapse animations are always forwarded.
        if (listener != null && previousDisplayingType != MenuDisplayingType.BUS_SELECTED) {
            listener.onExpandAnimation(holder, firstListView, secondListView, themedViews, height, alpha, callback);
        }
    }

    @Override
    public void setCrewTypeSelectable(boolean crewTypeSelectable) {
        this.crewTypeSelectable = crewTypeSelectable;
    }

    @Override
    public void onCrewTypeClick(CrewType type) {
        // Clicks are ignored while selection is disabled. It starts enabled, and only
        // setCrewTypeSelectable changes it.
        if (crewTypeSelectable) {
            // The detail pager must receive the type before the state switch so the crew type page
            // shows the clicked type.
            crewGroupDetailPager.setSelectedCrewType(type);
            setDisplayingType(MenuDisplayingType.SELECTING_CREW_TYPE);
            setNeedToUseAnimation(true);
            updateView();
            Analytics.getInstance().logCrewTypeOpened();
        }
    }

    public void refreshCrewList() {
        if (crewListView != null) {
            crewListView.refresh();
        }
    }

    @Override
    public void onAddCommentClick() {
        setDisplayingType(MenuDisplayingType.ADDING_COMMENT);
        updateView();
    }

    @Override
    public void onEntranceClick() {
        // Clicking the entrance while already in ADDING_ENTRANCE does nothing, so it cannot
        // restart the transition.
        if (displayingType != MenuDisplayingType.ADDING_ENTRANCE) {
            setDisplayingType(MenuDisplayingType.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            updateView();
        }
    }

    public void updateBottomView() {
        bottomView.update();
    }

    public void refreshPager() {
        if (mainPager != null) {
            mainPager.refresh();
        }
    }

    @Override
    public void onNothingSelected() {
        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        if (listener != null) {
            listener.onMenuReset();
        }
    }

    public void resetPager() {
        mainPager.reset();
    }

    @Override
    public void onCrewTypeUpdated() {
        if (listener != null) {
            listener.onCrewTypeChanged();
        }
        CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
        // The web view and address refresh are updated only for a selected type that has a web
        // page. The bottom view logic below runs for every type.
        if (crewWebView != null && type != null && type.hasWebPage()) {
            crewWebView.setCrewType(type);
            if (addressView != null) {
                addressView.refresh();
            }
        }
        // Shows or hides the bottom view and resizes the main container by its height
        if (type != null && !type.isOrderPanelHidden()) {
            // A bottom view with zero height counts as hidden. This branch runs only then, so
            // repeated updates with the same type do not shrink the main container twice. Example:
            // a container measured at 1200 px with a bottom view height of 180 is animated down to
            // 1020.
            if (bottomView.getHeight() == 0) {
                int height = layoutHelper.getBottomViewHeight();
                // 0 is View.VISIBLE. The separator is shown at full alpha before the expand
                // animations start.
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
            // 8 is View.GONE, so the hidden separator takes no space.
            bottomView.getBottomSeparator().setVisibility(8);
        }
    }

    @Override
    public void onCrewTypesTabClick() {
        if (listener != null) {
            listener.onCrewTypesShown();
        }
        if (crewTypeSelectorView != null) {
            crewTypeSelectorView.scrollToSelected();
        }
    }

    @Override
    public void onRequirementsChanged() {
        updateRequirements();
    }

    @Override
    public void onCollapseAnimation(View holder, View firstListView, View secondListView, View[] themedViews,
            int alpha, AnimatorTask.AnimationCallback callback) {
        if (listener != null) {
            listener.onCollapseAnimation(holder, firstListView, secondListView, themedViews, alpha, callback);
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
    public void onCrewTypeSelected() {
        updateDisplayingTypeByCrewType();
        setNeedToUseAnimation(true);
        updateView();
        if (listener != null) {
            listener.onCrewTypeApplied();
        }
    }
}
