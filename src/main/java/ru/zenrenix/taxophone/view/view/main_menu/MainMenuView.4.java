package ru.zenrenix.taxophone.view.view.main_menu;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.address3.AddressBeforeCreating;
import app.address3.AddressStatus;
import app.crew.CrewTypeManager;
import app.dialogs.PhoneToDialErrorDialog;
import app.order.OrderManager;
import app.order2.Order2;

import preferences.AppPreferences;

import menu.MenuDisplayingType;
import menu.MenuFooterState;
import il.SavedAddressType;

import menu2.AttributesListView;
import menu2.CrewTypeSelectionView;
import menu2.CrewWebView;
import menu2.SpecialTransportOptionsView;
import menu2.SpecialTransportTimeView;
import menu2.SpecialTransportView;
import menu2.WorkTypesListView;

import analytics.Analytics;

import vtm.VtmGroupProvider;

import settings.LayoutHelper;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator2;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

/**
 * Root of the main menu. It hosts the nested panels, receives their callbacks, and drives one
 * state machine through displayingType. Most callbacks set a displaying type and then call
 * onContentReady, so the layout follows the new state.
 */
public class MainMenuView extends BaseOverScrollView
        implements MainMenuAddressesView.AddressesViewListener,
        MenuView.MenuListener,
        CrewTypeSelectorView.CrewMenuListener,
        MainMenuContainer.ContainerListener,
        MainMenuRequirementsView.RequirementsViewListener,
        SpecialTransportOptionsView.SpecialTransportOptionsListener,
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

    private final s8.a_2 animationTracker = new s8.a_2();

    private LayoutHelper crewTypeSettings;
    private MainMenuAddressesView addressView2;
    private MainMenuView2 mainPager;
    private MainMenuTabsView crewTypesView;
    private MenuView bottomView;
    private ViewGroup bottomBlock;
    private CrewTypeSelectorView crewTypesView2;
    private ViewGroup bottomContainer;
    private ViewGroup bottomContainer2;
    private ViewGroup overlayContainer;
    private SpecialTransportOptionsView specialTransportView;
    private SpecialTransportView crewGroupsView;
    private WorkTypesListView orderTypeView;
    private SpecialTransportTimeView specialTransportTimeView;
    private AttributesListView addressSelectView;
    private CrewWebView crewGroupView;
    private CrewTypeListView superGroupView;
    private CrewTypeSelectionView addressSelectionView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private MenuRequirementAdditionalView busView;
    private MenuCommentView commentView;
    private CrewListView bonusSearchPanel;
    private PhoneToDialView phoneView;
    private MenuTrackListView trackListView;
    private CodeInputView codeInputView;
    private MenuBonusView bonusView;
    private MenuComboAddressesView comboAddressesView;
    private MenuEntranceView addressView;
    private RequestAmountView requestAmountView;
    private Callbacks listener;
    private MenuStateHandler interceptListener;
    private MenuDisplayingType displayingType;
    private BaseDragAnimator2 dragAnimator;
    private SwipeDetector.SwipeDirection dragDirection;

    private int addressViewHeight = -1;
    private boolean draggingEnabled;
    private int lastTouchIndex = -1;
    private boolean firstLaunch = true;
    private boolean bottomSwipeEnabled = true;
    private boolean collapsed;
    // Whether closing the address editing keeps the menu expanded
    private boolean keepExpanded;
    private boolean isBottomSeparatorHidden = false;
    private boolean isAdditionalHidden = false;
    private MenuDisplayingType previousDisplayingType;
    private InterceptableFrameLayout mainContainer;


    @Override
    public void disableScroll() {
        mainPager.setScrollable(false);
    }

    /**
     * Only the invoice amount screen can block the listener, and only until a positive amount is
     * entered. Every other state reports ready.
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
     * Acts only with the order map on and a pager present. A second click on the active payment
     * tab returns to NOTHING_SELECTED instead of reopening it.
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
     * An index of -1 means no special transport is selected. Transport counts as available only
     * then. Any real selection shows the work-type error for that index and returns false.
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
     * Handles the back press for every panel in a fixed order. The first branch whose call returns
     * true consumes the press, so panels further down are not asked. Moving a branch changes which
     * panel closes first. Returns false only when no panel consumed it.
     */
    public boolean closeTopScreen() {
        // While a full address is being edited, back returns to the suggested-address list of the
        // same kind, toggles the expanded state, and asks the listener to reload.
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
        } else if (addressView != null && addressView.checkEntranceFilled()) {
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
            crewTypesView2.resetAdapter();
        }
    }

    @Override
    public void onSubmit() {
        confirmOrderComment();
    }

    /**
     * The pre-screen counts only when ordering is enabled, even if the displaying type is
     * PRE_SCREEN.
     */
    public boolean isPreScreenShown() {
        return OrderManager.getInstance().isOrderEnabled() && displayingType == MenuDisplayingType.PRE_SCREEN;
    }

    /**
     * Switches the menu into the bus selection layout. The crew type selector is shown and then
     * hidden, the bottom panels are repositioned, and the main menu is hidden through the
     * listener.
     */
    public void showBusSelection() {
        if (bottomContainer2.getVisibility() != View.VISIBLE) {
            bottomContainer2.setVisibility(View.VISIBLE);
        }
        if (crewTypeSettings.isEnabled()) {

            // Adds the selector only if it is not already in its container, so repeated calls do
            // not attach it twice.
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
        // Measured with the additional group already set to GONE and fully opaque. The offset
        // below uses that height.
        int viewHeight = AnimationUtils.measureHeight(bottomView.getAdditionalGroup());

        AnimationUtils.applyOffset(bottomView.getAdditionalGroup(), viewHeight);

        if (crewTypeSettings.isEnabled()) {
            crewTypesView2.animate().alpha(1f).setDuration(150).start();

            int typesViewHeight = AnimationUtils.measureHeight(crewTypesView2);
            // Takes the larger of the measured and original heights, so the offset is never
            // smaller than the selector's full height.
            typesViewHeight = Math.max(typesViewHeight, crewTypesView2.getViewOriginalHeight());

            AnimationUtils.applyOffset(crewTypesView2, typesViewHeight);
        }


        crewTypeSettings.setLayoutType(MenuDisplayingType.BUS_SELECTED);
        overlayContainer.setAlpha(0f);
        crewTypesView2.updateLayoutHeight();
        // Hides the selector 250 ms later, which is after the 150 ms fade-in started above has
        // finished.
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
        // The scroll flags are cleared and bottom swipes are disabled while the bus layout is
        // shown.
        isAdditionalHidden = false;
        isBottomSeparatorHidden = false;
        bottomSwipeEnabled = false;

    }

    @Override
    public void onChangesApplied() {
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


    /**
     * The main container can be dragged as soon as either the bottom separator or the additional
     * group has scrolled out of view.
     */
    @Override
    public void onScrollStateChanged(boolean isBottomSeparatorHidden, boolean isAdditionalHidden) {
        this.isBottomSeparatorHidden = isBottomSeparatorHidden;
        this.isAdditionalHidden = isAdditionalHidden;
        // Passes the parameters, not the fields, though both hold the same values here.
        setMainContainerDraggingState(isAdditionalHidden || isBottomSeparatorHidden);
    }


    /**
     * Measured heights are reset before onContentReady, so the layout is measured again. A pending
     * address is cleared only when a draft exists.
     */
    @Override
    public void onBackPressed() {
        resetMeasuredHeights();
        setNeedToUseAnimation(true);
        onContentReady();
        if (OrderManager.getInstance().getDraft() != null) {
            OrderManager.getInstance().getDraft().clearPendingAddress(null);
        }
        if (listener != null) {
            listener.onHideMainMenu();
        }
    }

    /**
     * Same toggle as the payment tab: a repeat click on requirements returns to NOTHING_SELECTED.
     */
    @Override
    public void onRequirementsTabClick() {
        if (OrderManager.getInstance().isOrderMapEnabled() && mainPager != null) {
            if (displayingType != MenuDisplayingType.SELECTING_REQUIREMENTS) {
                mainPager.setSelectedPage(mainPager.getPagerAdapter().requirementsPage);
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

    /**
     * Covers the suggested-address lists and the crew type, requirements and payment tabs, but not
     * full address editing.
     */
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
        // keepExpanded picks the direction. When set, the menu animates to EXPANDED and starts
        // address editing once the animation ends. Otherwise it resets to NOTHING_SELECTED,
        // animates to MAIN_SCREEN and then restores the main position.
        BaseDragAnimator2 startAnimation;
        AnimatorTask.Action endAction;
        if (keepExpanded) {
            overlayContainer.setVisibility(View.VISIBLE);
            // The first child of the main container is treated as the footer. The container may be
            // empty, so null is tolerated.
            View footer = mainContainer.getChildAt(0);

            if (footer != null) {
                footer.setAlpha(0f);
            }

            // Footer and bottom view are hidden before the expand animation starts, so they do not
            // show over the editing overlay.
            bottomView.setAlpha(0);

            startAnimation = dragAnimator.animateTo(BaseDragAnimator.State.EXPANDED);
            endAction = MainMenuView.this::startEditingAddresses;
        } else {
            overlayContainer.setVisibility(View.GONE);
            setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            AnimationUtils.resetView(mainContainer);
            AnimationUtils.resetView(bottomContainer);
            AnimationUtils.resetView(bottomBlock);
            // The state reset is applied without animation; only the drag animation below moves
            // the menu.
            setNeedToUseAnimation(false);
            onContentReady();
            startAnimation = dragAnimator.animateTo(BaseDragAnimator.State.MAIN_SCREEN);
            endAction = MainMenuView.this::restoreMainPosition;
        }
        startAnimation.run(endAction);
    }

    @Override
    public void onAddressConfirmed() {
    }

    @Override
    public void onCrewTypeChanged() {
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
        // Also true when the menu has been dragged to the bottom, whatever the displaying type.
        return (displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS ||
                displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS ||
                dragAnimator.getPosition() == BaseDragAnimator.Position.BOTTOM_POSITION);
    }

    /**
     * A null status is ignored. Any status other than DEPARTURE or ARRIVAL is treated as a stop.
     * Its index is stored before onArrivalSelected runs, which may rely on it.
     */
    public void onMenuItemSelected(AddressStatus addressStatus) {
        if (addressStatus != null) {
            if (addressStatus == AddressStatus.DEPARTURE) {
                onDepartureEdit();
            } else if (addressStatus == AddressStatus.ARRIVAL) {
                onArrivalEdit();
            } else {
                OrderManager.getInstance().setStopIndex(addressStatus.getStopIndex());
                onArrivalSelected();
            }
        }
    }

    /**
     * Most states fall through to the single onContentReady call at the end. Cases that return
     * early either refresh on their own or hand over to showMainScreen. Unknown states return with
     * no refresh at all.
     */
    @Override
    public void onSelectionRequested(MenuFooterState state) {
        boolean shouldUseAnimation = true;
        // Animation is on by default. The special-transport sub-steps below turn it off to switch
        // screens without motion.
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
                // Tab indices used here: 0 requirements, 1 payment, 2 pre-order.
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
                hideSoftKeyboard(this);
                setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
                mainPager.resumeAdapter();
                onContentReady();
                crewTypesView.setSelectedTab(0);
                return;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                // Coming back from the work type, work time or comment sub-step redraws the
                // options screen without animation. Any other entry animates it.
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
                mainPager.pauseAdapter();
                if (OrderManager.getInstance().isOrderMapEnabled() && mainPager != null) {
                    mainPager.setSelectedPage(mainPager.getPagerAdapter().preOrderPage);
                } else if (OrderManager.getInstance().isAutoChangeEnabled() && mainPager != null) {
                    mainPager.setSelectedPage(mainPager.getPagerAdapter().requirementsPage);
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
        if (bottomView != null) {
            bottomView.disposeIfNeeded();
        }
        if (mainPager != null) {
            mainPager.release();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.clearSubscriptions();
        }
        // Called last, after the nested panels have released their own resources.
        animationTracker.f();
    }

    /**
     * The template is applied only when both draft and template exist. The submit event is tracked
     * only for pending orders, and the click event is logged every time.
     */
    @Override
    public void onPreScreenTemplateClick(AddressBeforeCreating template, boolean pendingOrder) {
        Order2 draft = OrderManager.getInstance().getDraft();
        if (draft != null && template != null) {
            draft.setDraftPickup(template);
        }
        if (pendingOrder) {
            Analytics.getInstance().trackPreScreenSubmit();
        }
        Analytics.getInstance().logEvent("on_pre_screen_template_click", new Bundle());
        // The crews screen opens after the animation to MAIN_SCREEN ends. The overlay is hidden
        // right away, while that animation is still running.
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
        // The detail pager is refreshed only outside crew type selection and only while the hint
        // flag is off.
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
    public void onQueryUpdated(SavedAddressType type, String query) {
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
        // Does nothing until a group is available from VtmGroupProvider.
        if (VtmGroupProvider.getInstance().getVtmGroup() == null) {
            return;
        }
        OrderManager provider = OrderManager.getInstance();
        CrewTypeManager configProvider = CrewTypeManager.getInstance();

        // The work mode is updated before the panels are refreshed, so they see the current mode.
        updateWorkMode();

        if (mainPager != null) {
            mainPager.markAdapterDirty();
            mainPager.onContentReady();
        }

        if (crewTypesView2 != null) {
            crewTypesView2.onContentReady();
            crewTypesView2.setTag(null);
        }

        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.refreshOrderState();
            crewGroupDetailPager.onContentReady();
        }

        if (bottomView != null) {
            AnimationUtils.resetView(bottomView);
            bottomView.setTag(null);
        }

        if (bottomContainer != null) {
            AnimationUtils.resetView(bottomContainer);
        }

        // With auto change on, the additional group is shown and the separator hidden only if
        // settings are enabled; otherwise both are left unchanged. With auto change off, the
        // separator is always shown.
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
            comboAddressesView.reloadAddresses(false);
        }

        if (mainContainer != null) {
            mainContainer.setTag(null);
        }

        // The selector is kept if it is available for the current order map mode or if the crew
        // state allows it.
        boolean crewSelectorValid = configProvider.isCrewSelectorAvailable(provider.isOrderMapEnabled())
                || configProvider.isCrewStateAllowed();

        // When the selector is not allowed, its container is emptied. A later reset with the
        // selector allowed recreates it below.
        if (!crewSelectorValid) {
            AnimationUtils.resetView(bottomBlock);
            bottomBlock.removeAllViews();
        } else {
            // The crew type selector is recreated only when its container is empty
            if (bottomBlock.getChildCount() == 0) {
                AnimationUtils.resetView(bottomBlock);
                // bottomBlock is looked up again by id before the new selector is placed in that
                // container.
                bottomBlock = findViewById(R.id.crew_types_view_container);

                crewTypesView2 = new CrewTypeSelectorView(getContext());
                crewTypesView2.setListener(this);
                crewTypesView2.onContentReady();
                showInContainer(R.id.crew_types_view_container, crewTypesView2);
            }
        }
        // These final steps run in every branch. They restore NOTHING_SELECTED, show the selector
        // and bottom view, and lay out without animation.
        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        showCrewTypesView();
        showBottomView2();
        setNeedToUseAnimation(false);
        restoreLayout();
        onContentReady();
    }

    /**
     * Sum of the measured heights of the panels that exist, plus bottomContainer2 when present.
     * Before the first measure pass this is 0. For example, heights 120, 80 and 60 with the
     * container at 40 give 300.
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
}
