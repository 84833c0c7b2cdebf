/*
 * Drives the lower content area of the crew-selection and order screen, switching among a pager of
 * available crews, a swipeable crew stack, a single crew card, a text message and, once an order
 * exists, an order detail view that can be swapped for one editor sub-view at a time. The field
 * currentParamEdit names the open editor. Click callbacks set it and cross-fade from the detail
 * view to that editor. finishCurrentEdit handles the editor's own results and fades back, and
 * applyCurrentEdit, run when that fade ends, commits the edited copy into OrderManager's
 * preliminary order and moves currentParamEdit one level up. Editors work on copies from
 * copyOrderForEdit, so closing without a commit leaves the shared order as it was. The host
 * supplies an OrderContentListener for panel, button and header state, must call inflateLayout
 * before almost anything else because nearly every view field is bound there, and ends with
 * releaseViews.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.dialogs.PhoneToDialErrorDialog;

import app.payment.PaymentManager;

import config.AppConfig;

import il.CrewSort;
import il.OrderViewState;
import il.ContainerState;
import screens.PaymentOptionsScreen;
import menu.MenuFooterState;
import il.SavedAddressType;

import java.util.ArrayList;
import java.util.List;

import app.util.DateParser;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import ru.zenrenix.taxophone.view.view.main_menu.PhoneToDialView;

import s8.CompositeDisposable;

import app.order.OrderManager;

import app.address3.AddressBeforeCreating;

import app.order2.Order;
import app.order2.Order2;
import app.order2.PreliminaryOrder;

import crew.Crew;

import requirements.RequirementsManager;

import settings.AppSettings;

import app.service.ServiceState;

import analytics.Analytics;

import logging.ErrorReporter;

import app.zones.CityZone;

public class OrderContentView extends BaseOverScrollView implements MenuTrackListView.TrackListListener,
        MenuComboAddressesView.ComboListener, OrderDetailView.OrderDetailListener, CrewGroupView.PageListener,
        MenuSelectRequirementsListView.RequirementsListListener, MenuCommentView.Listener,
        PhoneToDialView.PhoneToDialListener, MenuSelectPreOrderView.PreOrderListener, PhoneToDialErrorDialog.PhoneToDialErrorListener,
        SelectCrewPagerView.PagerListener, SelectCrewSwipePagerView.SwipeListener, PaymentOptionsListView.PaymentOptionsListener, MenuBonusView.BonusChangeListener {

    /**
     * Read once, when the class is first loaded, through the application singleton, so that
     * instance must already exist then. formatCrewInfo fills it with three arguments: the current
     * tab, the chosen crew and a description of the crew list.
     */
    private static final String contentInfoFormat = TaxophoneApplication.instance().getString(R.string.select_crew_list_view_tab_content_info);

    /**
     * Chooses which loading placeholder showPlaceHolder makes visible; it is the only public enum
     * here and the host passes it in.
     */
    @Keep
    public enum PlaceHoldersType {
        LIST_CHOICE,
        PRE_ORDER,
        AUTO_SEARCH,
        ORDER_STATE
    }

    /**
     * Which editor is open. null means no edit session and DETAIL means the detail view with no
     * editor. SUGGESTED is opened from inside ADDRESSES and BONUS from inside PAYMENTS, which is
     * why updateEditState and getViewToShow step back to those two rather than to DETAIL.
     */
    @Keep
    private enum CurrentParamEdit {
        DETAIL,
        ADDRESSES,
        SUGGESTED,
        CREW_GROUP,
        PAYMENTS,
        BONUS,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        TRANSPORTER
    }

    /**
     * Tab indices as reported by onTabSelected; they are boxed Integers and are compared there
     * with equals, so the values matter, not the object identity.
     */
    public static final Integer NEAREST_TAB = 0;
    public static final Integer MOST_RATED_TAB = 1;
    public static final Integer FAVOURITE_TAB = 2;

    /**
     * Callbacks to the hosting screen. This view never shows panels or buttons itself; it reports
     * through these methods which panel state, button text and payment options should be shown,
     * and asks the host whether an order edit is open or the order is locked.
     */
    public interface OrderContentListener {
        boolean isOrderEditOpened();
        boolean isOrderLocked();
        void setBackAction(Runnable runnable);
        void onCrewGroupViewRestored();
        void onCrewSelected();
        void setEditAllowed(boolean allowed);
        void onSuggestedViewOpened();
        void setNextButtonEnabled(boolean enabled);
        void setSearching(boolean isSearching);
        void setPanelState(boolean enabled, Runnable backAction, boolean showHomeIcon, boolean isExpanded);
        void refreshHeader();
        void setSelectedCrew(Crew crew);
        void setPaymentButton(PaymentOptionsForEdit options, String buttonText);
        void onScrollStateChanged(boolean up, boolean down);
        void hidePanel();
        void refreshPaymentPanel();
        void setSuggestedAddresses(SavedAddressType addressType, PreliminaryOrder order, Runnable runnable);
        void onEditViewOpened();
        void onCrewGroupViewOpened();
        void onPanelHidden();
        void setOrderForEdit(PreliminaryOrder order);
        void setCrewSort(CrewSort tab);
        void onSuggestedViewClosed();
        void setMainContainerDraggingState(boolean state);
        void onAddressResolved(CityZone addressAdapterItem);
        void setCancelVisible(boolean visible);
    }

    /**
     * Shown while the host reports loading through onLoadingChanged; isLoadingVisible reads it.
     */
    private ProgressBar updateProgress;

    private OrderContentListener listener;

    /**
     * Selects which AppConfig list (nearest, most rated or favourite) updateAvailableCrews and
     * hasAvailableCrews read; onTabSelected and setCurrentTabsState change it.
     */
    private CrewSort currentTab = CrewSort.NEAREST;

    /**
     * Set by the host through setOrderState; updateOrderStateView, onContentReady,
     * getViewToAlphaAnimation and the selecting-state methods branch on it.
     */
    private OrderViewState orderState = OrderViewState.SELECTING_AVAILABLE_CREW;

    private CurrentParamEdit currentParamEdit;

    /**
     * Layout state of the container around this view. updateVisibilityByState, setAutoSearchText,
     * onContentReady and getViewToAlphaAnimation branch on it, and it stays null until
     * inflateLayout runs updateContainerState.
     */
    private ContainerState animatingState;

    private CrewsPagerPlaceholder crewsPagerPlaceholder;

    private SelectCrewPagerView availableCrewsPager;

    private SelectCrewSwipePagerView crewSwipePager;

    private ComboCrewInfoView comboCrewInfo;

    private OrderDetailView orderDetail;

    private MenuTrackListView trackList;

    private CrewGroupDetailInfoPagerView crewGroupPager;

    private MenuSelectRequirementsListView requirementsView;

    private PhoneToDialView phoneView;

    private MenuCommentView commentView;

    private MenuSelectPreOrderView preOrderView;

    /**
     * Together with delayedAction this holds at most one pending delayed reset: both are non-null
     * while one is pending and both are cleared by cancelDelayedAction.
     */
    private Handler delayHandler;

    private Runnable delayedAction;

    private ViewGroup rootView;

    private SingleLineViewPlaceholder singleLinePlaceholder;

    private DoubleLineViewPlaceholder doubleLinePlaceholder;

    private TextView infoMessage;

    private TextView preliminaryCostText;

    private ProgressBar costProgress;

    /**
     * The editor remembered by saveCurrentEditView; resetToDetailView re-shows it in place of the
     * detail view and keeps the other editors hidden.
     */
    private View transitionView;

    /**
     * Which address the suggested-address search edits; onDepartureSelected, onArrivalSelected,
     * onStopSelected and onSingleAddressFinish set it and the listener receives it when the search
     * opens.
     */
    private SavedAddressType addressDirection;

    /**
     * True after the user picked a crew by swiping; while true, updateAvailableCrews does not
     * auto-select the first crew of the list.
     */
    private boolean listItemSelected;

    private MenuComboAddressesView suggestedAddresses;

    private PaymentOptionsListView paymentOptionsView;

    private MenuBonusView bonusView;

    /**
     * Gate for onDepartureSelected; nothing in this view sets it to false.
     */
    private boolean departureAllowed = true;

    /**
     * Set by requestOrderReset and consumed by resetAutoSearch, which clears the edit state once
     * and drops the flag.
     */
    private boolean autoSearchRequested;

    /**
     * Set when a crew page is tapped or the host calls setAutoSearchPending; showOrderCrewInfo
     * uses it to reset the edit state when no crew has been assigned yet.
     */
    private boolean autoSearchPending;

    /**
     * One-shot request consumed by showCrewSwipe or showComboCrewInfo, whichever runs first, to
     * clear the edit state.
     */
    private boolean crewListRequested;

    private boolean orderActive;

    /**
     * While true, the methods that open the order-time, payment, address, comment, requirement,
     * crew-group, phone, bonus and suggested editors return at once; setOrderUpdatedNow controls
     * it.
     */
    private boolean orderUpdating;

    private boolean suggestedOpened;

    /**
     * Zero means not measured yet; getItemHeight fills it and resetItemHeight clears it.
     */
    private int itemHeightCache;

    private TransporterInfoView transporterView;

    /**
     * True while the host shows the suggested-address search; while true, finishCurrentEdit only
     * returns to the track list instead of closing the edit.
     */
    private boolean addressSearchOpened;

    /**
     * True when the current close came from a Done action. finishCurrentEdit clears it at its end,
     * onSubmit and onFinishEditing set it again afterwards, and it also stops the delayed reset of
     * the payment and bonus views.
     */
    private boolean doneButtonClicked;

    private boolean finishRequested;

    /**
     * The list last given to the swipe pager; updateAvailableCrews compares a newly read list
     * against it before replacing the pager's items.
     */
    private List<Crew> crewList;

    /**
     * Shared with comboCrewInfo and orderDetail in bindViews, and disposed of in releaseViews.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public OrderContentView(Context context) {
        super(context);
    }

    /**
     * True only when a listener is set and it reports the order as locked; the payment paths use
     * this to decide whether edited payment options are written back to PaymentManager.
     */
    private boolean isOrderEditable() {
        return listener != null && listener.isOrderLocked();
    }

    private void setHeaderNormalFont() {
        infoMessage.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    private void setHeaderBoldFont() {
        infoMessage.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }

    /**
     * Tap handler for the swipe pager. The pager argument is not used; the crew is read from
     * crewSwipePager. It acts only when there is no current order or the driver refused, and only
     * for a crew not already selected. It then clears the preliminary order, selects the crew,
     * raises the crew-selection flag in AppConfig and refreshes everything through onContentReady
     * before the header refresh and the analytics event.
     */
    private void selectCrewFromPager(ViewPager selectCrewPager) {
        if (crewSwipePager != null) {
            Crew crew = crewSwipePager.getSelectedItem();
            OrderManager orderManager = OrderManager.getInstance();
            AppConfig appConfig = AppConfig.getInstance();
            Analytics analytics = Analytics.getInstance();

            if (crew != null && isDriverRefusedOrNoOrder() && !orderManager.isCrewSelected(crew)) {
                orderManager.clearPreliminaryOrder();
                orderManager.setSelectedCrew(crew);
                appConfig.setCrewSelectionFlag(true);
                onContentReady();

                if (listener != null) {
                    listener.refreshHeader();
                }

                analytics.logEvent("by_crew_info");
                analytics.flush();
            }
        }
    }

    /**
     * End action of the fade from the bonus view back to the payment view
     * (showPaymentAfterAnimation). When the session is still PAYMENTS it may push the edited
     * options to PaymentManager. The panel is then enabled only for BONUS, expanded only for
     * PAYMENTS, and the payment button shows the payment view's current options.
     */
    private void applyPaymentEdit(String buttonText) {
        if (listener != null) {
            if (currentParamEdit == CurrentParamEdit.PAYMENTS) {
                PaymentOptionsForEdit paymentOptions = paymentOptionsView.getPaymentOptions();

                // Options are written back only when PaymentManager allows card payment for them
                // and the order is editable. distributeRemainder runs first so the stored options
                // are the redistributed ones.
                if (PaymentManager.getInstance().isCardAllowed(paymentOptions) && isOrderEditable()) {

                    if (paymentOptions != null) {
                        paymentOptions.distributeRemainder();
                    }

                    PaymentManager.getInstance().setPaymentOptionsFromCard(paymentOptions);
                }
            }

            listener.setPanelState(currentParamEdit == CurrentParamEdit.BONUS, null, false, currentParamEdit == CurrentParamEdit.PAYMENTS);
            listener.setNextButtonEnabled(currentParamEdit == CurrentParamEdit.BONUS);
            listener.setPaymentButton(paymentOptionsView.getPaymentOptions(), buttonText);
        }
    }

    /**
     * Cross-fades the bonus view out and the detail view in; applyPaymentEdit then runs once the
     * 150 ms fade has ended.
     */
    private void showPaymentAfterAnimation(String buttonText) {
        animateSwitch(paymentOptionsView, orderDetail, () -> applyPaymentEdit(buttonText));
    }

    /**
     * End action of showAddressesView. It stores the track list's edited order only while the
     * session is ADDRESSES; the next button is then disabled for ADDRESSES and enabled for any
     * other state.
     */
    private void applyAddressesEdit() {
        if (listener != null) {
            if (currentParamEdit == CurrentParamEdit.ADDRESSES) {
                if (trackList != null && trackList.getUpdatedOrder() != null) {
                    PreliminaryOrder order = trackList.getUpdatedOrder();
                    OrderManager manager = OrderManager.getInstance();
                    manager.setPreliminaryOrder(order);
                }
            }

            listener.setPanelState(false, null, doneButtonClicked, false);
            listener.setNextButtonEnabled(currentParamEdit != CurrentParamEdit.ADDRESSES);
        }
    }

    private void showAddressesView() {
        animateSwitch(trackList, orderDetail, this::applyAddressesEdit);
    }

    /**
     * Runs as the end action of the closing fade started by finishCurrentEdit or
     * animateEditTransition, so currentParamEdit still names the editor being closed. Each case
     * commits that editor's edited copy to OrderManager; updateEditState then moves the session
     * one level up, for example COMMENT to DETAIL or BONUS to PAYMENTS.
     */
    private void applyCurrentEdit() {
        if (currentParamEdit != null) {
            switch (currentParamEdit) {
                case REQUIREMENTS:
                    // The requirements editor's copy is stored as it is, and its tariff is passed
                    // to RequirementsManager so later requirement lookups use that tariff.
                    if (requirementsView.getUpdatedOrder() != null) {
                        PreliminaryOrder order = requirementsView.getUpdatedOrder();
                        OrderManager.getInstance().setPreliminaryOrder(order);
                        CrewType crewType = order.getCrewType();
                        RequirementsManager.getInstance().setCrewType(crewType);
                    }
                    break;
                case COMMENT:
                    if (commentView.getUpdatedOrder() != null) {
                        PreliminaryOrder order = commentView.getUpdatedOrder();
                        // The comment is read from the text field again and set on the copy before
                        // storing, so the typed text is stored even if the copy was not updated as
                        // the user typed.
                        order.setComment(commentView.getOrderComment());
                        OrderManager.getInstance().setPreliminaryOrder(order);
                    }
                    break;
                case PHONE:
                    if (phoneView.getUpdatedOrder() != null) {
                        PreliminaryOrder order = phoneView.getUpdatedOrder();
                        order.setPhone(phoneView.getPhoneNumber());
                        OrderManager.getInstance().setPreliminaryOrder(order);
                    }
                    break;
                case ORDER_TIME:
                    if (preOrderView.getUpdatedOrder() != null) {
                        // Here and for ADDRESSES a new PreliminaryOrder is built from the editor's
                        // copy, so the manager and the editor do not end up holding the same
                        // object.
                        OrderManager.getInstance().setPreliminaryOrder(new PreliminaryOrder(preOrderView.getUpdatedOrder()));
                    }
                    break;
                case ADDRESSES:
                    if (trackList.getUpdatedOrder() != null) {
                        OrderManager.getInstance().setPreliminaryOrder(new PreliminaryOrder(trackList.getUpdatedOrder()));
                        // When the preliminary order carries the address requirement option, the
                        // current order is switched to auto-accept and its crew list is set to
                        // null after an address change.
                        if (OrderManager.getInstance().hasRequirementOption(PreliminaryOrder.OrderParamKey.ADDRESSES)) {
                            Order order = OrderManager.getInstance().getCurrentOrder();

                            if (order != null) {
                                order.setAutoAccept(true);
                                order.setCrews(null);
                            }
                        }
                    }
                    break;
                case CREW_GROUP:
                    // The tariff on the page shown is the order's (a swipe only turns the page).
                    crewGroupPager.selectCurrentCrewType();
                    if (crewGroupPager.getUpdatedOrder() != null) {
                        OrderManager.getInstance().setPreliminaryOrder(new PreliminaryOrder(crewGroupPager.getUpdatedOrder()));
                    }
                    break;
                // Closing the suggested-address list does not touch the manager; its result is
                // handed to the track list, which stays open because updateEditState turns
                // SUGGESTED into ADDRESSES.
                case SUGGESTED:
                    if (trackList != null && suggestedAddresses != null) {
                        trackList.setUpdatedOrder(suggestedAddresses.getUpdatedOrder());
                        trackList.setOrderState(OrderManager.getInstance().getOrderState());
                        trackList.onContentReady();
                    }
                    break;
            }
        }

        // Runs on every close, whatever the case above; it only acts when the session is
        // SUGGESTED.
        updateSuggestedOrder();

        if (listener != null) {
            // Closing the bonus editor copies the bonus view's options into the payment view and
            // sets the panel's action to fade back to the payment view. For example, after
            // applying bonuses the panel is enabled with showPaymentAfterAnimation, and
            // updateEditState then moves BONUS to PAYMENTS.
            if (currentParamEdit == CurrentParamEdit.BONUS) {
                boolean nextEnabled = true;

                String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);

                PaymentOptionsForEdit paymentOptions = bonusView.getPaymentOptions();
                if (paymentOptions != null) {
                    paymentOptionsView.setPaymentOptions(paymentOptions);
                    paymentOptionsView.onContentReady();
                }

                listener.setPanelState(nextEnabled, () -> showPaymentAfterAnimation(buttonText), false, currentParamEdit == CurrentParamEdit.PAYMENTS);
                listener.setPaymentButton(paymentOptionsView.getPaymentOptions(), buttonText);
            } else if (currentParamEdit == CurrentParamEdit.PAYMENTS) {
                boolean nextEnabled = false;

                PaymentOptionsForEdit paymentOptions = paymentOptionsView.getPaymentOptions();
                // The next-step flag is whatever PaymentManager says about card payment for the
                // edited options; the same flag, together with isOrderEditable, decides whether
                // they are written back.
                nextEnabled = PaymentManager.getInstance().isCardAllowed(paymentOptions);

                if (nextEnabled && isOrderEditable()) {

                    if (paymentOptions != null) {
                        paymentOptions.distributeRemainder();
                    }

                    PaymentManager.getInstance().setPaymentOptionsFromCard(paymentOptions);
                }

                // Both views drop their options after the payment session, so the next
                // showPaymentView or showBonusView rebuilds them from PaymentManager through
                // createPaymentOptions.
                bonusView.setPaymentOptions(null);
                paymentOptionsView.setPaymentOptions(null);
                // isFinishable is false for PAYMENTS, so this panel is disabled and has no action;
                // only the expanded flag depends on nextEnabled.
                listener.setPanelState(isFinishable(), isFinishable() ? this::showAddressesView : null, doneButtonClicked || finishRequested, nextEnabled && currentParamEdit == CurrentParamEdit.PAYMENTS);
            } else {
                // For the remaining states isFinishable is true only for DETAIL and SUGGESTED. For
                // example, closing the suggested list enables the panel with showAddressesView as
                // its action, while closing a comment editor disables it.
                listener.setPanelState(isFinishable(), isFinishable() ? this::showAddressesView : null, doneButtonClicked || finishRequested, false);
            }

            // The next button stays enabled only when the suggested list or the bonus editor is
            // being closed, because both return to a parent editor rather than to the detail view.
            listener.setNextButtonEnabled(currentParamEdit == CurrentParamEdit.SUGGESTED || currentParamEdit == CurrentParamEdit.BONUS);
            updateEditState();
        }
    }

    /**
     * End action of the fade into the track list. The list gets its own copy of the preliminary
     * order and the current order state, and the scroll indicators are switched off while it is
     * open.
     */
    private void showTrackList() {
        if (listener != null) {
            listener.onScrollStateChanged(false, false);
        }

        trackList.setUpdatedOrder(copyOrderForEdit());
        trackList.setOrderState(OrderManager.getInstance().getOrderState());
        trackList.onContentReady();
        trackList.setVisibility(VISIBLE);

        PreliminaryOrder order = OrderManager.getInstance().getPreliminaryOrder();

        // A stop index of -1 is set on the manager's own preliminary order, not on the list's
        // copy.
        if (order != null) {
            order.setStopIndex(-1);
        }

        if (listener != null) {
            // The panel's action is finishCurrentEdit, so the panel button closes the address
            // editor; dragging the main container is turned off while it is open.
            listener.setPanelState(true, this::finishCurrentEdit, doneButtonClicked, false);
            listener.setNextButtonEnabled(true);

            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(null, buttonText);
            listener.onEditViewOpened();
            listener.setMainContainerDraggingState(false);
        }
    }

    /**
     * End action of the fade from the payment view to the bonus view. The bonus view is seeded
     * with the payment view's current options so that unsaved payment edits carry over, and falls
     * back to a fresh copy from PaymentManager when there are none.
     */
    private void showBonusView() {
        if (bonusView != null) {
            PaymentOptionsForEdit options = paymentOptionsView != null ? paymentOptionsView.getPaymentOptions() : null;
            bonusView.setPaymentOptions(options != null ? options : createPaymentOptions());
            bonusView.onContentReady();
            bonusView.setAlpha(1);
            bonusView.setVisibility(VISIBLE);
        }

        // Marks the payment view's user data as not loaded again; finishCurrentEdit for BONUS and
        // onPaymentUpdateComplete set it back to true.
        if (paymentOptionsView != null) {
            paymentOptionsView.setUserDataLoadComplete(false);
        }

        if (listener != null) {
            listener.setPanelState(true, this::finishCurrentEdit, doneButtonClicked, false);
            listener.setNextButtonEnabled(true);
            listener.setCancelVisible(false);

            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(bonusView.getPaymentOptions(), buttonText);
            listener.onEditViewOpened();
            listener.refreshPaymentPanel();
        }
    }

    /**
     * End action of the fade into the phone editor; the editor works on a copy of the preliminary
     * order, and the number only reaches the manager's order in finishCurrentEdit and
     * applyCurrentEdit.
     */
    private void showPhoneView() {
        phoneView.setUpdatedOrder(copyOrderForEdit());
        phoneView.onContentReady();
        phoneView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setPanelState(true, this::finishCurrentEdit, doneButtonClicked, false);
            listener.setNextButtonEnabled(true);
            listener.setCancelVisible(false);

            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(null, buttonText);
            listener.onEditViewOpened();
        }
    }

    /**
     * End action of the fade into the comment editor, set up the same way as the phone editor, on
     * its own copy of the preliminary order.
     */
    private void showCommentView() {
        commentView.setUpdatedOrder(copyOrderForEdit());
        commentView.onContentReady();
        commentView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setPanelState(true, this::finishCurrentEdit, doneButtonClicked, false);
            listener.setNextButtonEnabled(true);
            listener.setCancelVisible(false);

            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(null, buttonText);
            listener.onEditViewOpened();
        }
    }

    /**
     * Fades the view being hidden to transparent and the view being shown to opaque, both over 150
     * ms. The hidden view is then set GONE and given back full alpha, so it is fully opaque the
     * next time it is made visible. When either view is null nothing happens and endAction never
     * runs; getViewToHide returns null for DETAIL or no session.
     */
    private void animateSwitch(View hide, View show, Runnable endAction) {
        if (hide != null && show != null) {
            hide.animate().alpha(0f).setInterpolator(new AccelerateInterpolator()).setDuration(150).withEndAction(() -> hideAndResetAlpha(hide)).start();
            show.setAlpha(0f);
            show.setVisibility(VISIBLE);
            show.animate().alpha(1f).setInterpolator(new AccelerateInterpolator()).setDuration(150).withEndAction(endAction).start();
        }
    }

    /**
     * Both fields are nulled after removing the callback, because setPreviousViewHandler only
     * schedules a new action when both are null.
     */
    private void cancelDelayedAction() {
        if (delayHandler != null && delayedAction != null) {
            delayHandler.removeCallbacks(delayedAction);
            delayHandler = null;
            delayedAction = null;
        }
    }

    /**
     * End action of the fade into the crew-group pager. The pager gets a copy of the preliminary
     * order and is positioned on that copy's tariff; with no preliminary order it keeps its
     * previous order and only reselects its current tariff. Unlike the other editors it shows the
     * cancel button and its own button text.
     */
    private void showCrewGroupView() {
        PreliminaryOrder order = copyOrderForEdit();

        if (order != null) {
            crewGroupPager.setUpdatedOrder(order);
            crewGroupPager.setSelectedCrewType(order.getCrewType());
        }

        crewGroupPager.selectCurrentCrewType();
        crewGroupPager.onContentReady();
        crewGroupPager.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setPanelState(true, this::finishCurrentEdit, doneButtonClicked, false);
            listener.setNextButtonEnabled(true);
            listener.setCancelVisible(true);

            String buttonText = getResources().getString(R.string.crew_group_list_select_group_button_msg);
            listener.setPaymentButton(null, buttonText);
            listener.onCrewGroupViewOpened();
        }
    }

    /**
     * Moves the session one level up after a commit: any editor opened from the detail view goes
     * back to DETAIL, SUGGESTED goes back to ADDRESSES and BONUS back to PAYMENTS. DETAIL has no
     * case and stays DETAIL; no session becomes DETAIL.
     */
    private void updateEditState() {
        if (currentParamEdit != null) {
            switch (currentParamEdit) {
                case ADDRESSES:
                case CREW_GROUP:
                case PAYMENTS:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                case TRANSPORTER:
                    currentParamEdit = CurrentParamEdit.DETAIL;
                    break;
                case SUGGESTED:
                    currentParamEdit = CurrentParamEdit.ADDRESSES;
                    break;
                case BONUS:
                    currentParamEdit = CurrentParamEdit.PAYMENTS;
                    break;
            }
        } else {
            currentParamEdit = CurrentParamEdit.DETAIL;
        }
    }

    /**
     * Unlike the other editors it shows the created current order rather than a copy of the
     * preliminary order, and uses the error dialog's button text.
     */
    private void showTransporterView() {
        transporterView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
        transporterView.onContentReady();
        transporterView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setPanelState(true, this::finishCurrentEdit, doneButtonClicked, false);
            listener.setNextButtonEnabled(true);
            listener.setCancelVisible(false);

            String buttonText = getResources().getString(R.string.app_error_dialog_btn);
            listener.setPaymentButton(null, buttonText);
            listener.onEditViewOpened();
        }
    }

    /**
     * Puts the edited number on the manager's preliminary order only when it differs from the
     * stored default; otherwise the default is set. For example, stored A and edited B gives B,
     * while an edited A or a null field gives A.
     */
    private void saveCurrentPhone() {
        if (phoneView != null) {
            String updatedPhone = phoneView.getPhoneNumber();
            String storedPhone = AppSettings.getInstance().getDefaultPhone();
            PreliminaryOrder preliminaryOrder = OrderManager.getInstance().getPreliminaryOrder();

            if (preliminaryOrder != null) {
                if (updatedPhone != null && !updatedPhone.equals(storedPhone)) {
                    preliminaryOrder.setPhone(updatedPhone);
                } else {
                    preliminaryOrder.setPhone(storedPhone);
                }
            }
        }
    }

    /**
     * Only for the suggested-address session: when the suggested address exists but is empty, it
     * is replaced by the order's previous address and the track list is redrawn.
     */
    private void updateSuggestedOrder() {
        if (currentParamEdit != null && currentParamEdit == CurrentParamEdit.SUGGESTED) {
            PreliminaryOrder order = OrderManager.getInstance().getPreliminaryOrder();

            if (order != null) {
                AddressBeforeCreating destination = order.getSuggestedAddress();

                if (destination != null && destination.isEmpty()) {
                    order.setSuggestedAddress(order.getPreviousAddress());
                    trackList.onContentReady();
                }
            }
        }
    }

    /**
     * End action of the fade into the payment view. It is seeded from the bonus view when that
     * holds options, so values from a finished bonus edit are kept; otherwise a fresh copy from
     * PaymentManager is used.
     */
    private void showPaymentView() {
        if (paymentOptionsView != null) {
            paymentOptionsView.setActive(true);

            PaymentOptionsForEdit options = bonusView != null ? bonusView.getPaymentOptions() : null;
            paymentOptionsView.setPaymentOptions(options != null ? options : createPaymentOptions());
            paymentOptionsView.onContentReady();
            paymentOptionsView.setAlpha(1);
            paymentOptionsView.setVisibility(VISIBLE);
        }

        if (listener != null) {
            listener.setPanelState(true, this::finishCurrentEdit, doneButtonClicked, false);
            listener.setNextButtonEnabled(true);
            listener.setCancelVisible(false);

            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(paymentOptionsView.getPaymentOptions(), buttonText);
            listener.onEditViewOpened();
            listener.refreshPaymentPanel();
        }
    }

    /**
     * Picks which crew view is visible for the container state. SELECTION without payment cards
     * shows only the message and returns, as do STATUS and any other or null state, so
     * placeholders are hidden only for EXPANDED, COLLAPSED and SELECTION with cards.
     */
    private void updateVisibilityByState() {
        if (animatingState == ContainerState.EXPANDED){

            availableCrewsPager.setVisibility(VISIBLE);
            crewSwipePager.setVisibility(GONE);
            comboCrewInfo.setVisibility(GONE);
            infoMessage.setVisibility(GONE);

        } else if (animatingState == ContainerState.SELECTION) {
            if (!OrderManager.getInstance().hasPaymentCards()) {

                comboCrewInfo.setVisibility(GONE);
                availableCrewsPager.setVisibility(GONE);
                crewSwipePager.setVisibility(GONE);
                infoMessage.setVisibility(VISIBLE);

                return;
            } else {

                availableCrewsPager.setVisibility(GONE);
                crewSwipePager.setVisibility(VISIBLE);
                infoMessage.setVisibility(GONE);
                comboCrewInfo.setVisibility(GONE);
            }
        } else if (animatingState == ContainerState.COLLAPSED){
            availableCrewsPager.setVisibility(GONE);
            crewSwipePager.setVisibility(GONE);
            comboCrewInfo.setVisibility(GONE);
            infoMessage.setVisibility(VISIBLE);
        } else if (animatingState == ContainerState.STATUS){
            availableCrewsPager.setVisibility(GONE);
            crewSwipePager.setVisibility(GONE);
            infoMessage.setVisibility(GONE);
            comboCrewInfo.setVisibility(VISIBLE);
            return;
        } else {
            return;
        }

        hideSuggestionViews();
    }

    private void setupSwipePagerListeners() {

        crewSwipePager.setListener(this);
        crewSwipePager.setOnViewPagerClickListener(this::selectCrewFromPager);
    }

    /**
     * End action of the fade into the order-time editor, which works on a copy; it also switches
     * the scroll indicators off.
     */
    private void showPreOrderView() {

        preOrderView.setUpdatedOrder(copyOrderForEdit());
        preOrderView.onContentReady();
        preOrderView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setPanelState(true, this::finishCurrentEdit, doneButtonClicked, false);
            listener.setNextButtonEnabled(true);
            listener.setCancelVisible(false);
            listener.onScrollStateChanged(false, false);

            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(null, buttonText);
        }
    }

    private void hideCrewPagers() {

        availableCrewsPager.setVisibility(GONE);
        crewSwipePager.setVisibility(GONE);
    }

    /**
     * Builds a fresh editable copy of PaymentManager's options on each call, or returns null when
     * the manager has none; callers pass that null straight to the views.
     */
    private PaymentOptionsForEdit createPaymentOptions() {
        PaymentOptionsForEdit options = null;
        PaymentOptions fromManager = PaymentManager.getInstance().getPaymentOptions();

        if (fromManager != null) {
            options = new PaymentOptionsForEdit(fromManager);
        }

        return options;
    }

    /**
     * End action of the fade into the requirements editor; the view is made active before its
     * content is loaded.
     */
    private void showRequirementsView() {

        requirementsView.setUpdatedOrder(copyOrderForEdit());
        requirementsView.setVisibility(VISIBLE);
        requirementsView.setActive(true);
        requirementsView.onContentReady();

        if (listener != null) {
            listener.setPanelState(true, this::finishCurrentEdit, doneButtonClicked, false);
            listener.setNextButtonEnabled(true);
            listener.setCancelVisible(false);

            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(null, buttonText);
        }
    }

    /**
     * Refreshes the crew area for the view state: a created order shows its crew card, auto search
     * shows the searching text in bold, and crew selection reloads the crew list in the normal
     * font. Other states change nothing.
     */
    private void updateOrderStateView() {
        if (orderState != null) {
            switch (orderState) {
                case UPDATING_CREATED_ORDER_STATE:
                    hideInfoMessage();
                    showOrderCrewInfo();
                    setHeaderBoldFont();
                    break;
                case ORDER_AUTO_SEARCH:
                    resetAutoSearch();
                    setAutoSearchText(true);
                    setHeaderBoldFont();
                    break;
                case SELECTING_AVAILABLE_CREW:
                    updateAvailableCrews();
                    setHeaderNormalFont();
                    break;
            }
        }
    }

    /**
     * End action of the fade from the track list to the suggested-address list; the track list is
     * hidden and the suggestions start from the track list's edited order, not from the manager's.
     */
    private void showSuggestedView() {
        orderDetail.setVisibility(GONE);
        trackList.setVisibility(GONE);
        trackList.onContentReady();

        suggestedAddresses.setUpdatedOrder(trackList.getUpdatedOrder());
        suggestedAddresses.onContentReady();
        suggestedAddresses.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setPanelState(false, this::finishCurrentEdit, doneButtonClicked, false);
            listener.setNextButtonEnabled(true);
            listener.onSuggestedViewOpened();

            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(null, buttonText);
        }
    }

    /**
     * With a listener set, clears the edit session when there is no current order or a reset was
     * requested, consuming that request. Placeholders are hidden only when an order exists, and
     * both crew pagers are always hidden.
     */
    private void resetAutoSearch() {
        if (listener != null) {
            if (OrderManager.getInstance().getCurrentOrder() == null || autoSearchRequested) {
                autoSearchRequested = false;
                currentParamEdit = null;
            }
        }

        if (OrderManager.getInstance().getCurrentOrder() != null) {
            hideSuggestionViews();
        }

        hideCrewPagers();
    }

    /**
     * True only when a current order exists and its source point, which is a crew, is set.
     */
    private boolean hasAssignedCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return (order != null) ? order.getSourcePoint() != null : false;
    }

    /**
     * Run 750 ms after leaving the payment view without Done; it deactivates the view and reloads
     * PaymentManager's stored options, dropping whatever was changed there.
     */
    private void hidePaymentView() {
        if (paymentOptionsView != null) {

            paymentOptionsView.setActive(false);
            paymentOptionsView.setPaymentOptions(createPaymentOptions());
            paymentOptionsView.onContentReady();

        }
    }

    /**
     * Delayed counterpart for the bonus view: it reloads the payment view's options, or
     * PaymentManager's when there are none.
     */
    private void hideBonusView() {
        if (bonusView != null) {
            PaymentOptionsForEdit options = paymentOptionsView != null ? paymentOptionsView.getPaymentOptions() : null;
            bonusView.setPaymentOptions(options != null ? options : createPaymentOptions());
            bonusView.onContentReady();
        }
    }

    /**
     * Loads the crew list for the current tab into the swipe pager and chooses the selected crew.
     * The first crew of the list is auto-selected unless the user swiped to one, and only when the
     * manager has crews or the order state is driver_refused; otherwise the selection is cleared.
     * The new list is remembered for the next call, then header and visibility are refreshed.
     */
    private void updateAvailableCrews() {
        OrderManager manager = OrderManager.getInstance();
        AppConfig config = AppConfig.getInstance();
        Crew crew = manager.getDraftCrew();
        List<Crew> crewList = null;

        if (hasPreOrderDriver()) {
            crewSwipePager.setVisibility(VISIBLE);
        }

        comboCrewInfo.setVisibility(GONE);

        if (currentTab.equals(CrewSort.NEAREST)) {
            crewList = config.getNearestCrews();
        } else if (currentTab.equals(CrewSort.MOST_RATED)) {
            crewList = config.getMostRatedCrews();
        } else if (currentTab.equals(CrewSort.FAVOURITE)) {
            crewList = config.getFavouriteCrews();
        }

        // For example, on the nearest tab with crews [c1, c2], no swipe selection and the manager
        // reporting crews, c1 becomes the crew and is selected if it was not already.
        if ((!listItemSelected && crewList != null && !crewList.isEmpty() && manager.hasCrews()) || (!listItemSelected && manager.getOrderState() != null && manager.getOrderState().equals("driver_refused") && crewList != null && !crewList.isEmpty())) {
            crew = crewList.get(0);

            if (!manager.isCrewSelected(crew)) {
                manager.setSelectedCrew(crew);
            }
        } else {
            manager.setSelectedCrew(null);
        }

        // Logs the tab, the crew and a description of the list through ErrorReporter.
        ErrorReporter.getInstance().log(OrderContentView.class, formatCrewInfo(crew, crewList));

        if (this.crewList != null && crew != null && !config.containsCrew(this.crewList, crew)) {
            if (!this.crewList.isEmpty()) {

                if (listener != null) {
                    listener.setSelectedCrew(crew);
                }

            } else {

                if (listener != null) {
                    listener.setSelectedCrew(null);
                }
            }
        }

        // The listener is always reset here, so after this call it holds a crew only when the
        // branch below finds a selection already in the pager.
        if (listener != null) {
            listener.setSelectedCrew(null);
        }

        if (crewList != null) {
            // When the list differs from the previous one, the pager gets the new items and the
            // manager's selection is cleared again, so an auto-selected crew stays selected in the
            // manager only when the list is unchanged.
            if (!config.isSameList(this.crewList, crewList)) {
                crewSwipePager.setItems(crewList);
                manager.setSelectedCrew(null);
            }
        } else {
            this.crewList = null;
            crewSwipePager.setItems(null);

            if (listener != null) {
                listener.setSelectedCrew(null);
            }
        }

        // If the pager already has a selection, it is moved to the chosen crew when the ids differ
        // and the listener is told about that crew; with no selection, the items are set again
        // only when the crew is found in the list.
        if (crew != null) {

            if (crewSwipePager.getSelectedItem() == null) {

                Crew existing = config.findCrew(crewList, crew);

                if (existing != null) {
                    crewSwipePager.setItems(crewList);
                }
            } else {

                if (crewSwipePager.getSelectedItem().getId() != crew.getId()) {
                    crewSwipePager.setSelectedItem(crew);
                }

                if (listener != null) {
                    listener.setSelectedCrew(crew);
                }
            }
        }
        // Stored last so the isSameList and containsCrew checks above compared against the list
        // from the previous call.
        this.crewList = crewList;
        setHeaderSearching(true);
        updateVisibilityByState();
    }

    private String formatCrewInfo(Crew crew, List<Crew> crewList) {
        return String.format(contentInfoFormat, currentTab, crew, ErrorReporter.getInstance().describeCrews(crewList));
    }

    /**
     * Back action handed to the listener by openSuggestedAddresses; it runs the same closing fade
     * as finishCurrentEdit, with applyCurrentEdit as its end action.
     */
    private void animateEditTransition() {
        animateSwitch(getViewToHide(), getViewToShow(), getFinishClickHandler());
    }

    /**
     * Shows the crew card for a created order. The order's own crew (its source point) wins over
     * the draft crew. Either becomes a one-element list for the swipe pager, and the draft crew is
     * copied into the order when the order has no source point. Both pagers end hidden; the card
     * is shown only when no edit session is open.
     */
    private void showOrderCrewInfo() {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        Crew sourceCrew = (order != null && order.getSourcePoint() != null) ? order.getSourcePoint(): null;
        Crew selectedCrew = orderManager.getDraftCrew();

        if (sourceCrew != null) {
            crewList = new ArrayList<>();
            crewList.add(sourceCrew);
            orderManager.setSelectedCrew(sourceCrew);
            comboCrewInfo.setContent(order);
            crewsPagerPlaceholder.setVisibility(GONE);
            singleLinePlaceholder.setVisibility(GONE);
            doubleLinePlaceholder.setVisibility(GONE);
            comboCrewInfo.onContentReady();

            // The second check below shows the card whenever no session is open, so this listener
            // check only matters for ordering.
            if (listener != null && !listener.isOrderEditOpened() && currentParamEdit == null) {

                if (comboCrewInfo != null) {
                    comboCrewInfo.setVisibility(VISIBLE);
                }
            }

            if (currentParamEdit == null) {
                if (comboCrewInfo != null) {
                    comboCrewInfo.setVisibility(VISIBLE);
                    if (comboCrewInfo.getAlpha() != 1f) {
                        comboCrewInfo.setAlpha(1f);
                    }
                }
            }
        } else if (selectedCrew != null) {
            crewList = new ArrayList<>();
            crewList.add(selectedCrew);
            if (order != null && order.getSourcePoint() == null) {
                order.setSourcePoint(selectedCrew);
            }
            comboCrewInfo.setContent(order);
            comboCrewInfo.onContentReady();

            if (currentParamEdit == null) {
                comboCrewInfo.setVisibility(VISIBLE);
            }
        }

        if (crewList != null && !crewList.isEmpty()) {
            crewSwipePager.setItems(crewList);
        }

        if (OrderManager.getInstance().isOrderActive()) {
            orderActive = true;
        }

        // The header shows searching only while OrderManager reports the order active; orderActive
        // itself is only set to true here.
        setHeaderSearching(OrderManager.getInstance().isOrderActive());

        crewSwipePager.setVisibility(GONE);

        // With no edit open the message is hidden; otherwise the single-line placeholder and the
        // message are shown in place of the crew views.
        if (listener != null && !listener.isOrderEditOpened()) {
            infoMessage.setVisibility(GONE);
        } else {
            singleLinePlaceholder.setVisibility(VISIBLE);
            infoMessage.setVisibility(VISIBLE);
        }

        availableCrewsPager.setVisibility(GONE);
        hideCrewPagers();

        // Once an inactive order has a crew and either an assigned crew or a pending auto search,
        // the pending flag and the edit session are cleared.
        if (!OrderManager.getInstance().isOrderActive() && (sourceCrew != null || selectedCrew != null)
                && listener != null && (hasAssignedCrew() || autoSearchPending)) {
            orderActive = false;
            autoSearchPending = false;
            currentParamEdit = null;
        }
    }

    /**
     * Reacts to server state changes while an order editor is open. For crew_assigned and
     * crew_at_place the crew-group, requirements, comment, order-time and phone editors fade back
     * to the detail view; for client_inside, waiting_confirm and driver_refused the panel is also
     * closed. currentParamEdit itself is left as it was, and other editors stay open.
     */
    private void updateOrderStateTransition() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            String state = order.getState();
            if (state != null && !state.isEmpty()) {
                switch (state) {
                    case "crew_assigned":
                    case "crew_at_place":
                        if (currentParamEdit == CurrentParamEdit.CREW_GROUP ||  currentParamEdit == CurrentParamEdit.REQUIREMENTS || currentParamEdit == CurrentParamEdit.COMMENT || currentParamEdit == CurrentParamEdit.ORDER_TIME || currentParamEdit == CurrentParamEdit.PHONE) {
                            animateSwitch(getViewToHide(), orderDetail, null);
                        }
                        break;
                    case "client_inside":
                    case "waiting_confirm":
                    case "driver_refused":
                        if (currentParamEdit == CurrentParamEdit.CREW_GROUP || currentParamEdit == CurrentParamEdit.REQUIREMENTS || currentParamEdit == CurrentParamEdit.COMMENT || currentParamEdit == CurrentParamEdit.ORDER_TIME || currentParamEdit == CurrentParamEdit.PHONE) {
                            animateSwitch(getViewToHide(), orderDetail, this::closeEditSession);
                        }
                        break;
                }
            }
        }
    }

    /**
     * End action of the hiding fade; alpha goes back to 1 so the next show starts fully opaque.
     */
    private static void hideAndResetAlpha(View view) {
        view.setVisibility(GONE);
        view.setAlpha(1f);
    }

    private static void invokeCallback(BaseOrderActivity.Callback callback) {
        if (callback != null) {
            callback.execute();
        }
    }

    private void hideInfoMessage() {
        infoMessage.setVisibility(GONE);
    }

    /**
     * Closes the host's panel and cancel button without changing the edit session.
     */
    private void closeEditSession() {
        if (listener != null) {
            listener.setCancelVisible(false);
            listener.setPanelState(false, null, doneButtonClicked, false);
        }
    }

    /**
     * Hides every editor together with the cost text and its progress bar; the detail view is left
     * as it is.
     */
    private void hideAllEditViews() {
        trackList.setVisibility(GONE);
        suggestedAddresses.setVisibility(GONE);
        crewGroupPager.setVisibility(GONE);
        paymentOptionsView.setVisibility(GONE);
        bonusView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        costProgress.setVisibility(GONE);
        preliminaryCostText.setVisibility(GONE);
        transporterView.setVisibility(GONE);
    }

    /**
     * The comment and phone editors hide the keyboard from their own views; every other state,
     * including no session, hides it through this view. hideSoftKeyboard is the inherited method
     * and is not defined here.
     */
    private void hideEditorKeyboard() {
        BaseOverScrollView hideTarget = null;

        if (currentParamEdit == CurrentParamEdit.COMMENT) {
            hideTarget = commentView;

            if (hideTarget == null) {
                return;
            }
        } else if (currentParamEdit == CurrentParamEdit.PHONE) {
            hideTarget = phoneView;

            if (hideTarget == null) {
                return;
            }
        } else {
            hideTarget = OrderContentView.this;
        }

        hideSoftKeyboard(hideTarget);
    }

    /**
     * Returns the open editor only while OrderManager reports an active order; otherwise, and for
     * DETAIL or no session, it returns the detail view.
     */
    private View getCurrentEditView() {
        View view = orderDetail;

        if (currentParamEdit != null && OrderManager.getInstance().isOrderActive()) {
            switch (currentParamEdit) {
                case ADDRESSES:
                    view = trackList;
                    break;
                case COMMENT:
                    view = commentView;
                    break;
                case CREW_GROUP:
                    view = crewGroupPager;
                    break;
                case PAYMENTS:
                    view = paymentOptionsView;
                    break;
                case REQUIREMENTS:
                    view = requirementsView;
                    break;
                case PHONE:
                    view = phoneView;
                    break;
                case ORDER_TIME:
                    view = preOrderView;
                    break;
                case TRANSPORTER:
                    view = transporterView;
                    break;
                case SUGGESTED:
                    view = suggestedAddresses;
                    break;
                case BONUS:
                    view = bonusView;
                    break;
            }
        }

        return view;
    }

    /**
     * Every closing fade ends by committing the edit through applyCurrentEdit.
     */
    private Runnable getFinishClickHandler() {
        return this::applyCurrentEdit;
    }

    /**
     * The view a closing fade hides, matching the open editor. DETAIL and no session give null,
     * and animateSwitch then does nothing, its end action included.
     */
    private View getViewToHide() {
        View viewToHide = null;

        if (currentParamEdit != null) {
            switch (currentParamEdit) {
                case ADDRESSES:
                    viewToHide = trackList;
                    break;
                case COMMENT:
                    viewToHide = commentView;
                    break;
                case CREW_GROUP:
                    viewToHide = crewGroupPager;
                    break;
                case PAYMENTS:
                    viewToHide = paymentOptionsView;
                    break;
                case REQUIREMENTS:
                    viewToHide = requirementsView;
                    break;
                case PHONE:
                    viewToHide = phoneView;
                    break;
                case ORDER_TIME:
                    viewToHide = preOrderView;
                    break;
                case TRANSPORTER:
                    viewToHide = transporterView;
                    break;
                case SUGGESTED:
                    viewToHide = suggestedAddresses;
                    break;
                case BONUS:
                    viewToHide = bonusView;
                    break;
            }
        }

        return viewToHide;
    }

    /**
     * The view a closing fade reveals: the detail view for editors opened from it, the track list
     * when leaving the suggested list, and the payment view when leaving the bonus editor.
     */
    private View getViewToShow() {
        View viewToShow = orderDetail;

        if (currentParamEdit != null) {
            switch (currentParamEdit) {
                case ADDRESSES:
                case REQUIREMENTS:
                case COMMENT:
                case CREW_GROUP:
                case PAYMENTS:
                case PHONE:
                case ORDER_TIME:
                case TRANSPORTER:
                    viewToShow = orderDetail;
                    break;
                case SUGGESTED:
                    viewToShow = trackList;
                    break;
                case BONUS:
                    viewToShow = paymentOptionsView;
                    break;
            }
        }

        return viewToShow;
    }

    private void hideSuggestionViews() {
        crewsPagerPlaceholder.setVisibility(GONE);
        singleLinePlaceholder.setVisibility(GONE);
        doubleLinePlaceholder.setVisibility(GONE);
    }

    /**
     * Derives the initial container state from AppConfig: collapsed gives COLLAPSED and anything
     * else EXPANDED.
     */
    private void updateContainerState() {
        ContainerState animatingState = AppConfig.getInstance().isCollapsed() ? ContainerState.COLLAPSED : ContainerState.EXPANDED;
        setAnimatingContainerState(animatingState);
    }

    private void setupCommentView() {
        if (commentView != null) {
            commentView.setListener(this);
            commentView.setWorkMode(MenuCommentView.OrderState.CREATED_ORDER);
        }
    }

    /**
     * The pager's page indicator is the activity's tab layout, and it is only attached when the
     * view lives inside SelectCrewActivity.
     */
    private void setupCrewGroupView() {
        if (crewGroupPager != null) {
            crewGroupPager.setListener(this);
            crewGroupPager.setWorkMode(CrewGroupDetailInfoPagerView.WorkMode.ORDER_EDIT);

            if (getContext() instanceof SelectCrewActivity) {
                SelectCrewActivity activity = (SelectCrewActivity) getContext();
                crewGroupPager.setIndicator(activity.getTabLayout());
            }
        }
    }

    private void setupDetailView() {
        orderDetail.setListener(this);
    }

    private void setupPhoneView() {
        if (phoneView != null) {
            phoneView.setListener(this);
            phoneView.setWorkMode(MenuCommentView.OrderState.CREATED_ORDER);
        }
    }

    private void setupPreOrderView() {
        if (preOrderView != null) {
            preOrderView.setListener(this);
            preOrderView.setWorkMode(MenuCommentView.OrderState.CREATED_ORDER);
            preOrderView.setupLayout();
        }
    }

    /**
     * The requirements editor is loaded with a copy of the preliminary order already at inflate
     * time, unlike the other editors, which load when opened.
     */
    private void setupRequirementsView() {
        if (requirementsView != null) {
            requirementsView.setListener(this);
            requirementsView.setWorkMode(MenuSelectRequirementsListView.WorkMode.CREATED_ORDER);
            requirementsView.setUpdatedOrder(copyOrderForEdit());
            requirementsView.onContentReady();
        }
    }

    private void setupAddressesView() {
        suggestedAddresses.setListener(this);
        suggestedAddresses.setVisibility(GONE);
        suggestedAddresses.setWorkMode(MenuComboAddressesView.WorkMode.ORDER_EDIT);
        suggestedAddresses.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        suggestedAddresses.reloadSavedAddresses(false);
    }

    private void setupTrackList() {
        trackList.setListener(this);
        trackList.setDisplayType(MenuTrackListView.TrackListMode.CREATED_ORDER);
        trackList.setVisibility(GONE);
    }

    /**
     * Callback the listener runs when the suggested-address search closes. It sets the back action
     * to the closing fade, hides the suggestions, puts the session back to ADDRESSES with the
     * track list visible, and clears addressSearchOpened so the next finishCurrentEdit closes
     * normally. Without a listener nothing happens.
     */
    private void openSuggestedAddresses() {
        if (listener != null) {

            listener.setBackAction(this::animateEditTransition);
            suggestedOpened = false;

            if (suggestedAddresses != null) {
                suggestedAddresses.onContentReady();
                suggestedAddresses.setVisibility(GONE);
                currentParamEdit = CurrentParamEdit.ADDRESSES;
            }

            if (trackList != null) {

                trackList.setVisibility(VISIBLE);
                trackList.onContentReady();
            }

            addressSearchOpened = false;
        }
    }

    /**
     * Writes the searching or pre-order text into the message. It does nothing while OrderManager
     * allows cancelling the order or the message is missing, and with no current order only when
     * updateMessage is true. A pending payment status shows the suggested message instead and
     * returns before the visibility line.
     */
    private void setAutoSearchText(boolean updateMessage) {
        if (!OrderManager.getInstance().canCancelOrder() && infoMessage != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            Order2 draft = OrderManager.getInstance().getDraft();

            if (order != null || updateMessage) {

                // Pre-orders get a two-line text with the formatted time, taken from the current
                // order when there is one and otherwise from the draft's order time.
                if ((order != null && order.isPreorder()) || (draft != null && draft.isPreorder())) {
                    String text = getContext().getString(R.string.pre_order_accepted_message, order != null
                            ? DateParser.formatPreorderTime(order, true) : DateParser.formatPreorderTime(draft.getOrderTime(), true));
                    infoMessage.setText(text);
                    infoMessage.setLines(2);
                    infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
                } else {

                    if (OrderManager.getInstance().isPaymentStatusPending()) {
                        // With a pending payment the suggested message is shown except in the
                        // expanded state, where the message is left unchanged.
                        if (animatingState != ContainerState.EXPANDED) {
                            showSuggestedMessage();
                        }

                        return;
                    } else {
                        infoMessage.setText(R.string.order_list_state_auto_search);
                        infoMessage.setLines(1);
                        infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
                    }
                }

                infoMessage.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Schedules one callback 750 ms ahead on a Handler created here. A second request while one is
     * pending is ignored, and cancelDelayedAction, run at the start of each non-search
     * finishCurrentEdit, removes it again.
     */
    private void setPreviousViewHandler(BaseOrderActivity.Callback callback) {
        if (delayHandler == null && delayedAction == null) {
            delayHandler = new Handler();
            delayedAction = () -> invokeCallback(callback);
            delayHandler.postDelayed(delayedAction, 750);
        }
    }

    /**
     * Binds every child view from the inflated layout and gives the views that need them their
     * listener, display mode and the shared disposables. Both progress bars start GONE, and the
     * cost text starts INVISIBLE so it keeps its space in the layout.
     */
    private void bindViews() {
        rootView = findViewById(R.id.root_view);
        crewsPagerPlaceholder = findViewById(R.id.crews_pager_placeholder);
        singleLinePlaceholder = findViewById(R.id.single_line_placeholder);
        doubleLinePlaceholder = findViewById(R.id.double_line_placeholder);
        crewSwipePager = findViewById(R.id.horizontal_swipe_stack_view);
        comboCrewInfo = findViewById(R.id.available_crews_info_view);
        comboCrewInfo.attachOrder(disposables);
        infoMessage = findViewById(R.id.info_message);
        updateProgress = findViewById(R.id.order_update_progress);
        updateProgress.setVisibility(GONE);
        costProgress = findViewById(R.id.cost_load_progress);
        costProgress.setVisibility(GONE);
        preliminaryCostText = findViewById(R.id.preliminary_cost_value_text_view);
        preliminaryCostText.setVisibility(INVISIBLE);
        availableCrewsPager = findViewById(R.id.available_crews_pager_view);
        availableCrewsPager.setListener(this);
        orderDetail = findViewById(R.id.order_detail_view);
        orderDetail.setDisposable(disposables);
        trackList = findViewById(R.id.menu_track_list_view);
        suggestedAddresses = findViewById(R.id.suggested_addresses_view);
        crewGroupPager = findViewById(R.id.crew_groups_pager_view);
        paymentOptionsView = findViewById(R.id.payments_view);
        paymentOptionsView.setListener(this);
        paymentOptionsView.setViewState(PaymentOptionsScreen.ORDER_EDIT);
        bonusView = findViewById(R.id.bonus_view);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.EDIT_ORDER);
        bonusView.setListener(this);
        requirementsView = findViewById(R.id.requirements_view);
        commentView = findViewById(R.id.comment_view);
        phoneView = findViewById(R.id.phone_view);
        preOrderView = findViewById(R.id.pre_order_view);
        transporterView = findViewById(R.id.transporter_view);
    }

    private void sendCrewSwipeEvent() {
        Analytics.getInstance().logEventWithParams("on_crew_swipe", new Bundle());
    }

    private void sendCrewSelectEvent() {
        Analytics.getInstance().logEventWithParams("on_crew_select_from_list", new Bundle());
    }

    /**
     * Reads the same tab-dependent AppConfig list as updateAvailableCrews; true only when that
     * list is non-null and non-empty.
     */
    private boolean hasAvailableCrews() {
        List<Crew> crewList = null;
        AppConfig config = AppConfig.getInstance();

        if (currentTab.equals(CrewSort.NEAREST)) {
            crewList = config.getNearestCrews();
        } else if (currentTab.equals(CrewSort.MOST_RATED)) {
            crewList = config.getMostRatedCrews();
        } else if (currentTab.equals(CrewSort.FAVOURITE)) {
            crewList = config.getFavouriteCrews();
        }

        return crewList != null && !crewList.isEmpty();
    }

    /**
     * True only for DETAIL and SUGGESTED; every other editor is excluded explicitly and no session
     * gives false. applyCurrentEdit uses it to decide whether the panel stays enabled with the
     * address action.
     */
    private boolean isFinishable() {
        return currentParamEdit != null &&
                currentParamEdit != CurrentParamEdit.ADDRESSES &&
                currentParamEdit != CurrentParamEdit.CREW_GROUP &&
                currentParamEdit != CurrentParamEdit.PAYMENTS &&
                currentParamEdit != CurrentParamEdit.BONUS &&
                currentParamEdit != CurrentParamEdit.REQUIREMENTS &&
                currentParamEdit != CurrentParamEdit.COMMENT &&
                currentParamEdit != CurrentParamEdit.PHONE &&
                currentParamEdit != CurrentParamEdit.ORDER_TIME &&
                currentParamEdit != CurrentParamEdit.TRANSPORTER;
    }

    /**
     * Opens the map search for suggested addresses. The session becomes SUGGESTED, and once the
     * listener opens the search, addressSearchOpened makes the next finishCurrentEdit return to
     * the track list through openSuggestedAddresses. ServiceState is paused and analytics is
     * flushed before the event is logged.
     */
    @Override
    public void onOpenMapClick() {
        hideEditorKeyboard();

        currentParamEdit = CurrentParamEdit.SUGGESTED;
        suggestedOpened = true;

        if (listener != null) {
            listener.setSuggestedAddresses(addressDirection, suggestedAddresses.getUpdatedOrder(), this::openSuggestedAddresses);
            addressSearchOpened = true;
        }

        ServiceState.getInstance().setPaused(true);
        Analytics.getInstance().flush();
        Analytics.getInstance().logEventWithParams("on_map_search_tab_select", new Bundle());
    }

    public void setAutoSearchPending() {
        autoSearchPending = true;
    }

    /**
     * Same pattern as the other editor clicks: it is ignored while the order is updating, the crew
     * views turn INVISIBLE so they keep their space, the session is set before the fade so the end
     * action and finishCurrentEdit see it, and showPreOrderView fills the editor when the fade
     * ends.
     */
    @Override
    public void onOrderTimeClicked() {
        if (orderUpdating) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentParamEdit = CurrentParamEdit.ORDER_TIME;
        paymentOptionsView.setActive(false);
        animateSwitch(orderDetail, preOrderView, this::showPreOrderView);
    }


    public boolean isSuggestedEdit() {
        return currentParamEdit != null && currentParamEdit == CurrentParamEdit.SUGGESTED;
    }

    public void hideCrewViews() {
        crewSwipePager.setVisibility(GONE);
        comboCrewInfo.setVisibility(GONE);
    }

    /**
     * After an address is picked the track list is redrawn and the suggested session is closed
     * through finishCurrentEdit.
     */
    @Override
    public void onAddressChosen() {
        if(trackList!= null) {
            trackList.onContentReady();
        }

        finishCurrentEdit();
    }

    public boolean isCommentEdit() {
        return currentParamEdit != null && currentParamEdit == CurrentParamEdit.COMMENT;
    }

    public void setCrewListPending() {
        crewListRequested = true;
    }

    @Override
    public void onRoundTripCreated() {

    }

    public boolean isCrewGroupEdit() {
        return currentParamEdit != null && currentParamEdit == CurrentParamEdit.CREW_GROUP;
    }

    /**
     * Changes only the text, font and minimum height; the message's visibility is left as it is.
     */
    public void showNoCrewsMessage() {
        if (infoMessage != null) {
            setHeaderNormalFont();
            infoMessage.setText(R.string.available_crews_no_available_crews);
            infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
        }
    }

    @Override
    public boolean isOrderEditOpened() {
        // Delegates to the host; false without a listener.
        return (listener != null) ? listener.isOrderEditOpened() : false;
    }

    public boolean isDetailEdit() {
        return (currentParamEdit != null) ? currentParamEdit == CurrentParamEdit.DETAIL : false;
    }

    /**
     * True only while a real editor, not the plain detail view, is open.
     */
    public boolean isEditing() {
        return currentParamEdit != null && currentParamEdit != CurrentParamEdit.DETAIL;
    }

    /**
     * Only cancels the crew card's loading; it does not reload it.
     */
    public void refreshCrewInfo() {
        comboCrewInfo.cancelLoading();
    }

    /**
     * Opens the payment editor. The bonus view is hidden first, and the payment view's user data
     * is marked not loaded until a bonus close or onPaymentUpdateComplete sets it again.
     */
    @Override
    public void onPaymentsClicked() {
        if (orderUpdating) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentParamEdit = CurrentParamEdit.PAYMENTS;
        infoMessage.setVisibility(GONE);
        paymentOptionsView.setUserDataLoadComplete(false);
        bonusView.setVisibility(GONE);
        animateSwitch(orderDetail, paymentOptionsView, this::showPaymentView);
    }

    public boolean isPhoneEdit() {
        return currentParamEdit != null && currentParamEdit == CurrentParamEdit.PHONE;
    }

    public void setOrderActive() {
        orderActive = true;
    }

    /**
     * Opens the suggested addresses for the departure, only while departureAllowed is set and
     * OrderManager reports an active order.
     */
    @Override
    public void onDepartureSelected() {
        if (departureAllowed && OrderManager.getInstance().isOrderActive()) {

            addressDirection = SavedAddressType.DEPARTURE;

            if (suggestedAddresses != null) {
                suggestedAddresses.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
            }

            openSuggestedEdit();
        }
    }

    /**
     * Opens the address editor by fading from the detail view to the track list; showTrackList
     * loads the list once the fade ends.
     */
    @Override
    public void onAddressesClicked() {
        if (orderUpdating) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentParamEdit = CurrentParamEdit.ADDRESSES;
        suggestedAddresses.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        paymentOptionsView.setActive(false);
        animateSwitch(orderDetail, trackList, this::showTrackList);
    }

    public boolean isRequirementsEdit() {
        return currentParamEdit != null && currentParamEdit == CurrentParamEdit.REQUIREMENTS;
    }

    /**
     * Zero when the crew card has been released.
     */
    public int getCrewInfoHeight() {
        return (comboCrewInfo != null) ? AnimationUtils.measureHeight(comboCrewInfo) : 0;
    }

    /**
     * Opens the suggested addresses for an arrival with the STOP display type; onStopSelected uses
     * the ARRIVAL display type for the same direction.
     */
    @Override
    public void onArrivalSelected() {
        if (OrderManager.getInstance().isOrderActive()) {

            addressDirection = SavedAddressType.ARRIVAL;

            if (suggestedAddresses != null) {
                suggestedAddresses.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
            }

            openSuggestedEdit();
        }
    }

    public boolean isEditCleared() {
        return currentParamEdit == null;
    }

    public void setDetailEdit() {
        currentParamEdit = CurrentParamEdit.DETAIL;
    }

    public void clearEditState() {
        currentParamEdit = null;
    }

    @Override
    public void onCommentClicked() {
        if (orderUpdating) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentParamEdit = CurrentParamEdit.COMMENT;
        paymentOptionsView.setActive(false);
        animateSwitch(orderDetail, commentView, this::showCommentView);
    }

    /**
     * Only for paid orders: true shows the cost progress and keeps the cost text INVISIBLE so it
     * holds its space, false hides the progress and shows the text. Unpaid orders are not changed.
     */
    public void updateCostVisibility(boolean visible) {
        if (OrderManager.getInstance().isOrderPaid()) {
            costProgress.setVisibility(visible ? VISIBLE : GONE);
            preliminaryCostText.setVisibility(visible ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    public void onPrevious() {

    }

    /**
     * The host owns the searching indicator; without a listener this does nothing.
     */
    public void setHeaderSearching(boolean searching) {
        if (listener != null) {
            listener.setSearching(searching);
        }
    }

    /**
     * Shows only the message when an order edit is open, and nothing when none is; all crew views
     * are hidden in both cases.
     */
    public void showInfoOnlyState() {
        if (listener != null && !listener.isOrderEditOpened()) {
            infoMessage.setVisibility(GONE);
        } else {
            infoMessage.setVisibility(VISIBLE);
        }

        comboCrewInfo.setVisibility(GONE);
        availableCrewsPager.setVisibility(GONE);
        crewSwipePager.setVisibility(GONE);
    }

    /**
     * Outside an order edit it shows the no-crews text. Inside one it shows the auto-search text
     * instead, and hides the crew card when the current order is new or the driver refused.
     */
    public void showNoCrewsInfo() {
        if (infoMessage != null) {
            if (listener != null && !listener.isOrderEditOpened()) {
                setHeaderNormalFont();
                infoMessage.setText(R.string.available_crews_no_available_crews);
                infoMessage.setVisibility(VISIBLE);
                infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            } else {
                infoMessage.setText(R.string.order_list_state_auto_search);
                infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
                infoMessage.setVisibility(VISIBLE);

                Order order = OrderManager.getInstance().getCurrentOrder();
                String state = order != null ? order.getState() : null;

                if (state != null && (state.equals("new") || state.equals("driver_refused"))) {
                    comboCrewInfo.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Shows the preliminary cost for paid orders, looked up by the preliminary order's tariff. A
     * tilde marks an estimate: for example a non-fixed tariff costing 350 shows a tilde followed
     * by the formatted 350, while a fixed tariff or a cost of 0 shows no tilde. Missing orders or
     * tariff return early and leave the progress as it is; otherwise the progress always ends
     * hidden.
     */
    public void updatePreliminaryCost() {
        if (OrderManager.getInstance().isOrderPaid()) {
            PreliminaryOrder preliminary = OrderManager.getInstance().getPreliminaryOrder();
            Order order = OrderManager.getInstance().getCurrentOrder();

            if (preliminary == null || order == null) {
                return;
            }

            OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
            CrewType crewType = preliminary.getCrewType();

            if (crewType == null) {
                return;
            }

            OrderPreliminaryInfo.CrewTypeCost cost = info.getCostFor(crewType);
            String tilde = crewType.isFixedPrice() || cost.getCost() <= 0 ? "" : "~";
            String value = PaymentManager.getInstance().formatPrice(cost.getCost());
            preliminaryCostText.setText(String.format("%1$s%2$s", tilde, value));
            preliminaryCostText.setVisibility(VISIBLE);
        } else {
            preliminaryCostText.setVisibility(GONE);
        }

        costProgress.setVisibility(GONE);
    }

    /**
     * LIST_CHOICE shows the crew-pager placeholder, AUTO_SEARCH the single-line one and
     * ORDER_STATE neither; each then hides the double-line placeholder at the end. PRE_ORDER
     * returns before that line so its double-line placeholder stays visible. A null type throws
     * from the switch.
     */
    public void showPlaceHolder(PlaceHoldersType type) {
        switch (type) {
            case LIST_CHOICE :
                crewsPagerPlaceholder.setVisibility(VISIBLE);
                singleLinePlaceholder.setVisibility(GONE);
                break;
            case AUTO_SEARCH:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(VISIBLE);
                break;
            case PRE_ORDER:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(GONE);
                doubleLinePlaceholder.setVisibility(VISIBLE);
                return;
            case ORDER_STATE:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(GONE);
                break;
            default:
                return;
        }

        doubleLinePlaceholder.setVisibility(GONE);
    }

    public void showOpenListMessage() {
        if (infoMessage != null) {
            setHeaderNormalFont();
            infoMessage.setText(R.string.select_crew_open_list);
            infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
            infoMessage.setVisibility(VISIBLE);
        }
    }

    /**
     * Shows the swipe pager instead of the list pager. It does nothing without a listener, and it
     * consumes a pending crew-list request or, with no current order, clears the edit session.
     */
    public void showCrewSwipe() {
        if (listener != null) {
            crewSwipePager.setVisibility(VISIBLE);
            availableCrewsPager.setVisibility(GONE);

            if (listener != null) {
                if (OrderManager.getInstance().getCurrentOrder() == null || crewListRequested) {
                    crewListRequested = false;
                    currentParamEdit = null;
                }
            }
        }
    }

    public void showSuggestedMessage() {
        if (infoMessage != null) {
            setHeaderBoldFont();
            infoMessage.setText(R.string.suggested_crew_msg);
            infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
            infoMessage.setVisibility(VISIBLE);
        }
    }

    /**
     * True when there is no current order or its state is exactly driver_refused; crew selection
     * from the pager is allowed only then.
     */
    public boolean isDriverRefusedOrNoOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return  order == null || (order.getState() != null && order.getState().equals("driver_refused"));
    }

    public void refreshDetailViews() {
        if (orderDetail != null) {
            orderDetail.onContentReady();
        }

        if (requirementsView != null) {
            requirementsView.onContentReady();
        }
    }

    /**
     * A swipe selection is remembered in listItemSelected so updateAvailableCrews stops replacing
     * it with the first crew; the crew goes to OrderManager and the host is told.
     */
    @Override
    public void onSwipeSelected() {
        listItemSelected = true;

        if (crewSwipePager != null) {

            Crew selected = crewSwipePager.getSelectedItem();

            if (selected != null) {
                OrderManager.getInstance().setSelectedCrew(selected);

                if (listener != null) {
                    listener.onCrewSelected();
                }
            }
        }
    }

    /**
     * The host is told an edit view opened before the bonus editor fades in; openBonusEdit still
     * ignores the request while the order is updating.
     */
    @Override
    public void onBonusOpened() {
        if (listener != null) {
            listener.onEditViewOpened();
        }

        openBonusEdit();
    }

    /**
     * Starts adding a card only while the payment editor is the open session.
     */
    public void refreshPaymentList() {
        if (paymentOptionsView != null) {
            if (currentParamEdit == CurrentParamEdit.PAYMENTS) {
                paymentOptionsView.startAddingCard();
            }
        }
    }

    /**
     * Unlike the other editor clicks it is not blocked while the order is updating.
     */
    @Override
    public void onTransporterClicked() {
        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentParamEdit = CurrentParamEdit.TRANSPORTER;
        paymentOptionsView.setActive(false);
        animateSwitch(orderDetail, transporterView, this::showTransporterView);
    }

    @Override
    public void onChanged() {
        if (orderDetail != null) {
            orderDetail.onContentReady();
        }
    }

    /**
     * Each editor gets its own copy made with the copy constructor, so edits stay out of the
     * manager's order until committed; null when there is no preliminary order.
     */
    public PreliminaryOrder copyOrderForEdit() {
        PreliminaryOrder order = OrderManager.getInstance().getPreliminaryOrder();
        return (order != null) ? new PreliminaryOrder(order) : null;
    }

    /**
     * finishCurrentEdit clears doneButtonClicked at its end, so it is set to true afterwards; the
     * value is then seen by the end action of the fade that finishCurrentEdit just started.
     */
    @Override
    public void onSubmit() {
        hideEditorKeyboard();
        finishRequested = true;
        finishCurrentEdit();
        doneButtonClicked = true;
    }

    public void refreshCrewInfoView() {
        comboCrewInfo.onContentReady();
    }

    /**
     * Tapping a crew page starts auto search: the list selection is dropped, the order is marked
     * active, everything is refreshed and the preliminary order is cleared before the header
     * refresh and the analytics event.
     */
    @Override
    public void onPageClicked() {
        autoSearchPending = true;
        listItemSelected = false;
        orderActive = true;
        onContentReady();
        OrderManager.getInstance().clearPreliminaryOrder();

        if (listener != null) {
            listener.refreshHeader();
        }

        sendCrewSelectEvent();
    }

    /**
     * Passes the requirements editor's live copy to the host so it can be shown before the edit is
     * committed.
     */
    @Override
    public void onRequirementsChanged() {
        if (listener != null) {
            listener.setOrderForEdit(requirementsView.getUpdatedOrder());
        }
    }

    public void resetItemHeight() {
        itemHeightCache = 0;
    }

    @Override
    public void onScrollStateChanged(boolean up, boolean down) {
        if (listener != null) {
            listener.onScrollStateChanged(up, down);
        }
    }

    public void hideCrewInfo() {
        comboCrewInfo.setVisibility(GONE);
    }

    @Override
    public void onAddressConfirmed() {

    }

    /**
     * Hides the detail view and all editors; with a listener, the cancel button is hidden too.
     */
    public void hideDetailAndViews() {
        orderDetail.setVisibility(GONE);
        hideAllEditViews();

        if (listener != null) {
            listener.setCancelVisible(false);
        }
    }

    @Override
    public void onSelectionRequested(MenuFooterState state) {

    }

    /**
     * Detaches listeners from the pagers, the detail view and the editors and nulls those fields,
     * cancels loading in the crew card and the detail view, and removes any pending delayed reset.
     * It then calls f() on the shared disposables. The payment, bonus, transporter and message
     * views keep their references.
     */
    public void releaseViews() {
        if (crewSwipePager != null) {
            crewSwipePager.refreshPages();
            crewSwipePager.setListener(null);
            crewSwipePager = null;
        }

        if (availableCrewsPager != null) {
            availableCrewsPager.refreshPages();
            availableCrewsPager.setListener(null);
            availableCrewsPager = null;
        }

        if (comboCrewInfo != null) {
            comboCrewInfo.cancelLoading();
            comboCrewInfo = null;
        }

        if (orderDetail != null) {
            orderDetail.setListener(null);
            orderDetail.cancelLoad();
            orderDetail = null;
        }

        if (trackList != null) {
            trackList.setListener(null);
            trackList = null;
        }

        if (suggestedAddresses != null) {
            suggestedAddresses.setListener(null);
            suggestedAddresses = null;
        }

        if (crewGroupPager != null) {
            crewGroupPager.setListener(null);
            crewGroupPager = null;
        }

        if (requirementsView != null) {
            requirementsView.setListener(null);
            requirementsView.clearSubscriptions();
            requirementsView = null;
        }

        if (commentView != null) {
            commentView.setListener(null);
            commentView = null;
        }

        if (phoneView != null) {
            phoneView.setListener(null);
            phoneView = null;
        }

        if (preOrderView != null) {
            preOrderView.setListener(null);
            preOrderView.clearSubscriptions();
            preOrderView = null;
        }

        cancelDelayedAction();
        disposables.f();
    }

    /**
     * The cost is refreshed before the fade so the requirements editor opens with the current
     * price.
     */
    @Override
    public void onRequirementsClicked() {
        if (orderUpdating) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentParamEdit = CurrentParamEdit.REQUIREMENTS;
        infoMessage.setVisibility(GONE);
        paymentOptionsView.setActive(false);
        updatePreliminaryCost();
        animateSwitch(orderDetail, requirementsView, this::showRequirementsView);
    }

    @Override
    public void onCloseRequested() {
        if (listener != null) {
            listener.hidePanel();
        }
    }

    @Override
    public void onCodesOpened() {

    }

    @Override
    public void onSearchQueryChanged(SavedAddressType addressType, String address) {

    }

    /**
     * Shows the crew card instead of both pagers; like showCrewSwipe it needs a listener and
     * consumes a pending crew-list request or, with no current order, clears the edit session.
     */
    public void showComboCrewInfo() {
        if (listener != null) {
            crewSwipePager.setVisibility(GONE);
            availableCrewsPager.setVisibility(GONE);
            comboCrewInfo.setVisibility(VISIBLE);
            comboCrewInfo.onContentReady();

            if (listener != null) {
                if (OrderManager.getInstance().getCurrentOrder() == null || crewListRequested) {
                    crewListRequested = false;
                    currentParamEdit = null;
                }
            }
        }
    }

    /**
     * Acts only while the payment editor is both the open session and visible; it refreshes the
     * view and marks its user data as loaded.
     */
    public void onPaymentUpdateComplete() {
        if (paymentOptionsView != null && paymentOptionsView.getVisibility() == VISIBLE &&  currentParamEdit == CurrentParamEdit.PAYMENTS) {
            paymentOptionsView.updateViewState();
            paymentOptionsView.setUserDataLoadComplete(true);
        }
    }

    public ContainerState getAnimatingState() {
        return animatingState;
    }

    public int getInfoTextHeight() {
        return AnimationUtils.measureHeight(infoMessage);
    }

    /**
     * Measured once and cached: first from the list pager, returning at once when that gives a
     * positive height, otherwise by measuring the crew card. A result of 0 leaves the cache empty,
     * so the next call measures again.
     */
    public int getItemHeight() {
        if (itemHeightCache == 0) {

            if (availableCrewsPager != null) {
                itemHeightCache = availableCrewsPager.getItemHeight();
                if (itemHeightCache > 0) {
                    return itemHeightCache;
                }
            }

            if (comboCrewInfo != null) {
                itemHeightCache = AnimationUtils.measureHeight(comboCrewInfo);
            }
        }

        return itemHeightCache;
    }

    /**
     * The larger of the card's measured and inner heights. When isCrewInfoExpanded is true, the
     * photo size plus two small margins is added; for example 200 with a 48 photo and 8 margins
     * gives 264.
     */
    public int getItemHeightForAnimation() {
        int heightForAnimation = Math.max(AnimationUtils.measureHeight(comboCrewInfo), comboCrewInfo.getInnerHeight());

        if (isCrewInfoExpanded()) {
            heightForAnimation += ((int) getResources().getDimension(R.dimen.driver_photo_size) +
                    (int) getResources().getDimension(R.dimen.small_margin) +
                    (int) getResources().getDimension(R.dimen.small_margin));
        }

        return heightForAnimation;
    }

    /**
     * After a driver refusal, the height of a crew info view is measured once on a fresh instance
     * and kept on the swipe pager. That height is used when the tab has crews, otherwise the
     * message height, which is also cached. In all other cases it is the crew card's height minus
     * its state line.
     */
    public int getItemHeightForSelection() {
        if (OrderManager.getInstance().isDriverRefused()) {
            if (crewSwipePager.getOriginalHeight() == 0) {
                int height = AnimationUtils.measureHeight(new CrewInfoView(getContext()));
                crewSwipePager.setOriginalHeight(height);
            }

            if (hasAvailableCrews()) {
                return crewSwipePager.getOriginalHeight();
            } else {
                return (itemHeightCache = AnimationUtils.measureHeight(infoMessage));
            }
        }

        return AnimationUtils.measureHeight(comboCrewInfo) - AnimationUtils.measureHeight(comboCrewInfo.getStateView());
    }

    public int getItemHeightForState() {
        return AnimationUtils.measureHeight(comboCrewInfo);
    }

    @Override
    public ViewGroup getRootView() {
        return rootView;
    }

    public View getTextInfoView() {
        return comboCrewInfo.getStateView();
    }

    /**
     * Picks the view the host should fade. After a driver refusal the visible crew card or swipe
     * pager wins. Otherwise the container state decides: expanded gives the open editor, or in
     * selection the visible pager; SELECTION gives the swipe pager and COLLAPSED the message. null
     * is returned when nothing matches.
     */
    public View getViewToAlphaAnimation() {
        View animatedView = null;

        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null && order.getState() != null && order.getState().equals("driver_refused")) {
            if (comboCrewInfo.getVisibility() == VISIBLE) {
                return comboCrewInfo;
            } else if (crewSwipePager.getVisibility() == VISIBLE) {
                return crewSwipePager;
            }
        }

        if (animatingState == ContainerState.EXPANDED) {
            if (orderState != OrderViewState.SELECTING_AVAILABLE_CREW) {
                animatedView = getCurrentEditView();
            } else {
                if (availableCrewsPager.getVisibility() == VISIBLE) {
                    animatedView = availableCrewsPager;
                } else if (crewSwipePager.getVisibility() == VISIBLE) {
                    animatedView = crewSwipePager;
                }
            }
        } else if (animatingState == ContainerState.SELECTION) {
            animatedView = crewSwipePager;
        } else if (animatingState == ContainerState.COLLAPSED) {
            animatedView =  infoMessage;
        }

        return animatedView;
    }

    @Override
    public void onOptionsUpdated() {
        
    }

    @Override
    public void onAddFundsRequested() {
        FundsFillingActivity.start(getContext(), paymentOptionsView::onContentReady);
    }

    @Override
    public void onPhoneChanged() {
        
    }

    /**
     * The branch only decides the message: hidden when the draft has a crew, otherwise shown with
     * the auto-search text for new orders or the open-list text after a refusal with crews
     * available. Every crew view and editor, the crew card included, is then hidden, and the
     * transition view and edit session are cleared.
     */
    public void updateMainView() {
        if (hasPreOrderDriver()) {
            comboCrewInfo.setVisibility(VISIBLE);
            comboCrewInfo.setAlpha(1f);
            infoMessage.setVisibility(GONE);
        } else {
            comboCrewInfo.setVisibility(GONE);
            infoMessage.setVisibility(VISIBLE);
            infoMessage.setAlpha(1f);

            String state = OrderManager.getInstance().getOrderState();

            if (state != null) {
                if (state.equals("new")) {
                    setAutoSearchText(false);
                } else if (state.equals("driver_refused") && hasAvailableCrews()) {
                    showOpenListMessage();
                }
            }
        }

        availableCrewsPager.setVisibility(GONE);
        comboCrewInfo.setVisibility(GONE);
        crewSwipePager.setVisibility(GONE);
        orderDetail.setVisibility(GONE);
        trackList.setVisibility(GONE);
        suggestedAddresses.setVisibility(GONE);
        crewGroupPager.setVisibility(GONE);
        paymentOptionsView.setVisibility(GONE);
        bonusView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        transporterView.setVisibility(GONE);
        transitionView = null;
        currentParamEdit = null;
    }

    @Override
    public void onLoadingChanged(boolean visible) {
        updateProgress.setVisibility(visible ? VISIBLE : GONE);
    }

    public void hideOrderDetailsAndCrews() {
        hideDetailAndViews();
        crewSwipePager.setVisibility(INVISIBLE);
        availableCrewsPager.setVisibility(INVISIBLE);
    }

    /**
     * Changes the phone editor's copy, not the manager's order; the number reaches the manager
     * only when the editor is closed.
     */
    public void updatePhoneNumber(String phoneNumber) {
        if (phoneView != null) {
            PreliminaryOrder order = phoneView.getUpdatedOrder();

            if (order != null) {
                order.setPhone(phoneNumber);
            }

            phoneView.setUpdatedOrder(order);
            phoneView.onContentReady();
        }
    }

    @Override
    public void onRefresh() {
        
    }

    @Override
    public void onNext() {

    }

    /** The phone's keyboard Done; the panel's Done button takes the number (finishCurrentEdit). */
    @Override
    public void openFlightEditor() {
    }

    @Override
    public void onRetry() {
        
    }

    /**
     * Inflates the layout into this view and binds it; bindViews must run first because every
     * setup step below dereferences the bound fields.
     */
    public void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_content_view, this, true);
        bindViews();
        setupDetailView();
        updateContainerState();
        setupSwipePagerListeners();
        setupTrackList();
        setupAddressesView();
        setupCrewGroupView();
        setupRequirementsView();
        setupCommentView();
        setupPhoneView();
        setupPreOrderView();
    }

    /**
     * Only while no order is active and crews are being selected: the list pager fades in over 100
     * ms with the other crew views hidden, and their alpha is set back to 1 for their next
     * showing.
     */
    public void showCrewPagerIfSelecting() {
        if (!OrderManager.getInstance().isOrderActive() && orderState == OrderViewState.SELECTING_AVAILABLE_CREW) {
            infoMessage.setVisibility(GONE);
            comboCrewInfo.setVisibility(GONE);
            crewSwipePager.setVisibility(GONE);
            availableCrewsPager.setVisibility(VISIBLE);
            availableCrewsPager.animate().alpha(1f).setDuration(100).start();
            infoMessage.setAlpha(1f);
            crewSwipePager.setAlpha(1f);
        }
    }

    @Override
    public void onBackRequested() {
        if (listener != null) {
            listener.onPanelHidden();
        }
    }

    @Override
    public void onCardAgreementRejected() {
        // The context is cast to Activity, so this view must live in an activity for the card
        // screen to start.
        AddCardActivity.start((Activity) getContext());
    }

    /**
     * Opens the tariff editor by fading from the detail view to the crew-group pager;
     * showCrewGroupView positions it on the order's tariff once the fade ends.
     */
    @Override
    public void onCrewGroupClicked() {
        if (orderUpdating) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentParamEdit = CurrentParamEdit.CREW_GROUP;
        infoMessage.setVisibility(GONE);
        paymentOptionsView.setActive(false);
        animateSwitch(orderDetail, crewGroupPager, this::showCrewGroupView);
    }

    public void setAnimatingContainerState(ContainerState containerState) {
        animatingState = containerState;
    }

    public void setCurrentTabsState(CrewSort crewSort) {
        currentTab = crewSort;
    }

    /**
     * Fades from the payment view, not from the detail view, so the bonus editor opens on top of
     * the payment session and closes back to it.
     */
    public void openBonusEdit() {
        if (orderUpdating) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentParamEdit = CurrentParamEdit.BONUS;
        infoMessage.setVisibility(GONE);
        paymentOptionsView.setUserDataLoadComplete(false);
        animateSwitch(paymentOptionsView, bonusView, this::showBonusView);
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType) {

    }

    /**
     * Fades from the track list to the suggested list, so this editor is meant to open from inside
     * the address editor.
     */
    public void openSuggestedEdit() {
        if (orderUpdating) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentParamEdit = CurrentParamEdit.SUGGESTED;
        paymentOptionsView.setActive(false);
        animateSwitch(trackList, suggestedAddresses, this::showSuggestedView);
    }

    @Override
    public void onFavoriteClick() {
        FavoriteActivity.start(getContext());
    }

    /**
     * Like onOpenMapClick, but it only acts when both a listener and the suggestions view exist,
     * and it does not pause the service or log analytics.
     */
    @Override
    public void onAddAddressRequested() {
        if (listener != null && suggestedAddresses != null) {
            currentParamEdit = CurrentParamEdit.SUGGESTED;
            suggestedOpened = true;

            listener.setSuggestedAddresses(addressDirection, suggestedAddresses.getUpdatedOrder(), this::openSuggestedAddresses);
            addressSearchOpened = true;
        }
    }

    /**
     * Closes the open editor. While the address search is open it only returns to the track list.
     * Otherwise it cancels a pending delayed reset, hides the keyboard and runs the editor's own
     * step below, then fades from getViewToHide to getViewToShow; applyCurrentEdit commits once
     * the fade ends, so currentParamEdit still names the closing editor throughout this method.
     */
    public void finishCurrentEdit() {
        if (addressSearchOpened && listener != null) {
            openSuggestedAddresses();
        } else {
            cancelDelayedAction();
            hideEditorKeyboard();
            PreliminaryOrder order = OrderManager.getInstance().getPreliminaryOrder();

            // Closing the tariff editor hides the cancel button; after Done the pager reloads the
            // order state.
            if (listener != null && currentParamEdit == CurrentParamEdit.CREW_GROUP) {
                listener.setCancelVisible(false);

                if (doneButtonClicked) {
                    if (crewGroupPager != null) {
                        crewGroupPager.refreshOrderState();
                    }
                }

                if (OrderManager.getInstance().isPaymentStatusPending()) {
                    showSuggestedMessage();
                }
            } else if (currentParamEdit == CurrentParamEdit.PHONE) {
                // An empty number falls back to the default phone and a valid one is set on the
                // manager's order. An invalid number opens a non-cancelable error dialog and
                // returns before the fade, so the phone editor stays open.
                String phone = phoneView.getPhoneNumber();

                if (phone == null || phone.isEmpty() || AppSettings.getInstance().isPhoneValid(phone)) {
                    if (phone != null && !phone.isEmpty()) {
                        if (order != null) {
                            order.setPhone(phone);
                        }
                    } else {
                        if (order != null) {
                            phone = AppSettings.getInstance().getDefaultPhone();
                            order.setPhone(phone);
                        }
                    }

                    if (OrderManager.getInstance().isPaymentStatusPending()) {
                        showSuggestedMessage();
                    }
                } else {

                    if (getContext() instanceof AppCompatActivity) {
                        FragmentActivity activity = (AppCompatActivity) getContext();

                        PhoneToDialErrorDialog errorDialog = new PhoneToDialErrorDialog();
                        errorDialog.setListener(this);
                        errorDialog.setCancelable(false);
                        errorDialog.show(activity.getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
                    }

                    return;// Skip changes
                }
            } else if (currentParamEdit == CurrentParamEdit.REQUIREMENTS) {
                
                // Leaving the requirements editor hides the cost text and its progress.
                preliminaryCostText.setVisibility(INVISIBLE);
                costProgress.setVisibility(GONE);

                if (OrderManager.getInstance().isPaymentStatusPending()) {
                    showSuggestedMessage();
                }
            } else if( currentParamEdit == CurrentParamEdit.COMMENT) {
                // The comment is written to the manager's order here and to the committed copy
                // again in applyCurrentEdit.
                String comment = commentView.getOrderComment();
                
                if (order != null) {
                    order.setComment(comment);
                }

                if (OrderManager.getInstance().isPaymentStatusPending()) {
                    showSuggestedMessage();
                }
            } else if (currentParamEdit == CurrentParamEdit.ADDRESSES) {
                if (OrderManager.getInstance().isPaymentStatusPending()) {
                    showSuggestedMessage();
                }
            } else if (currentParamEdit == CurrentParamEdit.PAYMENTS) {

                if (OrderManager.getInstance().isPaymentStatusPending()) {
                    showSuggestedMessage();
                }

                if (paymentOptionsView != null) {
                    paymentOptionsView.setActive(false);
                }
            } else if (currentParamEdit == CurrentParamEdit.BONUS) {

                // The bonus value is rounded and applied, and the result is copied into the
                // payment view, which is then marked loaded before the fade returns to it.
                if (bonusView != null && paymentOptionsView != null) {
                    bonusView.applyRoundedValue();
                    bonusView.applyBonusOnFocusLoss();
                    PaymentOptionsForEdit options = bonusView.getPaymentOptions();

                    if (options != null) {
                        paymentOptionsView.setPaymentOptions(options);
                        paymentOptionsView.onContentReady();
                    }

                    paymentOptionsView.updateViewState();
                    paymentOptionsView.setUserDataLoadComplete(true);
                }

                if (OrderManager.getInstance().isPaymentStatusPending()) {
                    showSuggestedMessage();
                }

                if (listener != null) {
                    listener.refreshPaymentPanel();
                }
            } else if (currentParamEdit == CurrentParamEdit.SUGGESTED) {
                if (order != null) {
                    order.setStopIndex(-1);
                }

                if (listener != null) {
                    listener.setMainContainerDraggingState(false);
                    hideEditorKeyboard();
                }
            }

            // The crew card turns INVISIBLE while the editor closes, and the detail view is
            // refreshed before it fades in.
            comboCrewInfo.setVisibility(INVISIBLE);
            orderDetail.onContentReady();
            View show = getViewToShow();
            View hide = getViewToHide();
            animateSwitch(hide, show, getFinishClickHandler());

            // Side effects that depend on the pair of views: leaving the tariff pager turns
            // editing off and deactivates the requirements view, leaving the suggested list tells
            // the host, and leaving the track list restores the scroll indicators.
            if (show instanceof OrderDetailView) {
                if (hide instanceof CrewGroupDetailInfoPagerView) {
                    if (listener != null) {
                        listener.onScrollStateChanged(true, false);
                        listener.setEditAllowed(false);
                    }

                    requirementsView.setActive(false);
                    infoMessage.setVisibility(GONE);
                }
            } else if (show instanceof MenuTrackListView && hide instanceof MenuComboAddressesView) {
                if (listener != null) {
                    listener.onSuggestedViewClosed();
                }
            } else if (hide instanceof MenuTrackListView) {
                if (listener != null) {
                    listener.onScrollStateChanged(true, false);
                }
            } else if (hide instanceof PaymentOptionsListView) {
                if (!doneButtonClicked) {
                    setPreviousViewHandler(this::hidePaymentView);
                }
            } else if (hide instanceof MenuBonusView) {
                if (!doneButtonClicked) {
                    setPreviousViewHandler(this::hideBonusView);
                }
            }
            // Cleared for the next close; onSubmit and onFinishEditing set it again just after
            // this method returns.
            doneButtonClicked = false;
        }
    }

    /**
     * For a new order all placeholders go and the auto-search text is shown. After a refusal the
     * crew card shows the order, made visible only outside an order edit. Other states change
     * nothing.
     */
    public void updateStateDisplay() {

        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            String state = order.getState();

            if (state != null) {
                switch (state) {
                    case "new":
                        crewsPagerPlaceholder.setVisibility(GONE);
                        singleLinePlaceholder.setVisibility(GONE);
                        doubleLinePlaceholder.setVisibility(GONE);
                        setAutoSearchText(false);
                        break;
                    case "driver_refused":
                        crewsPagerPlaceholder.setVisibility(GONE);
                        singleLinePlaceholder.setVisibility(GONE);
                        doubleLinePlaceholder.setVisibility(GONE);
                        comboCrewInfo.setContent(order);

                        if (listener != null && !listener.isOrderEditOpened()) {
                            comboCrewInfo.setVisibility(VISIBLE);
                        }

                        break;
                }
            }
        }
    }

    @Override
    public void onPhoneClicked() {
        if (orderUpdating) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentParamEdit = CurrentParamEdit.PHONE;
        paymentOptionsView.setActive(false);
        animateSwitch(orderDetail, phoneView, this::showPhoneView);
    }

    /**
     * Shows only the swipe pager: the message, crew card, list pager and every editor are hidden
     * and the transition view is forgotten. The detail view and the edit session are left as they
     * are.
     */
    public void showCrewPagerOnly() {
        infoMessage.setVisibility(GONE);
        comboCrewInfo.setVisibility(GONE);
        availableCrewsPager.setVisibility(GONE);
        crewSwipePager.setVisibility(VISIBLE);
        availableCrewsPager.setAlpha(1f);
        trackList.setVisibility(GONE);
        suggestedAddresses.setVisibility(GONE);
        crewGroupPager.setVisibility(GONE);
        paymentOptionsView.setVisibility(GONE);
        bonusView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        transporterView.setVisibility(GONE);
        transitionView = null;
    }

    /**
     * Keeps the host's payment button in step with the bonus editor while it is open.
     */
    @Override
    public void onBonusChanged() {
        if (listener != null) {
            if (currentParamEdit == CurrentParamEdit.BONUS && bonusView != null) {
                String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
                listener.setPaymentButton(bonusView.getPaymentOptions(), buttonText);
            }
        }
    }

    @Override
    public void onBeforeOptionChange() {
        
    }

    /**
     * Only when the draft has a crew: the crew card is shown at full alpha with everything else
     * hidden, the payment view deactivated and the transition view forgotten. Otherwise nothing
     * changes.
     */
    public void showCrewInfoForPreOrder() {
        if (hasPreOrderDriver()) {
            infoMessage.setVisibility(GONE);

            comboCrewInfo.setVisibility(VISIBLE);
            comboCrewInfo.setAlpha(1f);
            availableCrewsPager.setVisibility(GONE);
            crewSwipePager.setVisibility(GONE);
            crewSwipePager.setAlpha(1f);
            availableCrewsPager.setAlpha(1f);
            orderDetail.setVisibility(GONE);
            trackList.setVisibility(GONE);
            suggestedAddresses.setVisibility(GONE);
            crewGroupPager.setVisibility(GONE);
            requirementsView.setVisibility(GONE);
            commentView.setVisibility(GONE);
            phoneView.setVisibility(GONE);
            preOrderView.setVisibility(GONE);
            transporterView.setVisibility(GONE);
            bonusView.setVisibility(GONE);
            paymentOptionsView.setVisibility(GONE);
            paymentOptionsView.setActive(false);
            transitionView = null;
        }
    }

    @Override
    public void onAddFundsWithPaymentRequested() {
        
    }

    /**
     * Restores the detail state after the container moved. If saveCurrentEditView stored, for
     * example, the comment editor, that editor is shown again and the other editors are hidden;
     * otherwise the detail view is shown. The detail view is reset unless it is the stored view.
     * The payment and bonus views are not touched.
     */
    public void resetToDetailView(boolean reloadOrder) {
        comboCrewInfo.setVisibility(GONE);
        comboCrewInfo.setAlpha(0);
        infoMessage.setVisibility(GONE);
        infoMessage.setAlpha(0);
        crewSwipePager.setVisibility(GONE);
        availableCrewsPager.setVisibility(GONE);

        if (transitionView != null) {
            transitionView.setVisibility(VISIBLE);
            transitionView.setAlpha(1f);
        } else {
            orderDetail.setVisibility(VISIBLE);
            orderDetail.setAlpha(1f);
        }

        if (trackList != transitionView) {
            trackList.setVisibility(GONE);
        }

        if (suggestedAddresses != transitionView) {
            suggestedAddresses.setVisibility(GONE);
        }

        // When the stored view is the tariff pager, the host is told it was restored instead of
        // having it hidden.
        if (crewGroupPager != transitionView) {
            crewGroupPager.setVisibility(GONE);
        } else {
            if (listener != null) {
                listener.onCrewGroupViewRestored();
            }
        }

        if (requirementsView != transitionView) {
            requirementsView.setVisibility(GONE);
        }

        if (commentView != transitionView) {
            commentView.setVisibility(GONE);
        }

        if (phoneView != transitionView) {
            phoneView.setVisibility(GONE);
        }

        if (preOrderView != transitionView) {
            preOrderView.setVisibility(GONE);
        }

        if (orderDetail != transitionView) {
            orderDetail.resetToDetail();
        }

        if (transporterView != transitionView) {
            transporterView.setVisibility(GONE);
        }

        // With reloadOrder the stored view is forgotten and the session returns to the plain
        // detail view.
        if (reloadOrder) {
            transitionView = null;
            currentParamEdit = CurrentParamEdit.DETAIL;
        }

        if (listener != null) {
            listener.setMainContainerDraggingState(true);
        }

        showSuggestedMessage();
    }

    /**
     * Opens the suggested addresses for a stop, only while OrderManager reports an active order.
     */
    @Override
    public void onStopSelected() {
        if (OrderManager.getInstance().isOrderActive()) {
            addressDirection = SavedAddressType.ARRIVAL;
            if (suggestedAddresses != null) {
                suggestedAddresses.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            }

            openSuggestedEdit();
        }
    }

    /**
     * Restores the default phone on the manager's preliminary order, refreshes the phone view and
     * then closes through finishCurrentEdit.
     */
    @Override
    public void onCancelOrder() {
        String defaultPhone = AppSettings.getInstance().getDefaultPhone();
        PreliminaryOrder order = OrderManager.getInstance().getPreliminaryOrder();

        if (order != null) {
            order.setPhone(defaultPhone);
        }

        phoneView.refreshPhoneView();
        finishCurrentEdit();
    }

    /**
     * Only while crews are being selected: the detail view and all editors are hidden.
     */
    public void resetSelectingState() {
        if (orderState == OrderViewState.SELECTING_AVAILABLE_CREW) {
            orderDetail.setVisibility(GONE);
            hideAllEditViews();
        }
    }

    /**
     * Main refresh, called by the host and by selection handlers. It redraws the crew area for the
     * view state and shows only the message when there are no payment cards and no live order. It
     * then refreshes the detail view and any open suggested or transporter editor, and finally
     * branches on whether an order is active or crews are being selected.
     */
    @Override
    public void onContentReady() {
        updateOrderStateView();
        OrderManager manager = OrderManager.getInstance();

        if (!manager.hasPaymentCards() && isDriverRefusedOrNoOrder()) {
            showInfoOnlyState();
            hideSuggestionViews();
        }

        orderDetail.onContentReady();

        if (currentParamEdit == CurrentParamEdit.SUGGESTED) {
            // The suggested list closes itself when the track list was loaded for a new order and
            // the manager's order has since left the new state.
            if (trackList != null &&  trackList.getOrderState() != null && trackList.getOrderState().equals("new") && manager.getOrderState() != null && !manager.getOrderState().equals("new")) {
                finishCurrentEdit();
            }
        } else if (currentParamEdit == CurrentParamEdit.TRANSPORTER) {
            if (transporterView != null) {
                transporterView.setCreatedOrder(manager.getCurrentOrder());
                transporterView.onContentReady();
            }
        }

        // An active order or auto search hides the swipe pager, closes editors the server state no
        // longer allows, and shows the search text when the draft has no crew. Crew selection
        // refreshes both pagers and chooses between the open-list and no-crews messages. Any other
        // state hides the detail view and all editors.
        if (manager.isOrderActive() || orderState == OrderViewState.ORDER_AUTO_SEARCH) {
            crewSwipePager.setVisibility(GONE);
            updateOrderStateTransition();
            setHeaderSearching(true);

            if (animatingState == ContainerState.SELECTION) {
                hideEditorKeyboard();
            }

            if (manager.getDraftCrew() == null) {
                setAutoSearchText(false);
            }
        } else if (orderState == OrderViewState.SELECTING_AVAILABLE_CREW) {

            if (availableCrewsPager != null) {
                availableCrewsPager.onContentReady();
            }

            if (crewSwipePager != null) {
                crewSwipePager.onContentReady();
            }

            if (hasAvailableCrews()) {
                if (animatingState == ContainerState.COLLAPSED) {
                    showOpenListMessage();
                }
            } else {
                // The no-crews text is skipped while the list pager is on screen.
                if (availableCrewsPager.getVisibility() != VISIBLE) {
                    showNoCrewsInfo();
                }
            }
        } else {
            hideDetailAndViews();
        }
    }

    public void setDoneButtonClicked(boolean doneButtonClicked) {
        this.doneButtonClicked = doneButtonClicked;
    }

    public void setListItemSelected(boolean listItemSelected) {
        this.listItemSelected = listItemSelected;
    }

    public void setListener(OrderContentListener listener) {
        this.listener = listener;
    }

    public void setMainContainerDraggingState(boolean state) {
    }

    public void setOrderState(OrderViewState orderState) {
        this.orderState = orderState;
    }

    /**
     * When an update ends, the finish and Done flags are cleared so the next close starts fresh;
     * while it runs, the editor-opening clicks are ignored.
     */
    public void setOrderUpdatedNow(boolean orderUpdatedNow) {
        orderUpdating = orderUpdatedNow;

        if (!orderUpdatedNow) {
            finishRequested = false;
            doneButtonClicked = false;
        }
    }

    public void setScreenHeight(int screenHeight) {
        if (suggestedAddresses != null) {
            suggestedAddresses.setScreenHeight(screenHeight);
        }
    }

    /**
     * Same as onSubmit, except the edited phone is saved to the manager's order first.
     */
    @Override
    public void onFinishEditing() {
        saveCurrentPhone();
        hideEditorKeyboard();
        finishRequested = true;
        finishCurrentEdit();
        doneButtonClicked = true;
    }

    public boolean isRequirementsOpen() {
        return currentParamEdit != null && currentParamEdit  == CurrentParamEdit.REQUIREMENTS;
    }

    /**
     * Maps the tab index to a sort, for example 1 to MOST_RATED; an unknown index keeps the
     * current tab but still runs the rest. The selected crew is cleared only when bonuses are off,
     * and the list selection is always dropped so the crew list reloads with auto-selection.
     */
    @Override
    public void onTabSelected(Integer type) {
        if (type != null) {
            if (type.equals(NEAREST_TAB)) {
                currentTab = CrewSort.NEAREST;
            } else if (type.equals(MOST_RATED_TAB)) {
                currentTab = CrewSort.MOST_RATED;
            } else if (type.equals(FAVOURITE_TAB)) {
                currentTab = CrewSort.FAVOURITE;
            }

            if (!OrderManager.getInstance().isBonusesEnabled()) {
                OrderManager.getInstance().setSelectedCrew(null);
            }

            listItemSelected = false;
            updateOrderStateView();

            if (listener != null) {
                listener.setCrewSort(currentTab);
            }

            if (hasAvailableCrews()) {
                infoMessage.setText(R.string.select_crew_open_list);
                infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
            } else {
                infoMessage.setText(R.string.available_crews_no_available_crews);
                infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            }

            sendCrewSwipeEvent();
        }

    }

    /**
     * Each view gets its own fresh copy, because createPaymentOptions builds a new object on each
     * call.
     */
    public void setPaymentOptionsFromBonus() {
        if (paymentOptionsView != null) {
            paymentOptionsView.setPaymentOptions(createPaymentOptions());
            paymentOptionsView.onContentReady();
        }

        if (bonusView != null) {
            bonusView.setPaymentOptions(createPaymentOptions());
            bonusView.onContentReady();
        }
    }

    @Override
    public void onAddressInfoReady(CityZone addressAdapterItem) {
        if (listener != null) {
            listener.onAddressResolved(addressAdapterItem);
        }
    }

    /**
     * Reloads every editor with a fresh copy of the preliminary order. The requirements editor is
     * reloaded only if it already held an order, after passing that order's tariff to
     * RequirementsManager. The bonus and payment views get new options without a content refresh.
     */
    public void updatePaymentOptions() {
        if (orderDetail != null) {
            orderDetail.onContentReady();
        }

        if (suggestedAddresses != null) {
            suggestedAddresses.setUpdatedOrder(copyOrderForEdit());
            suggestedAddresses.onContentReady();
        }

        if (trackList != null) {
            trackList.setUpdatedOrder(copyOrderForEdit());
            trackList.onContentReady();
        }

        if (crewGroupPager != null) {
            crewGroupPager.setUpdatedOrder(copyOrderForEdit());
            crewGroupPager.onContentReady();
        }

        if (requirementsView != null) {
            PreliminaryOrder order = requirementsView.getUpdatedOrder();
            if (order != null) {
                CrewType crewType = order.getCrewType();
                RequirementsManager.getInstance().updateCrewType(crewType);
                requirementsView.setUpdatedOrder(copyOrderForEdit());
                requirementsView.onContentReady();
            }
        }

        if (commentView != null) {
            commentView.setUpdatedOrder(copyOrderForEdit());
            commentView.onContentReady();
        }

        if (phoneView != null) {
            phoneView.setUpdatedOrder(copyOrderForEdit());
            phoneView.onContentReady();
        }

        if (preOrderView != null) {
            preOrderView.setUpdatedOrder(copyOrderForEdit());
            preOrderView.onContentReady();
        }

        if (bonusView != null) {
            bonusView.setPaymentOptions(createPaymentOptions());
        }

        if (paymentOptionsView != null) {
            paymentOptionsView.setPaymentOptions(createPaymentOptions());
        }
    }

    @Override
    public void onTrackChanged() {
        
    }

    /**
     * Only when OrderManager's auto-accept flag is set: the suggestions switch to arrival, the
     * track list's destination is cleared, its stop index is stepped back by one (for example 2
     * becomes 1), and the suggested editor opens.
     */
    @Override
    public void onSingleAddressFinish() {
        if (OrderManager.getInstance().isAutoAcceptFlag()) {

            addressDirection = SavedAddressType.ARRIVAL;
            suggestedAddresses.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            suggestedAddresses.onContentReady();
            suggestedAddresses.setVisibility(VISIBLE);

            if (trackList != null) {
                PreliminaryOrder order = trackList.getUpdatedOrder();

                if (order != null) {
                    order.setDestination(null);
                    order.setStopIndex(order.getStopIndex() - 1);
                    trackList.setUpdatedOrder(order);
                    trackList.setOrderState(OrderManager.getInstance().getOrderState());

                    openSuggestedEdit();
                }
            }
        }
    }

    public boolean isSuggestedOpened() {
        return suggestedOpened;
    }

    /**
     * Stores the open editor, or the detail view when no order is active, so resetToDetailView can
     * restore it; it does nothing when no editor is open.
     */
    public void saveCurrentEditView() {
        if (isEditing()) {
            transitionView = getCurrentEditView();
        }
    }

    /**
     * Returns what the crew card reports as isCrewInfoEmpty; getItemHeightForAnimation adds the
     * photo height when this is true.
     */
    public boolean isCrewInfoExpanded() {
        return comboCrewInfo.isCrewInfoEmpty();
    }

    /**
     * True only when OrderManager has a draft with a crew.
     */
    public boolean hasPreOrderDriver() {
        Order2 order = OrderManager.getInstance().getDraft();
        return order != null ? order.getCrew() != null : false;
    }

    public boolean isLoadingVisible() {
        return updateProgress.getVisibility() != GONE;
    }

    /**
     * Marks a reset that resetAutoSearch consumes and re-enables editing in the detail view.
     */
    public void requestOrderReset() {
        autoSearchRequested = true;
        orderDetail.enableEditing();
    }
}
