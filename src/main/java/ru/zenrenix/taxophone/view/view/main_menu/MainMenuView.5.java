package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import app.crew.CrewTypeManager;

import app.dialogs.PhoneToDialErrorDialog;

import helpers.LayoutHelper;

import menustate.MenuDisplayingType;
import menu.MenuFooterState;
import il.SavedAddressType;

import menuviews.AnimationUtils;
import menu2.AttributesListView;
import menu2.CrewTypeSelectionView;
import menu2.CrewWebView;
import menu2.SpecialTransportTimeView;
import menu2.SpecialTransportView;
import menu2.WorkTypesListView;

import app.order.OrderManager;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator2;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import settings.AppSettings;

/**
 * Bottom menu panel that hosts the address, crew-type, requirement and payment sub-views. It
 * reacts to their callbacks by switching the MenuDisplayingType and the drag position. Most
 * handlers pair setDisplayingType with onContentReady, so the new type is applied to the child
 * views at once.
 */
public class MainMenuView extends BaseOverScrollView implements MainMenuAddressesView.AddressesViewListener, MenuView.MenuListener, CrewTypeSelectorView.CrewMenuListener, MainMenuContainer.Listener, MainMenuRequirementsView.RequirementsViewListener, AnimationUtils.AnimationCallback, SpecialTransportView.SpecialTransportListener, WorkTypesListView.WorkTypeListener, CrewGroupView.PageListener, MainMenuView2.MenuPagerListener, MenuSelectRequirementsListView.RequirementsListListener, MenuSelectPreOrderView.PreOrderListener, MainMenuTabsView.TabListener, MenuRequirementAdditionalView.Listener, MenuCommentView.Listener, MenuTrackListView.Listener, PhoneToDialErrorDialog.PhoneToDialErrorListener, PhoneToDialView.PhoneToDialListener, AttributesListView.AttributeListener, CrewTypeListView.Listener, CrewWebView.CloseListener, SpecialTransportTimeView.Listener, CrewListView.CrewListListener, MenuBonusView.BonusChangeListener, CodeInputView.Listener, MenuActionListener, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.ComboListener, PickupView.EntranceListener, RequestAmountView.AmountListener {
   
    /**
     * Final, so every caller of getHeightMeasureSubject receives the same instance.
     */
    private final p9.a_2<Integer> heightSubject = p9.a_2.j0();

    private boolean collapsed;
    private boolean needToMeasureView;
    private boolean isAdditionalHidden = false;
    private boolean isPreScreenPending;
    private boolean bottomSwipeEnabled = true;
    private boolean firstLaunch = true;

    private boolean crewTypeSelectable = true;

    private CrewTypeSelectorView crewTypesView2;
    private LayoutHelper crewTypeSettings;
    private ViewGroup crewTypesContainer2;
    private MainMenuAddressesView addressView2;
    private ViewGroup bottomContainer;
    private MenuView bottomView;
    private ViewGroup bottomContainer2;
    private ViewGroup bottomBlock;

    private WorkTypesListView orderTypeView;
    private SpecialTransportView crewGroupsView;
    private CrewTypeListView superGroupView;
    private CrewWebView crewGroupView;
    private AnimationUtils specialTransportView;
    private CrewListView bonusSearchPanel;
    private SpecialTransportTimeView specialTransportTimeView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private PickupView addressView;
    private RequestAmountView requestAmountView;
    private InterceptableFrameLayout mainContainer;
    private MenuDisplayingType displayingType;
    private MenuDisplayingType previousDisplayingType;
    private MenuDisplayingType pendingDisplayingType;

    private BaseDragAnimator2 dragAnimator;
    private boolean animationRequested = false;
    private boolean draggingEnabled;
    private boolean draggingEnabled2;
    private boolean isBottomDragging;

    private SwipeDetector.SwipeDirection dragDirection;
    private CrewTypeSelectionView addressSelectionView;

    private MenuComboAddressesView comboAddressesView;
    private PhoneToDialView phoneView;
    
    private MenuCommentView commentView;

    private MainMenuTabsView crewTypesView;
    private MainMenuView2 mainPager;
    private TabLayout indicator;
    private MenuListener listener;

    /**
     * Returns 0 until the crew type selector exists.
     */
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

    /**
     * Returns 0 when no amount view is present.
     */
    public double getInvoiceRequestValue() {
        return requestAmountView == null ? 0 : requestAmountView.getValue();
    }

    /**
     * Sums the measured heights of the parts that exist; a null part adds 0. For example,
     * addresses 200 + footer 120 + no crew types + container 40 = 360.
     */
    public int getMenuHeight() {
        int h = 0;
        if (addressView2 != null) {
            h += AnimationHelper.measureHeight(addressView2);
        }

        if (bottomView != null) {
            h += AnimationHelper.measureHeight(bottomView);
        }

        if (crewTypesView2 != null) {
            h += AnimationHelper.measureHeight(crewTypesView2);
        }

        if (bottomContainer != null) {
            h += AnimationHelper.measureHeight(bottomContainer);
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
        // comboAddressesView must already be set; it is not null-checked here.
        draggingEnabled = true;

        comboAddressesView.setReturnToTrack(true);
    }

    public void showCrewSelection() {
        setDisplayingType(MenuDisplayingType.SELECTING_CREW);
        onContentReady();
    }

    @Override
    public void onAddressesScrolled() {
        // The animation flag is set before the type changes, so onContentReady applies it. The
        // listener is notified last.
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

    /**
     * The footer button is enabled only for a positive amount; zero or a negative amount disables
     * it. Nothing is done while the footer is detached.
     */
    @Override
    public void onAmountChanged(double amount) {
        if (bottomView != null && bottomView.isAttachedToWindow()) {
            bottomView.setFooterButtonState(amount > 0);
        }
    }

    /**
     * Child views are refreshed before the content is reapplied and the listener is told to hide
     * the main menu.
     */
    @Override
    public void onRefresh() {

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
        // commentView must already be set; it is not null-checked here.
        commentView.onContentReady();
    }

    /**
     * The current type is saved before collapsing, so expandMenu can restore it once the EXPANDED
     * animation ends.
     */
    public void collapseMenu() {
        pendingDisplayingType = displayingType;

        // A running animation is stopped before a new target is set, so the two do not compete.
        dragAnimator.stopAnimation();

        // moveToBottomPosition runs only after the collapse animation completes.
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
            // The crew change is not reported when the previous type was BUS_SELECTED or
            // SELECTING_CREW_TYPE.
            if (previousDisplayingType != MenuDisplayingType.BUS_SELECTED && previousDisplayingType != MenuDisplayingType.SELECTING_CREW_TYPE) {
                listener.onCrewChanged(bottomView);
            }
        }
    }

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
    public void onFavoriteRequested() {
        FavoriteActivity.start(getContext());
    }

    @Override
    public void onRouteEdited() {
        setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
        onContentReady();
    }

    /**
     * Does nothing unless the menu is collapsed. NOTHING_SELECTED and PRE_SCREEN get a full
     * restore that clears collapsed. Every other type leaves collapsed set and only fades the
     * visible views back to full alpha.
     */
    @Override
    public void onRefresh2() {
        if (collapsed) {
            View viewToShow = getViewToShow();

            if (displayingType != MenuDisplayingType.NOTHING_SELECTED && displayingType != MenuDisplayingType.PRE_SCREEN) {

                if  (displayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    setDefaultBackground();
                    
                    final MainMenuView self = this;
                    // The default background is shown for 500 ms, then replaced by the transparent
                    // one. Handler() posts to the looper of the calling thread.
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
                    // Leaving the invoice screen goes back to payment options. setDisplayingType
                    // records INVOICE_AMOUNT as the previous type.
                    setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                    setMainContainerView(viewToShow);
                    crewTypesContainer2.animate().alpha(1).setDuration(150).start();

                    View child = mainContainer.getChildAt(0);
                    if (child != null && child.getAlpha() < 1) {
                        child.animate().alpha(1).setDuration(150).start();
                    }

                    // The running animation is cancelled first, so it cannot undo the visibility
                    // and alpha set here.
                    if (OrderManager.getInstance().isOrderPending()) {
                        AnimationHelper.cancelAnimation(bottomView.getAdditionalGroup());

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
                // Only this branch clears collapsed, so later onRefresh2 calls fall through until
                // onClose sets it again.
                collapsed = false;

                AnimationHelper.cancelAnimation(bottomBlock);
                AnimationHelper.cancelAnimation(bottomContainer2);

                // The position is read before TOP_POSITION is set below. The container view is
                // swapped only when coming from another position; already at the top, the current
                // child is just faded in.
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

                // The combo address view is shown without the tabs-and-button container. Every
                // other view keeps the footer in EDITING_ALL_ADDRESS state with main-container
                // dragging turned off.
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

                updateSuggestedDisplayingType();

                // Set after the branch above, which relied on the old position.
                dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);

                crewTypeSettings.onDisplayingTypeChanged(displayingType);
                setNeedToUseAnimation(true);

                animationRequested = false;

                isAdditionalHidden = false;
            }
        }

        // Cleared whether or not the menu was collapsed.
        firstLaunch = false;
    }



    @Override
    public void onClose() {
        // onRefresh2 and onReset act only while this flag is set.
        collapsed = true;

        setWhiteBackground();

        // The combo view switches back to departure only in the BOTTOM, MAIN or NONE positions,
        // never in TOP_POSITION.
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
        // Ignored unless a listener exists and reports that it is ready.
        if (listener != null && listener.isReady()) {
            setDisplayingType(MenuDisplayingType.INVOICE_AMOUNT);
            onContentReady();
        }
    }

    /**
     * Runs only while collapsed and clears the flag first, so a second call does nothing until
     * onClose is called again.
     */
    @Override
    public void onReset() {
        if (collapsed) {
            collapsed = false;
            AnimationHelper.cancelAnimation(bottomContainer2);
            AnimationHelper.cancelAnimation(bottomView);

            // Read once before the state below is changed, so the checks further down use the
            // values from entry.
            boolean isAutoChangeEnabled = OrderManager.getInstance().isAutoChangeEnabled();
            boolean isOrderMapEnabled = OrderManager.getInstance().isOrderMapEnabled();
            boolean isBusCrew = CrewTypeManager.getInstance().isBusCrew();

            if (comboAddressesView != null) {
                // Finish-view events are switched off around the commit and switched back on
                // afterwards, so the commit itself runs with them disabled.
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.commitSelection();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }

            if (addressView != null) {
                addressView.setCanSendFinishViewEvent(false);
                addressView.checkEntranceFilled();
                addressView.setCanSendFinishViewEvent(true);
            }

            if (OrderManager.getInstance().canCreateOrder()) {
                OrderManager.getInstance().resetPrice();
            }

            if (isAutoChangeEnabled) {
                bottomView.setBottomSeparatorVisible(false);
            }

            AnimationHelper.cancelAnimation(mainContainer);
            AnimationHelper.cancelAnimation(bottomBlock);
            AnimationHelper.cancelAnimation(bottomContainer2);

            crewTypesView2.resetLayoutHeight();

            final MainMenuView self = this;
            // onCrewTypesCollapsed runs 250 ms after the layout height reset, not synchronously.
            crewTypesView2.postDelayed(() -> self.onCrewTypesCollapsed(), 250);

            crewTypesContainer2.removeAllViews();
            crewTypesContainer2.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);

            // For a bus crew the method returns here, so everything below is skipped, including
            // the firstLaunch reset. The collapsed flag has already been cleared at this point.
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

                // Uses the larger of the measured and the original height, so a partly collapsed
                // view is not fixed at a shrunken size. For example, measured 80 and original 96
                // gives 96.
                int ch = Math.max(AnimationHelper.measureHeight(crewTypesView2), crewTypesView2.getViewOriginalHeight());

                AnimationHelper.setHeight(crewTypesView2, ch);
            }

            // The additional group is made visible only when coming from one of the listed types.
            // Its alpha and measured height are applied in every case.
            if (isAutoChangeEnabled && OrderManager.getInstance().isOrderPending()) {
                if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE || previousDisplayingType == MenuDisplayingType.EDITING_ALL_ADDRESS ||
                    previousDisplayingType == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED || previousDisplayingType == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                    previousDisplayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS || previousDisplayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS ||
                    previousDisplayingType == MenuDisplayingType.BONUS_SELECT || previousDisplayingType == MenuDisplayingType.CODE_INPUT ||
                    previousDisplayingType == MenuDisplayingType.ADDING_ENTRANCE || previousDisplayingType == MenuDisplayingType.ADDING_COMMENT ||
                    previousDisplayingType == MenuDisplayingType.ADDING_PHONE) {

                    bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }

                bottomView.getAdditionalGroup().animate().alpha(1).setDuration(150).start();

                int ch = AnimationHelper.measureHeight(bottomView.getAdditionalGroup());
                AnimationHelper.setHeight(bottomView.getAdditionalGroup(), ch);
                bottomView.getBottomSeparator().setTag(null);

                bottomView.setBottomSeparatorVisible(false);
            }

            if (isOrderMapEnabled) {
                if (previousDisplayingType == MenuDisplayingType.SELECTING_REQUIREMENTS || previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE || previousDisplayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS ||
                    previousDisplayingType == MenuDisplayingType.SELECTING_PRE_ORDER_TIME || previousDisplayingType == MenuDisplayingType.INVOICE_AMOUNT) {
                    bottomView.getBottomSeparator().setAlpha(1);
                    bottomView.getBottomSeparator().setVisibility(View.VISIBLE);

                    // The separator height equals the corner-radius dimension, truncated to whole
                    // pixels. For example, 12.75 px becomes 12.
                    int h = (int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.screen_default_corner_radius);
                    AnimationHelper.setHeight(bottomView.getBottomSeparator(), h);

                    if (previousDisplayingType == MenuDisplayingType.INVOICE_AMOUNT) {
                        AnimationHelper.cancelAnimation(crewTypesView);
                    }
                }
            }

            // Checked first so the view is placed in the container only when it is not already
            // there.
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

    @Override
    public void openRequirementsSelection() {
        // With no current crew type, the displaying type stays unchanged, but the refresh steps
        // below still run.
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

        // onRefresh also calls listener.onHideMainMenu.
        onRefresh();

        if (AppPreferences.getInstance().isSpecialTransportEnabled()) {
            specialTransportView.refreshItems();
        }

        initRequirementsView();

        setNeedToUseAnimation(true);

        // bottomContainer must have at least one child here. Both the child and the container are
        // visible only in the standard menu state.
        bottomContainer.getChildAt(0).setVisibility(isStandardMenuState() ? View.VISIBLE : View.INVISIBLE);
        bottomContainer.setVisibility(isStandardMenuState() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onArrivalRequested() {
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
        // Both the order comment and the draft comment are cleared before returning to requirement
        // selection.
        OrderManager.getInstance().setOrderComment(null);
        OrderManager.getInstance().setDraftComment(null);

        onSelectionRequested(MenuFooterState.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onPagesUpdated() {
        if (mainPager != null) {
            // The adapter is marked dirty before reloading. The previously selected page is then
            // restored from the adapter.
            mainPager.markAdapterDirty();
            mainPager.onContentReady();

            mainPager.setSelectedPage(mainPager.getPagerAdapter().selectedPage);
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
        // Nothing is applied unless isBottomSeparatorHidden returns true.
        if (!isBottomSeparatorHidden()) {
            return;
        }

        if (bottomView != null) {
            bottomView.onMenuStateChanged(true);
        }

        updateCrewTypesVisibility();
        updatePagerVisibility();
        applyDisplayingType();
        showAdditionalInfo();

        refreshCrewTypes();

        // A requested measurement is done only once
        if (needToMeasureView) {
            // Cleared before dispatching, so a nested onContentReady cannot dispatch the height
            // again.
            needToMeasureView = false;
            dispatchMenuHeightWhenLaidOut();
        }

        ensureRequirementsLoaded();

        if (crewTypesView2 != null) {
            crewTypesView2.scrollToCurrentType();
        }
    }

    /**
     * Null is ignored. The previous type is overwritten even when the type does not change, so
     * setting the same type twice makes previous equal to current.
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
                // The click listener is rebuilt for the new type on every change.
                crewTypesContainer2.setOnClickListener(getActionClickListener(displayingType));
            }

            if (listener != null) {
                listener.onSelectionChanged(type);
            }
        }
    }

    public void setListener(MenuListener listener) {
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
     * An empty number clears the order comment and moves on. A valid number is stored as the order
     * comment. An invalid number stops here and shows a non-cancellable error dialog, but only
     * when the context is an AppCompatActivity.
     */
    @Override
    public void openFlightEditor() {
        String number = phoneView.getPhoneNumber();

        if (TextUtils.isEmpty(number)) {
            OrderManager.getInstance().setOrderComment(null);
        } else {
            boolean correct = AppSettings.getInstance().isPhoneNumberValid(number);

            if (correct) {
                OrderManager.getInstance().setOrderComment(number);
            } else {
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

        onSelectionRequested(MenuFooterState.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onPhoneEditingStarted() {
    }

    @Override
    public boolean canExpandAddresses() {
        // Addresses can expand only in NOTHING_SELECTED or PRE_SCREEN.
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
}
