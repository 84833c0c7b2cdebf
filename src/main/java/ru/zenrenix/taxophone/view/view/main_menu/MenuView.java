/*
 * Builds and drives a bottom order menu made of a payment-options tab, a requirements tab, an
 * order comment field, an add-tech button and a footer button, all inflated into one custom view.
 * Nearly all redrawing goes through onContentReady. It is called by five Rx stream callbacks, by
 * the tab and add-tech clicks, and indirectly by the client-info stream. It first derives appMode
 * from singleton state, then sets visibility, payment icons and texts, tab enablement, the
 * guideline position and comment visibility, and finally rebinds the footer click listener and
 * text. The two fields appMode and displayingType select the branch in almost every switch. The
 * host learns of navigation requests through MenuListener, which must be set with setListener
 * before any of those requests can reach it. MenuButtonHelper turns order, crew and payment state
 * into the footer's price, label or address hint, and disposeIfNeeded ends the subscriptions made
 * in the constructor.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import af.ValidationUtils;

import clientinfo.ClientInfoProvider;

import app.payment.PaymentManager;

import preferences.AppPreferences;

import logging.ErrorReporter;

import crewmodels.CrewTypeList;

import config.AppConfig;

import mapsettings.MapSettings;

import il.AppMode;
import menu.MenuFooterState;

import analytics.Analytics;

import java.util.Date;
import java.util.List;

import time.TimeProvider;

import mf.PayloadProvider;

import json.JsonPayload;

import io.reactivex.android.schedulers.AndroidSchedulers;

import application.ApplicationProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSet;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.crew.CrewTypeManager;
import app.order.OrderManager;

import settings.AppSettings;

import app.address3.AddressBeforeCreating;

import app.order2.Order2;

import requirements.RequirementsManager;
import io.reactivex.schedulers.Schedulers;

/**
 * Extends ClientInfoFlagsView, which declares onContentReady (overridden here). The unqualified
 * calls isLaidOutCompat, isFamilyOwnerClient, hasFamilyGroup, isFamilyAccountEnabled,
 * isBusinessClient and isIndividualClient are not declared in this class, so they resolve to
 * inherited members. Every view field below is looked up once, inside the constructor, and is
 * assumed non-null from then on.
 */
public class MenuView extends ClientInfoFlagsView {
    /**
     * The container whose constraint guideline updateGuideline moves. Its height is cached once
     * into buttonsViewHeight, and hideAllTabs can make it visible again.
     */
    private ConstraintLayout additionalGroup;
    private Group requirementsGroup, paymentOptionsGroup;
    private ImageView paymentOptionsIconBackground, paymentOptionsIcon, requirementsIcon, requirementsIconBackground;
    private TextView paymentTypeSubtitle, requirementsCountText, requirementsLabel, paymentTypeText, preOrderTimeText, flightNumberText;
    private Button addTechButton;
    /**
     * tabsLargeSeparator and footerButtonSeparator are looked up by initSeparators, which runs
     * last in initViews. Stream callbacks reach this view through observeOn(main thread), which
     * posts them, so they cannot run before the constructor has finished.
     */
    private View paymentOptionsTab, requirementsTab, footerButtonSeparator, tabsLargeSeparator;
    private EditText menuComment;
    /**
     * Holds all six stream subscriptions. Once disposeIfNeeded has disposed it, RxJava's
     * CompositeDisposable disposes anything added later straight away.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private MenuListener listener;
    /**
     * Both heights are cached lazily by updateHeightMeasurements, and 0 means "not measured yet".
     * withoutButtonsViewHeight is derived from buttonsViewHeight, so its value depends on whether
     * the button group was measured when it was first computed.
     */
    private int buttonsViewHeight, withoutButtonsViewHeight;
    /**
     * A one-shot request to show the pager or edit-flow hint, set from outside through
     * setUseAnimation. Some branches of updateButtonsVisibility clear it after acting on it.
     * Others read it without clearing it, so there it keeps firing on each refresh.
     */
    private boolean useAnimation;
    private FooterButtonView footerButton;
    /**
     * The step the footer is showing. Tab clicks, footer handlers, switchToSpecialTransportMode
     * and outside callers all write it through setDisplayingType. Many switches dereference it,
     * and several switch on its ordinal(), so setting it to null would make those switches throw.
     */
    private MenuFooterState displayingType = MenuFooterState.NOTHING_SELECTED;
    /**
     * Never set directly. It is written only by switchToSpecialTransportMode and updateAppMode
     * through setCurrentAppMode, and it starts as unspecified until the first successful
     * onContentReady.
     */
    private AppMode appMode = AppMode.APP_IN_UNSPECIFIED_MODE;

    /**
     * Inflates the layout and subscribes to all streams during construction. The view is therefore
     * live as soon as it exists, but nothing visible changes until it is laid out, because
     * onContentReady checks isLaidOutCompat first.
     */
    public MenuView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Shows progress while the menu is busy, except when the order is locked, in which case the
     * progress state is left as it was. Going idle rebinds the footer text and click listener
     * through updateFooterAction. Going busy changes nothing else.
     */
    public void onMenuStateChanged(boolean isIdle) {
        if (!OrderManager.getInstance().isLocked()) {
            footerButton.setInProgress(!isIdle);
        }

        if (isIdle) {
            updateFooterAction();
        }
    }

    /**
     * Alpha is zeroed before animateIn so the fade starts from fully transparent. Without that, a
     * separator that was already visible would jump to alpha 0 partway through.
     */
    void showFooterSeparator() {
        footerButtonSeparator.setAlpha(0);
        AnimationUtils.animateIn(footerButtonSeparator);
        footerButtonSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * Logs an analytics event with an empty bundle. It is called after the bonus-step and
     * bonus-click handlers, whether or not a listener was set.
     */
    public void notifyBonusDone() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_bonus_done", bundle);
    }

    /**
     * The counterpart of notifyBonusDone for the code-input step. It is likewise logged even when
     * no listener is attached.
     */
    public void notifyCodeDone() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_code_done", bundle);
    }

    /**
     * Uses INVISIBLE rather than GONE in the hidden case, so the constraint layout keeps the
     * payment row's space and the neighbouring views do not shift.
     */
    private void updatePaymentGroupVisibility() {
        if (canShowCacheLessPayment()) {
            paymentOptionsGroup.setVisibility(View.VISIBLE);
            paymentTypeSubtitle.setVisibility(View.VISIBLE);
        } else {
            paymentOptionsGroup.setVisibility(View.INVISIBLE);
            paymentTypeSubtitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True only when cash is not blocked by PaymentManager and special transport is off.
     * updatePaymentGroupVisibility and the fast-mode guideline choice both depend on it.
     */
    private boolean canShowCacheLessPayment() {
        return PaymentManager.getInstance().isCashNotBlocked() && !AppPreferences.getInstance().isSpecialTransportEnabled();
    }

    /**
     * True when requirements are allowed or pre-order is enabled, and special transport is off.
     * Fast mode uses it both for requirementsGroup visibility and for the guideline split.
     */
    private boolean hasRequirementsOrPayment() {
        return (RequirementsManager.getInstance().isRequirementsAllowed() || OrderManager.getInstance().isPreOrderEnabled()) && !AppPreferences.getInstance().isSpecialTransportEnabled();
    }

    /**
     * Refreshes only the footer text, never the click listener. It does nothing in special
     * transport mode, nothing when there is no departure and card payment is off, and nothing
     * before the view is laid out. For example, with a departure set and the view laid out, the
     * text is recomputed even if card payment is off.
     */
    public void refreshFooterIfNeeded() {
        AppPreferences appPreferences = AppPreferences.getInstance();

        if (appPreferences.isSpecialTransportEnabled()) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        AddressBeforeCreating addressFrom = orderManager.getDeparture();

        if (addressFrom == null && !orderManager.isPaymentByCard()) {
            return;
        }

        if (!isLaidOutCompat()) {
            return;
        }

        updateFooterButtonText();
    }

    /**
     * Safe to call more than once because of the isDisposed check. Once called, the view stops
     * reacting to every stream until it is recreated, since subscribeToStreams runs only in the
     * constructor.
     */
    public void disposeIfNeeded() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * GONE removes the button from layout entirely. updateButtonsVisibility and hideAllTabs also
     * hide it, so a later refresh can undo a true passed here.
     */
    public void setRequestButtonVisible(boolean isVisible) {
        addTechButton.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public View getAdditionalGroup() {
        return additionalGroup;
    }

    public View getBottomSeparator() {
        return footerButtonSeparator;
    }

    /**
     * Reports 0 in special transport mode so callers reserve no space for the buttons. Otherwise
     * it returns the cached height, which is still 0 until updateHeightMeasurements has seen a
     * measured group.
     */
    public int getButtonsViewHeight() {
        return AppPreferences.getInstance().isSpecialTransportEnabled() ? 0 : buttonsViewHeight;
    }

    /**
     * Adds the screen corner radius to the cached height. For example, a cached 640 px with a 16
     * px radius returns 656. The dimension is truncated by the int cast, so a radius of 16.8 px
     * adds 16.
     */
    public int getWithoutButtonsViewHeight() {
        return AppPreferences.getInstance().isSpecialTransportEnabled() ? 0 : withoutButtonsViewHeight + (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
    }

    /**
     * GONE, unlike the INVISIBLE used for tabs, lets the layout reclaim the separator's space.
     */
    void setBottomSeparatorVisible(boolean isVisible) {
        footerButtonSeparator.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * Null-guarded, unlike most footerButton uses, so callers may use it whatever the inflation
     * outcome was.
     */
    public void setFooterInProgress(boolean isInProgress) {
        if (footerButton != null) {
            footerButton.setInProgress(isInProgress);
        }
    }

    /**
     * The order matters. The payment and requirements lookups must come before
     * initTabClickListeners, which dereferences both tabs, and initGroupsAndInput must come before
     * initCommentInput, which uses menuComment. The layout is inflated with attachToRoot true, so
     * findViewById on this view finds the children.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);
        additionalGroup = findViewById(R.id.additional_buttons);

        // init payment views
        initPaymentViews();

        // init requirements views
        initRequirementsViews();

        // init groups and input
        initGroupsAndInput();

        // request button
        initAddTechButton();

        // init tabs click listeners
        initTabClickListeners();

        // init comment input
        initCommentInput();

        // The listener is still null during construction, so the crew-type call here has no
        // effect. The two tab calls do take effect: they tint the icons grey and clear the click
        // listeners until refreshMenuState enables them.
        setCrewTypesSelectionEnabled(false);
        setPaymentOptionsTabEnabled(false);
        setRequirementsTabEnabled(false);

        // Subscribes before initSeparators runs. This is harmless because observeOn(main thread)
        // posts every emission, so no callback runs inside the constructor.
        subscribeToStreams();
        initSeparators();
    }

    /**
     * The requirements icon and its background are chosen from the pre-order flag at this moment
     * only. Nothing else in the class sets their drawables again. Later code changes only their
     * alpha, tint and visibility.
     */
    private void initRequirementsViews() {
        OrderManager orderManager = OrderManager.getInstance();

        requirementsTab = findViewById(R.id.select_requirements_tab_view);

        requirementsIcon = findViewById(R.id.select_requirements_icon);
        requirementsIcon.setImageDrawable(BitmapUtils.getSelectedIcon(orderManager.isPreOrderEnabled() ? R.drawable.ic_requirements_pre_order : R.drawable.ic_requirement_fast));

        requirementsIconBackground = findViewById(R.id.select_requirements_icon_background);
        // The negated condition picks the same drawable as the line above. Both views get the
        // pre-order icon when pre-order is enabled and the fast icon otherwise, with the
        // background drawn in the unselected style.
        requirementsIconBackground.setImageDrawable(BitmapUtils.getUnselectedIcon(!orderManager.isPreOrderEnabled() ? R.drawable.ic_requirement_fast : R.drawable.ic_requirements_pre_order, R.color.secondary_accent_color));

        requirementsCountText = findViewById(R.id.select_requirements_count_text_view);

        requirementsLabel = findViewById(R.id.requirements_label);

        preOrderTimeText = findViewById(R.id.pre_order_time);
        flightNumberText = findViewById(R.id.flight_number_msg);
    }

    /**
     * The button starts GONE and is never shown by code in this class. Only
     * setRequestButtonVisible can show it, and updateButtonsVisibility or hideAllTabs hide it
     * again on the next refresh.
     */
    private void initAddTechButton() {
        addTechButton = findViewById(R.id.add_tech);

        addTechButton.setText(R.string.special_transport_create_order_add_tech);
        BitmapUtils.setButtonIcon(addTechButton, R.drawable.icon_add, R.drawable.add_tech_drawable, BitmapUtils.IconPosition.END);

        addTechButton.setOnClickListener(this::onAddTechClick);
        addTechButton.setVisibility(GONE);
    }

    /**
     * Starts with the cash icon as a placeholder. updatePaymentTypeViews replaces it once the
     * payment type is known.
     */
    private void initPaymentViews() {
        paymentOptionsTab = findViewById(R.id.select_payment_options_tab_view);

        paymentOptionsIcon = findViewById(R.id.select_payment_options_icon);
        paymentOptionsIconBackground = findViewById(R.id.select_payment_options_icon_background);
        paymentOptionsIcon.setImageDrawable(BitmapUtils.getSelectedPaymentIcon(R.drawable.ic_cash));

        paymentTypeText = findViewById(R.id.payment_type);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
    }

    /**
     * footerButton is assigned here, so any footer access before this step would throw.
     */
    private void initGroupsAndInput() {
        paymentOptionsGroup = findViewById(R.id.payment_options_view_group);
        requirementsGroup = findViewById(R.id.requirements_view_group);
        menuComment = findViewById(R.id.menu_comment);
        footerButton = findViewById(R.id.footer_button);
    }

    /**
     * Installs the initial toggle listeners. They are replaced on every refreshMenuState through
     * setPaymentOptionsTabEnabled and setRequirementsTabEnabled, which capture the current
     * displayingType each time.
     */
    private void initTabClickListeners() {
        paymentOptionsTab.setOnClickListener(createPaymentTabListener());
        requirementsTab.setOnClickListener(createRequirementsTabListener());
    }

    /**
     * The touch listener returns false, so the field still receives focus and cursor handling. The
     * text watcher mirrors every edit into OrderManager immediately, so no explicit save step is
     * needed.
     */
    private void initCommentInput() {
        menuComment.setOnTouchListener(this::onCommentTouch);

        menuComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This also fires for programmatic setText in showOrderComment, which writes the
                // stored comment straight back to OrderManager.
                OrderManager.getInstance().setOrderComment(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initSeparators() {
        tabsLargeSeparator = findViewById(R.id.tabs_large_separator);
        footerButtonSeparator = findViewById(R.id.footer_button_separator);
    }

    /**
     * Only the final screen can show the comment field, and there only outside address editing. In
     * special transport mode the listed states hide it, and states not listed leave its visibility
     * unchanged. Modes not listed in the outer switch also leave it unchanged.
     */
    private void updateMenuCommentVisibility() {
        switch (appMode) {
            case APP_IN_FAST_MODE:
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
            case APP_IN_UNSPECIFIED_MODE:
                menuComment.setVisibility(View.GONE);
                break;

            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (displayingType == MenuFooterState.EDITING_ALL_ADDRESS) {
                    menuComment.setVisibility(View.GONE);
                    break;
                }
                showOrderComment();
                break;

            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case NOTHING_SELECTED:
                    case SELECTING_WORK_TYPE:
                    case SELECTING_WORK_ATTRS:
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                    case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    case ADDING_SPECIAL_TRANSPORT:
                        menuComment.setVisibility(View.GONE);
                        return;
                }

                break;
        }
    }

    /**
     * Returns before any work if the view has not been laid out, so early stream emissions are
     * simply dropped. updateSpecialTransportState must run first because it sets appMode, which
     * every later step reads. updateFooterAction runs after refreshMenuState, so the footer
     * reflects the tab enablement just computed.
     */
    @Override
    public void onContentReady() {
        if (!isLaidOutCompat()) {
            return;
        }

        // The host is notified before appMode is recomputed, so during this callback it may still
        // see the previous mode.
        if (listener != null) {
            listener.onMenuRefresh();
        }

        updateSpecialTransportState();
        refreshMenuState();

        updateMenuCommentVisibility();

        updateFooterAction();
        updateTabColors();
    }

    /**
     * Sequence: visibility (which also caches heights), payment views, requirement count and
     * pre-order time, then crew-type enablement, then the two tabs. Pager paging is enabled only
     * when both tabs are available, and the guideline is adjusted last.
     */
    private void refreshMenuState() {
        updateButtonsVisibility();
        updatePaymentTypeViews();
        updateRequirementsCount();
        updateFlightNumber();

        CrewTypeList crewTypeList = CrewTypeManager.getInstance().getCurrentState();
        updateCrewTypesState(crewTypeList);

        RequirementsSet requirementsSet = RequirementsManager.getInstance().getCurrentRequirementsSet();
        JsonPayload jsonPayload = PayloadProvider.getInstance().getPayload();

        final ApplicationProvider applicationProvider = ApplicationProvider.getInstance();
        // The payment tab needs a valid payload, payments available and data ready. If any of the
        // three is false, the tab is greyed out and its click listener is removed.
        boolean isPaymentTabAvailable = isPaymentTabAvailable(jsonPayload, applicationProvider.isPaymentsAvailable(), applicationProvider.isDataReady());
        setPaymentOptionsTabEnabled(isPaymentTabAvailable);

        boolean isRequirementsTabAvailable = isRequirementsTabAvailable(requirementsSet, crewTypeList, jsonPayload);
        setRequirementsTabEnabled(isRequirementsTabAvailable);

        if (listener != null) {
            listener.setPagerState(isPaymentTabAvailable && isRequirementsTabAvailable);
        }

        updateGuideline();
    }

    /**
     * Works on a ConstraintSet cloned from additionalGroup's current constraints, so branches that
     * set nothing keep the guideline where it was. In fast mode: cashless payment plus
     * requirements gives 0.5, cashless only gives 1, requirements only gives 0, and neither leaves
     * it unchanged.
     */
    private void updateGuideline() {
        ConstraintSet set = new ConstraintSet();
        set.clone(additionalGroup);

        // Used only by the default branch. There 0 is chosen when cash is blocked and 0.5
        // otherwise.
        boolean isCacheLess = !PaymentManager.getInstance().isCashNotBlocked();

        switch (appMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                set.setGuidelinePercent(R.id.guideline, -1);
                break;

            case APP_IN_FAST_MODE:
                if (canShowCacheLessPayment() && hasRequirementsOrPayment()) {
                    set.setGuidelinePercent(R.id.guideline, 0.5f);
                } else if (canShowCacheLessPayment()) {
                    set.setGuidelinePercent(R.id.guideline, 1);
                } else if (hasRequirementsOrPayment()) {
                    set.setGuidelinePercent(R.id.guideline, 0);
                }
                break;

            // Only the special transport request step moves the guideline. Every other special
            // transport state keeps the cloned value.
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                        set.setGuidelinePercent(R.id.guideline, -1);
                        break;
                }

                break;

            // Covers every mode not listed above, which includes the unspecified mode and the
            // full-mode middle screen.
            default:
                if (isCacheLess) {
                    set.setGuidelinePercent(R.id.guideline, 0);
                } else {
                    set.setGuidelinePercent(R.id.guideline, 0.5f);
                }

                break;
        }

        // applyTo writes the changed percent back onto the layout, and requestLayout makes the
        // change visible without waiting for another layout pass.
        set.applyTo(additionalGroup);
        additionalGroup.requestLayout();
    }

    /**
     * Needs three valid inputs checked by ValidationUtils, plus at least one of: requirements
     * loaded, pre-order, order-for-other or comment enabled. For example, valid data with only
     * comments enabled still enables the tab.
     */
    private boolean isRequirementsTabAvailable(RequirementsSet requirementsSet, CrewTypeList crewTypeList, JsonPayload jsonPayload) {
        boolean isSuitableForDisplay = ValidationUtils.isValid(crewTypeList) && ValidationUtils.isValid(requirementsSet) && ValidationUtils.isValid(jsonPayload);

        final RequirementsManager requirementsManager = RequirementsManager.getInstance();
        final OrderManager orderManager = OrderManager.getInstance();
        boolean hasPendingRequirements = requirementsManager.hasRequirementsLoaded() || orderManager.isPreOrderEnabled() || orderManager.isOrderForOtherEnabled() || orderManager.isCommentEnabled();

        return isSuitableForDisplay && hasPendingRequirements;
    }

    /**
     * All three must hold. A null or invalid payload disables the tab even when payments are
     * available.
     */
    private boolean isPaymentTabAvailable(JsonPayload jsonPayload, boolean isPaymentsAvailable, boolean isDataReady) {
        return ValidationUtils.isValid(jsonPayload) && isPaymentsAvailable && isDataReady;
    }

    /**
     * The analytics event is logged only when a listener received the request.
     */
    private void onAddressEditClick(View view) {
        if (listener != null) {
            listener.openAddressEditor();
            Analytics.getInstance().logAddressEdit();
        }
    }

    /**
     * Opens the crew-type picker. It is bound for the PARTNER state in the full-mode middle
     * screen.
     */
    private void onPartnerClick(View view) {
        if (listener != null) {
            listener.openCrewTypeSelection();
            Analytics.getInstance().logCrewTypeOpened();
        }
    }

    /**
     * The fallback footer action used when the order-count check in updateFooterAction fails. An
     * unauthenticated user gets a progress state and the auth screen. Otherwise the comment field
     * is posted an IME done action, which runs after this click finishes, and bonus selection
     * opens.
     */
    private void onFooterDefaultClick(View view) {
        AppSettings prefs = AppSettings.getInstance();
        if (!prefs.isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());

            return;
        }

        menuComment.post(this::submitCommentEditorDone);

        if (listener != null) {
            listener.openBonusSelection();
        }
    }

    /**
     * The code-input event is logged even without a listener.
     */
    private void onCodeClick(View view) {
        if (listener != null) {
            listener.onCodeInputRequested();
        }

        notifyCodeDone();
    }

    /**
     * Bound to a special transport state ordinal in updateFooterAction. It only asks the host for
     * requirement selection.
     */
    private void onSpecialRequestClick(View view) {
        if (listener != null) {
            listener.openRequirementsSelection();
        }
    }

    /**
     * prefs is the AppPreferences instance captured when the listener was bound. The footer state
     * is stored before the listener is told, so a listener that calls back into this view sees the
     * new state.
     */
    private void onSpecialRequestNext(AppPreferences prefs, View view) {
        AppSettings appSettings = AppSettings.getInstance();
        if (!appSettings.isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);

            return;
        }

        if (prefs.isSpecialTransportEnabled()) {
            MenuView.this.trackNextButtonClick();

            MenuFooterState menuFooterState = MenuFooterState.SELECTING_SPECIAL_TRANSPORT_REQUEST;
            setDisplayingType(menuFooterState);

            if (listener != null) {
                listener.onSelectionRequested(menuFooterState);
            }
        }
    }

    /**
     * A request that exists, is not ready and has no items starts creation instead of advancing:
     * progress on, a fresh order token, then the request screen. Otherwise, for example when the
     * request already has items, the menu moves to selecting available transport.
     */
    private void onAvailableTransportClick(AppPreferences prefs, OrderManager orderManager, View view) {
        AppSettings appSettings = AppSettings.getInstance();
        if (!appSettings.isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);

            return;
        }

        if (listener != null && listener.isSpecialTransportAvailable() && prefs.isSpecialTransportEnabled()) {
            SpecialTransportOrder specialTransportRequest = AppPreferences.getInstance().getOrder();

            if (specialTransportRequest != null && !specialTransportRequest.isReady() && specialTransportRequest.getItems().isEmpty()) {
                footerButton.setInProgress(true);
                orderManager.generateOrderToken();
                listener.showSpecialTransportRequest();
                return;
            }

            MenuView.this.trackNextButtonClick();

            MenuFooterState menuFooterState = MenuFooterState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            setDisplayingType(menuFooterState);

            if (listener != null) {
                listener.onSelectionRequested(menuFooterState);
            }
        }
    }

    /**
     * Marks special transport as requested before showing the loading state and switching the
     * footer state, so the host can read the flag when it reacts to onSelectionRequested.
     */
    private void onTechSelectClick(AppPreferences prefs, View view) {
        AppSettings appSettings = AppSettings.getInstance();
        if (!appSettings.isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());

            return;
        }

        if (prefs.isSpecialTransportEnabled()) {
            MenuFooterState menuFooterState = MenuFooterState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            setDisplayingType(menuFooterState);

            if (listener != null) {
                prefs.setSpecialTransportRequested(true);
                listener.showLoadingState();
                listener.onSelectionRequested(menuFooterState);
            }
        }
    }

    /**
     * The invoice-step handler for the fast and final modes.
     */
    private void onInvoiceStepClick(View view) {
        if (listener != null) {
            listener.showAdditionalInfo();
        }
    }

    /**
     * The entrance-step handler. onInfoClick does the same in the middle screen.
     */
    private void onEntranceStepClick(View view) {
        if (listener != null) {
            listener.onEntranceRequested();
        }
    }

    /**
     * As with notifyCodeDone, the bonus event is logged whether or not a listener exists.
     */
    private void onBonusStepClick(View view) {
        if (listener != null) {
            listener.openBonusScreen();
        }

        notifyBonusDone();
    }

    private void onCodeStepClick(View view) {
        if (listener != null) {
            listener.onCodeInputRequested();
        }

        notifyCodeDone();
    }

    /**
     * The same as onAddressEditClick: analytics is logged only when there is a listener.
     */
    private void onAddressStepClick(View view) {
        if (listener != null) {
            listener.openAddressEditor();
            Analytics.getInstance().logAddressEdit();
        }
    }

    private void onCommentStepClick(View view) {
        if (listener != null) {
            listener.openCommentInput();
        }
    }

    private void onPhoneStepClick(View view) {
        if (listener != null) {
            listener.openFlightEditor();
        }
    }

    private void onRequirementsStepClick(View view) {
        if (listener != null) {
            listener.openRequirementsSelection();
        }
    }

    /**
     * Differs from onCommentClick only in the auth gate: an unauthenticated user gets the auth
     * screen and a progress state instead.
     */
    private void onSpecialTransportClick(View view) {
        AppSettings appSettings = AppSettings.getInstance();
        if (!appSettings.isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);

            return;
        }

        if (listener != null) {
            listener.openCommentInput();
        }
    }

    private void onCommentClick(View view) {
        if (listener != null) {
            listener.openCommentInput();
        }
    }

    private void onPhoneClick(View view) {
        if (listener != null) {
            listener.openFlightEditor();
        }
    }

    /**
     * Resets the footer to NOTHING_SELECTED before asking the host for the entrance step, so a
     * refresh triggered by the host sees the reset state.
     */
    private void onNothingSelectedClick(View view) {
        setDisplayingType(MenuFooterState.NOTHING_SELECTED);

        if (listener != null) {
            listener.onEntranceRequested();
        }
    }

    /**
     * Mirrors onTechSelectClick, but shows tech selection instead of setting the requested flag
     * and loading state.
     */
    private void onTechConfirmClick(AppPreferences prefs, View view) {
        AppSettings appSettings = AppSettings.getInstance();
        if (!appSettings.isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());

            return;
        }

        if (prefs.isSpecialTransportEnabled()) {
            MenuFooterState menuFooterState = MenuFooterState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            setDisplayingType(menuFooterState);

            if (listener != null) {
                listener.showTechSelection();
                listener.onSelectionRequested(menuFooterState);
            }
        }
    }

    /**
     * Progress is turned on whenever special transport is enabled. The order token and the request
     * screen happen only with a listener, so without one the button stays in progress until the
     * next updateFooterButtonText.
     */
    private void onSpecialTransportConfirm(AppPreferences prefs, OrderManager orderManager, View view) {
        AppSettings appSettings = AppSettings.getInstance();
        if (!appSettings.isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());

            return;
        }

        if (prefs.isSpecialTransportEnabled()) {
            footerButton.setInProgress(true);

            if (listener != null) {
                orderManager.generateOrderToken();
                listener.showSpecialTransportRequest();
            }
        }
    }

    /**
     * Switches to the adding-transport state and redraws immediately through onContentReady,
     * instead of waiting for a stream emission. Nothing happens without a listener or outside
     * special transport.
     */
    private void onAddTechClick(View view) {
        AppPreferences prefs = AppPreferences.getInstance();
        if (prefs.isSpecialTransportEnabled()) {
            if (listener != null) {
                MenuFooterState menuFooterState = MenuFooterState.ADDING_SPECIAL_TRANSPORT;
                setDisplayingType(menuFooterState);

                listener.onSelectionRequested(menuFooterState);
                onContentReady();
            }
        }
    }

    /**
     * Returning false leaves the touch unconsumed, so the EditText still handles focus and cursor
     * placement.
     */
    private boolean onCommentTouch(View v, MotionEvent event) {
        hideSoftInputOnTouch();
        return false;
    }

    /**
     * When payment is not required and QR is not used, it shows the "no payments" icon and text
     * and stops. Otherwise it updates the subtitle first, then switches on the payment type
     * string. Type strings not listed leave the icons and main text as they were.
     */
    private void updatePaymentTypeViews() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        if (!PaymentManager.getInstance().isPaymentRequired(clientInfo) && !PaymentManager.getInstance().getPaymentOptions().isQrPayment()) {
            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getUnselectedIcon(R.drawable.ic_no_payments, R.color.secondary_accent_color));

            paymentOptionsIcon.setImageDrawable(BitmapUtils.getSelectedIcon(R.drawable.ic_no_payments));

            paymentTypeText.setText(R.string.no_payments_available_msg);
            paymentTypeSubtitle.setText(null);

            return;
        }

        String paymentType = PaymentManager.getInstance().getPaymentOptions().getPaymentType();
        // Runs before the switch so the type branches can overwrite it. "cashless" replaces the
        // subtitle with the client's display name, and "cash" and "qr" clear it. "card" keeps the
        // last four digits set here.
        updatePaymentTypeSubtitle(paymentType, clientInfo);

        switch (paymentType) {
            // With a known card, the icon is the Visa, Mastercard or generic card. The main text
            // is entity, family or individual, checked in that order. Without a card, only the
            // foreground icon changes, so the background icon and main text keep their previous
            // values.
            case "card":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);

                BankCard usedBankCard = getUsedBankCard();
                if (usedBankCard != null) {
                    if (usedBankCard.isVisa()) {
                        paymentOptionsIcon.setImageResource(R.drawable.ic_visa);
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_visa, R.color.secondary_accent_color));
                    } else if (usedBankCard.isMastercard()) {
                        paymentOptionsIcon.setImageResource(R.drawable.ic_mastercard);
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_mastercard, R.color.secondary_accent_color));
                    } else {
                        paymentOptionsIcon.setImageDrawable(BitmapUtils.getSelectedPaymentIcon(R.drawable.ic_bank_card));
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                    }

                    if (clientInfo != null && clientInfo.isEntityClient()) {
                        paymentTypeText.setText(R.string.activity_balance_item_client_type_entity);
                    } else if (isFamilyOwnerClient() || (hasFamilyGroup() && isFamilyAccountEnabled())) {
                        paymentTypeText.setText(R.string.nav_item_favorites_family_msg);
                    } else {
                        paymentTypeText.setText(R.string.activity_balance_item_client_type_individual);
                    }
                } else {
                    paymentOptionsIcon.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                }

                setViewTopMargin(paymentTypeText, 0);
                setImageLayout(false);

                break;
            // If the client is neither business nor individual, both icons are left unchanged and
            // only the subtitle is updated.
            case "cashless":
            case "cashless_n_cash":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER);

                if (isBusinessClient()) {
                    paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_acc_business_large, R.color.secondary_accent_color));
                    paymentOptionsIcon.setImageDrawable(BitmapUtils.getSelectedIcon(R.drawable.ic_acc_business_large));
                } else if (isIndividualClient()) {
                    paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_individual, R.color.secondary_accent_color));
                    paymentOptionsIcon.setImageDrawable(BitmapUtils.getSelectedIcon(R.drawable.ic_individual));
                }

                if (clientInfo != null) {
                    paymentTypeSubtitle.setText(clientInfo.getDisplayName());
                } else {
                    paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                }

                setViewTopMargin(paymentTypeText, 0);
                setImageLayout(false);

                break;
            // Cash alone gets a small top margin on the text, which the other types reset to 0.
            case "cash":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_cash, R.color.secondary_accent_color));
                paymentOptionsIcon.setImageDrawable(BitmapUtils.getSelectedPaymentIcon(R.drawable.ic_cash));
                paymentTypeText.setText(R.string.statistics_cash_text);
                paymentTypeSubtitle.setText(null);
                setViewTopMargin(paymentTypeText, (int) (getResources().getDimension(R.dimen.micro_margin)));
                setImageLayout(false);

                break;
            // CENTER_CROP with setImageLayout(true) enlarges the icon. The background is drawn
            // with a white fill from parseColor.
            case "gPay":
                final String googlePaySample = "Google Pay";
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);

                paymentTypeText.setText(googlePaySample);
                paymentOptionsIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                Drawable tintedBackground = BitmapUtils.getUnselectedIconWithBackground(R.drawable.ic_google_pay_mark_800_gray, R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
                paymentOptionsIconBackground.setImageDrawable(tintedBackground);

                setViewTopMargin(paymentTypeText, 0);
                setImageLayout(true);

                break;
            case "qr":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_qr, R.color.secondary_accent_color));
                paymentOptionsIcon.setImageDrawable(BitmapUtils.getSelectedPaymentIcon(R.drawable.ic_qr));
                paymentTypeText.setText(R.string.select_payment_options_qr_title);
                paymentTypeSubtitle.setText(null);
                setViewTopMargin(paymentTypeText, (int) (getResources().getDimension(R.dimen.micro_margin)));
                setImageLayout(false);

                break;
        }
    }

    /**
     * Ignores negative margins and null views. It assumes the view's layout params are
     * MarginLayoutParams, which holds for children of the constraint layouts used here.
     */
    private void setViewTopMargin(View view, int topMargin) {
        if (view != null && topMargin >= 0) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin = topMargin;
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * Resizes only the foreground icon, though both icons are asked to re-layout. gPay scales both
     * sides by 1.55, so a 40 px icon_size becomes 62 px and a 48 px item height becomes 74 px
     * (74.4 truncated). Other types use the base sizes and medium_margin on top.
     */
    private void setImageLayout(boolean isGPay) {
        final ViewGroup.MarginLayoutParams iconLayoutParams = (ViewGroup.MarginLayoutParams) paymentOptionsIcon.getLayoutParams();

        iconLayoutParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height_small) * (isGPay ? 1.55f : 1.f));
        iconLayoutParams.width = (int) (getResources().getDimension(R.dimen.icon_size) * (isGPay ? 1.55f : 1.f));
        iconLayoutParams.topMargin = (int) (isGPay ? getResources().getDimension(R.dimen.payment_icon_top_margin) : getResources().getDimension(R.dimen.medium_margin));

        paymentOptionsIcon.setLayoutParams(iconLayoutParams);
        paymentOptionsIcon.requestLayout();
        paymentOptionsIconBackground.requestLayout();
    }

    /**
     * Clears the subtitle and hides it when client info is null. For cashless individuals outside
     * the final screen and special transport, it makes the subtitle visible but writes the label
     * into paymentTypeText through setCacheLessPaymentOptionSubtitle. Client types not listed
     * leave the subtitle empty.
     */
    private void updatePaymentTypeSubtitle(String paymentType, ClientInfo clientInfo) {
        paymentTypeSubtitle.setText(null);
        if (clientInfo == null) {
            paymentTypeSubtitle.setVisibility(View.INVISIBLE);
            return;
        }

        BankCard usedBankCard = getUsedBankCard();

        switch (clientInfo.getClientType()) {
            case INDIVIDUAL:
                switch (paymentType) {
                    case "card":
                        if (usedBankCard != null) {
                            paymentTypeSubtitle.setText(usedBankCard.getLastFourDigits());
                        }

                        break;
                    case "cashless":
                    case "cashless_n_cash":
                        if (appMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN) || AppPreferences.getInstance().isSpecialTransportEnabled()) {
                            break;
                        }

                        if (PaymentManager.getInstance().isCashNotBlocked()) {
                            paymentTypeSubtitle.setVisibility(View.VISIBLE);
                            // Clients who neither own the account nor belong to a family get the
                            // individual label. All others get the family label.
                            if (!clientInfo.isOwnAccount() && !clientInfo.isFamilyMember()) {
                                setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_individual));
                            } else {
                                setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.nav_item_favorites_family_msg));
                            }
                        }

                        break;
                }

                break;
            // Entity clients skip the check on the final screen and in special transport.
            // setCacheLessPaymentOptionSubtitle repeats the cash-not-blocked check for them.
            case ENTITY:
                if (appMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN) || AppPreferences.getInstance().isSpecialTransportEnabled()) {
                    break;
                }

                switch (paymentType) {
                    case "card":
                        if (usedBankCard != null) {
                            paymentTypeSubtitle.setText(usedBankCard.getLastFourDigits());
                        }
                        break;
                    case "cashless":
                    case "cashless_n_cash":
                        setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_entity));
                        break;
                }

                break;
        }
    }

    /**
     * Returns null when there is no client info or no payment options. Family members get the card
     * matched by their phone and slot, and everyone else gets the selected card.
     */
    private BankCard getUsedBankCard() {
        BankCard bankCard = null;

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo != null) {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

            if (paymentOptions != null) {
                if (clientInfo.isFamilyMember()) {
                    bankCard = paymentOptions.findCard(clientInfo.getClientPhone(), clientInfo.getClientSlot());
                } else {
                    bankCard = paymentOptions.getSelectedCard();
                }
            }
        }

        return bankCard;
    }

    /**
     * Writes the label into paymentTypeText only while cash is not blocked and the footer is not
     * in one of the four editing states. In those states, the text set earlier by
     * updatePaymentTypeViews stays.
     */
    private void setCacheLessPaymentOptionSubtitle(String text) {
        if (PaymentManager.getInstance().isCashNotBlocked()) {
            if (displayingType != MenuFooterState.EDITING_ALL_ADDRESS
                    && displayingType != MenuFooterState.ADDING_COMMENT
                    && displayingType != MenuFooterState.ADDING_PHONE
                    && displayingType != MenuFooterState.ADDING_SPECIAL_TRANSPORT) {
                paymentTypeText.setVisibility(View.VISIBLE);
                paymentTypeText.setText(text);
            }
        }
    }

    /**
     * Caches heights first, while the button group is usually still visible and measured. Each
     * mode then sets its visibility table. Address editing takes the hideAllTabs path instead,
     * which also hides the icons and clears the texts.
     */
    private void updateButtonsVisibility() {
        updateHeightMeasurements();

        switch (appMode) {
            case APP_IN_UNSPECIFIED_MODE:
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                // Unspecified mode and the final screen hide the tabs but keep the pre-order time
                // and both separators visible.
                if (displayingType != MenuFooterState.EDITING_ALL_ADDRESS) {
                    additionalGroup.setVisibility(View.GONE);
                    paymentOptionsGroup.setVisibility(View.INVISIBLE);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                    requirementsGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsLargeSeparator.setVisibility(View.VISIBLE);
                    footerButtonSeparator.setVisibility(View.VISIBLE);

                    break;
                }

                // true makes additionalGroup visible again after earlier branches may have hidden
                // it.
                hideAllTabs(true);

                break;
            // Like the final screen, but the payment row follows canShowCacheLessPayment, and the
            // footer separator keeps whatever visibility it had.
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                if (displayingType != MenuFooterState.EDITING_ALL_ADDRESS) {
                    additionalGroup.setVisibility(View.GONE);
                    updatePaymentGroupVisibility();
                    requirementsGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsLargeSeparator.setVisibility(View.VISIBLE);

                    break;
                }

                hideAllTabs(false);

                break;
            case APP_IN_FAST_MODE:
                // Both address editing and crew-type selection fall through to hideAllTabs(false).
                if (displayingType != MenuFooterState.EDITING_ALL_ADDRESS && displayingType != MenuFooterState.SELECTING_CREW_TYPE) {
                    updatePaymentGroupVisibility();

                    if (OrderManager.getInstance().isWaitingConfirm()) {
                        // While waiting for confirmation, a pending animation shows the pager once
                        // and is cleared, except during crew selection, where the flag stays for a
                        // later refresh.
                        if (useAnimation && (displayingType != MenuFooterState.SELECTING_CREW)) {
                            useAnimation = false;
                            showPagerIfPending();
                        }
                    } else {
                        // Outside waiting-confirm the flag is not cleared, so every refresh with
                        // useAnimation set asks for the edit-flow hint again. Otherwise the button
                        // group is hidden.
                        if (useAnimation) {
                            showEditFlowHint();
                        } else {
                            additionalGroup.setVisibility(View.GONE);
                        }
                    }

                    if (hasRequirementsOrPayment()) {
                        requirementsGroup.setVisibility(View.VISIBLE);
                    } else {
                        requirementsGroup.setVisibility(View.INVISIBLE);
                    }

                    requirementsCountText.setVisibility(View.VISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsLargeSeparator.setVisibility(View.VISIBLE);

                    break;
                }

                hideAllTabs(false);

                break;
            // The pre-order time is always hidden in special transport. Ordinal 7 leaves the
            // add-tech button and separators as they were, and ordinals not listed change nothing
            // more.
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                preOrderTimeText.setVisibility(View.GONE);

                // cases are ordinals of MenuFooterState
                switch (displayingType.ordinal()) {
                    case 0:
                    case 1:
                        if (useAnimation) {
                            useAnimation = false;
                            showEditFlowHint();
                        } else {
                            additionalGroup.setVisibility(View.GONE);
                        }

                        paymentOptionsGroup.setVisibility(View.GONE);
                        paymentTypeSubtitle.setVisibility(View.GONE);
                        requirementsGroup.setVisibility(View.GONE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.VISIBLE);

                        break;
                    case 6:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.VISIBLE);

                        break;
                    case 7:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);

                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);

                        break;
                }

                // Only ordinals other than 0 and 1 can reach this with the flag still set. For
                // example, at ordinal 6 with useAnimation true, the groups are hidden, then the
                // hint is requested and the flag cleared.
                if (useAnimation) {
                    useAnimation = false;
                    showEditFlowHint();
                }

                break;
        }
    }

    /**
     * Clears the texts as well as hiding the views, so stale labels do not flash when the tabs
     * reappear before their update methods run. The button group is only ever shown here, never
     * hidden, and the footer separator is left alone.
     */
    private void hideAllTabs(boolean showAdditionalGroup) {
        if (showAdditionalGroup) {
            additionalGroup.setVisibility(View.VISIBLE);
        }

        addTechButton.setVisibility(View.GONE);

        requirementsCountText.setVisibility(View.INVISIBLE);

        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(View.INVISIBLE);

        requirementsIcon.setVisibility(View.INVISIBLE);
        requirementsIconBackground.setVisibility(View.INVISIBLE);

        requirementsLabel.setText(null);
        requirementsLabel.setVisibility(View.INVISIBLE);

        flightNumberText.setText(null);
        flightNumberText.setVisibility(View.INVISIBLE);

        requirementsGroup.setVisibility(View.INVISIBLE);

        paymentOptionsIcon.setVisibility(View.INVISIBLE);
        paymentOptionsIconBackground.setVisibility(View.INVISIBLE);

        paymentTypeText.setText(null);
        paymentTypeText.setVisibility(View.INVISIBLE);

        paymentTypeSubtitle.setText(null);
        paymentTypeSubtitle.setVisibility(View.INVISIBLE);

        paymentOptionsGroup.setVisibility(View.INVISIBLE);
        tabsLargeSeparator.setVisibility(View.INVISIBLE);
    }

    /**
     * Only records the state. Callers that need a redraw follow it with onContentReady or rely on
     * the listener.
     */
    public void setDisplayingType(MenuFooterState type) {
        displayingType = type;
    }

    /**
     * Private, so appMode can only come from switchToSpecialTransportMode and updateAppMode.
     */
    private void setCurrentAppMode(AppMode mode) {
        appMode = mode;
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * Only fast mode shows a count: the size of the requirement list for the current crew type,
     * for example "3" for three entries, hidden during address editing. A null crew type leaves
     * the count as it was, though the label is still set. Other modes hide the group and the
     * count.
     */
    private void updateRequirementsCount() {
        if (appMode == AppMode.APP_IN_FAST_MODE) {
            CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
            if (crewType != null) {
                List<Requirement> requirements = RequirementsManager.getInstance().getRequirementsFor(crewType, true, false);

                if (requirements != null && !requirements.isEmpty()) {
                    requirementsCountText.setText(String.valueOf(requirements.size()));

                    if (displayingType != MenuFooterState.EDITING_ALL_ADDRESS) {
                        requirementsCountText.setVisibility(View.VISIBLE);
                    } else {
                        requirementsCountText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    requirementsCountText.setText(null);
                }
            }

            requirementsLabel.setText(R.string.requirements_views_list_title);
        } else {
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCountText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Despite its name, it drives preOrderTimeText. It is hidden when pre-order is off or special
     * transport is on, and shows the formatted time when the draft is scheduled for later. For an
     * immediate draft it is hidden, with the text cleared only when flight numbers are enabled.
     */
    private void updateFlightNumber() {
        OrderManager orderManager = OrderManager.getInstance();
        AppPreferences prefs = AppPreferences.getInstance();

        if (!orderManager.isPreOrderEnabled() || prefs.isSpecialTransportEnabled()) {
            preOrderTimeText.setText(null);
            preOrderTimeText.setVisibility(View.INVISIBLE);
        } else {
            // getDraft is dereferenced without a null check, so this branch relies on a draft
            // existing whenever pre-order is enabled.
            Order2 draft = orderManager.getDraft();

            if (!draft.isTimeNow()) {
                Date preOrderDate = draft.getOrderTime();
                String preOrderTime = TimeProvider.getInstance().formatTime(preOrderDate, false);
                preOrderTimeText.setText(preOrderTime);
                preOrderTimeText.setVisibility(View.VISIBLE);
            } else {
                if (orderManager.isFlightNumberEnabled()) {
                    preOrderTimeText.setText(null);
                }

                preOrderTimeText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Animates tab backgrounds, text colours and icon alphas between the three looks. The selected
     * tab shows its foreground icon, the other tab shows its background icon, and in the default
     * look both tabs show their foreground icons.
     */
    private void updateTabColors() {
        int colorTransparentLayer = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int colorAccent = ContextCompat.getColor(getContext(), R.color.accent);
        int colorAccentSAT = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        // fully transparent white
        int colorTransparentWhite = 0xFFFFFF;

        // The background icon of the tab that is not selected. It is faded to full alpha after the
        // switch and left unassigned in the default branch, which returns before that point.
        ImageView iconScaled;

        switch (displayingType) {
            case SELECTING_REQUIREMENTS:
                AnimationUtils.animateBackgroundColor(requirementsTab, colorTransparentLayer, colorTransparentWhite);
                AnimationUtils.animateBackgroundColor(paymentOptionsTab, colorTransparentWhite, colorTransparentLayer);
                AnimationUtils.animateTextColor(paymentTypeText, colorAccent, colorAccentSAT);
                AnimationUtils.animateTextColor(paymentTypeSubtitle, colorAccent, colorAccentSAT);
                AnimationUtils.animateTextColor(requirementsLabel, colorAccentSAT, colorAccent);
                AnimationUtils.animateBackgroundColor(requirementsCountText, colorAccentSAT, colorAccent);

                AnimationUtils.animateAlpha(requirementsIcon, 1);
                AnimationUtils.animateAlpha(requirementsIconBackground, 0);
                AnimationUtils.animateAlpha(paymentOptionsIcon, 0);
                iconScaled = paymentOptionsIconBackground;

                break;
            case SELECTING_PAYMENT_OPTIONS:
                AnimationUtils.animateBackgroundColor(paymentOptionsTab, colorTransparentLayer, colorTransparentWhite);
                AnimationUtils.animateBackgroundColor(requirementsTab, colorTransparentWhite, colorTransparentLayer);
                AnimationUtils.animateTextColor(paymentTypeText, colorAccentSAT, colorAccent);
                AnimationUtils.animateTextColor(paymentTypeSubtitle, colorAccent, colorAccentSAT);
                AnimationUtils.animateTextColor(requirementsLabel, colorAccent, colorAccentSAT);
                AnimationUtils.animateBackgroundColor(requirementsCountText, colorAccent, colorAccentSAT);

                AnimationUtils.animateAlpha(paymentOptionsIcon, 1);
                AnimationUtils.animateAlpha(paymentOptionsIconBackground, 0);
                AnimationUtils.animateAlpha(requirementsIcon, 0);
                iconScaled = requirementsIconBackground;

                break;
            default:
                AnimationUtils.animateBackgroundColor(requirementsTab, colorTransparentLayer, colorTransparentWhite);
                AnimationUtils.animateBackgroundColor(paymentOptionsTab, colorTransparentLayer, colorTransparentWhite);
                AnimationUtils.animateTextColor(paymentTypeText, colorAccent, colorAccentSAT);
                AnimationUtils.animateTextColor(paymentTypeSubtitle, colorAccent, colorAccentSAT);
                AnimationUtils.animateTextColor(requirementsLabel, colorAccent, colorAccentSAT);
                AnimationUtils.animateBackgroundColor(requirementsCountText, colorAccentSAT, colorAccent);

                AnimationUtils.animateAlpha(paymentOptionsIcon, 1);
                AnimationUtils.animateAlpha(paymentOptionsIconBackground, 0);
                AnimationUtils.animateAlpha(requirementsIcon, 1);
                AnimationUtils.animateAlpha(requirementsIconBackground, 0);

                return;
        }

        AnimationUtils.animateAlpha(iconScaled, 1);
    }

    /**
     * Logs the transition, for example "APP_IN_FAST_MODE -> NOTHING_SELECTED", through
     * ErrorReporter. It then refreshes the text and binds the click listener for the current mode
     * and state. Ordinals not listed in special transport keep the previous listener.
     */
    private void updateFooterAction() {
        final OrderManager orderManager = OrderManager.getInstance();
        final CrewTypeManager crewManager = CrewTypeManager.getInstance();
        final AppPreferences prefs = AppPreferences.getInstance();

        String message = appMode.name() + " -> " + displayingType.name();
        ErrorReporter.getInstance().log(MenuView.class, message);

        updateFooterButtonText();

        switch (appMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE:
                // Step handlers are used only when the full order count is below the maximum, and
                // either a driver is assigned or the count is not exactly 1. For example, with a
                // maximum of 3, a count of 1 and no driver, the check fails and the default footer
                // click is used. A count of 0 or 2 passes.
                if (orderManager.getFullOrderCount() < orderManager.getMaxOrderCount() && (orderManager.isDriverAssigned() || orderManager.getFullOrderCount() != 1)) {
                    switch (displayingType) {
                        case SELECTING_CREW_TYPE:
                            footerButton.setClickListener(this::onRequirementsStepClick);
                            break;
                        case SELECTING_PAYMENT_OPTIONS:
                        case SELECTING_REQUIREMENTS:
                            // Out of the taxi radius, the listener is removed entirely, so the
                            // button ignores taps until the next rebind.
                            if (!MapSettings.getInstance().isInTaxiRadius(false)) {
                                footerButton.setClickListener(null);
                                break;
                            }

                            footerButton.setClickListener(getCreateOrderClickListener());
                            break;
                        case NOTHING_SELECTED:
                            footerButton.setClickListener(getCreateOrderClickListener());
                            break;
                        case ADDING_COMMENT:
                            footerButton.setClickListener(this::onCommentStepClick);
                            break;
                        case ADDING_PHONE:
                            footerButton.setClickListener(this::onPhoneStepClick);
                            break;
                        case EDITING_ALL_ADDRESS:
                            footerButton.setClickListener(this::onAddressStepClick);
                            break;
                        case CODE_INPUT:
                            footerButton.setClickListener(this::onCodeStepClick);
                            break;
                        case BONUS_SELECT:
                            footerButton.setClickListener(this::onBonusStepClick);
                            break;
                        case ADDING_ENTRANCE:
                            footerButton.setClickListener(this::onEntranceStepClick);
                            break;
                        case INVOICE_AMOUNT:
                            footerButton.setClickListener(this::onInvoiceStepClick);
                            break;
                        default:
                            if (!MapSettings.getInstance().isInTaxiRadius(false)) {
                                footerButton.setClickListener(null);
                                break;
                            }

                            footerButton.setClickListener(getCreateOrderClickListener());
                            break;
                    }
                } else {
                    // The lambda wraps onFooterDefaultClick, which opens auth or bonus selection.
                    footerButton.setClickListener(v -> onFooterDefaultClick(v));
                }

                break;
            // The middle screen routes crew-type and bus states through onFullModeFooterClick. Any
            // state not listed goes through onCrewGroupClick, which also checks auth and the
            // radius.
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                switch (displayingType) {
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PRE_ORDER_TIME:
                        footerButton.setClickListener(v -> onFooterClick(orderManager, v));
                        break;
                    case SELECTING_CREW_TYPE:
                    case BUS_SELECTED:
                        footerButton.setClickListener(v -> onFullModeFooterClick(orderManager, crewManager, v));
                        break;
                    case PARTNER:
                        footerButton.setClickListener(this::onPartnerClick);
                        break;
                    case EDITING_ALL_ADDRESS:
                        footerButton.setClickListener(this::onAddressEditClick);
                        break;
                    case ADDING_COMMENT:
                        footerButton.setClickListener(this::onCommentClick);
                        break;
                    case ADDING_PHONE:
                        footerButton.setClickListener(this::onPhoneClick);
                        break;
                    case CODE_INPUT:
                        footerButton.setClickListener(this::onCodeClick);
                        break;
                    case BONUS_SELECT:
                        footerButton.setClickListener(this::onBonusClick);
                        break;
                    case ADDING_ENTRANCE:
                        footerButton.setClickListener(this::onInfoClick);
                        break;
                    default:
                        footerButton.setClickListener(v -> onCrewGroupClick(orderManager, crewManager, v));
                        break;
                }

                break;
            // Ordinals not listed here keep whatever listener was bound before.
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // cases are ordinals of MenuFooterState
                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setClickListener(v -> onSpecialRequestClick(v));
                        break;
                    case 21:
                        footerButton.setClickListener(v -> onNothingSelectedClick(v));
                        break;
                    case 0:
                    case 9:
                    case 10:
                        footerButton.setClickListener(v -> onSpecialRequestNext(prefs, v));
                        break;
                    case 11:
                        footerButton.setClickListener(v -> onSpecialTransportClick(v));
                        break;
                    case 6:
                        footerButton.setClickListener(v -> onAvailableTransportClick(prefs, orderManager, v));
                        break;
                    case 7:
                        footerButton.setClickListener(v -> onSpecialTransportConfirm(prefs, orderManager, v));
                        break;
                    case 8:
                        footerButton.setClickListener(v -> onTechSelectClick(prefs, v));
                        break;
                    case 12:
                        footerButton.setClickListener(v -> onTechConfirmClick(prefs, v));
                        break;
                }

                break;
        }
    }

    /**
     * Unlike the other auth gates, it does not switch the footer into progress. The comment
     * field's done action is posted so it runs after this click. A token is generated when
     * isPreOrderCommentNeeded is true, before the host submits.
     */
    private void onCreateOrderClick(View view) {
        final AppSettings prefs = AppSettings.getInstance();
        if (!prefs.isAuthorized()) {
            AuthActivity.start(getContext());
            return;
        }

        menuComment.post(this::submitCommentEditor);
        if (listener != null) {
            if (isPreOrderCommentNeeded()) {
                OrderManager.getInstance().generateOrderToken();
            }

            listener.submitOrder();
        }
    }

    /**
     * False only when the config reports both sandbox and production. For example, sandbox true
     * and production false gives true, and both false also gives true.
     */
    private boolean isPreOrderCommentNeeded() {
        return !AppConfig.getInstance().isSandbox() || !AppConfig.getInstance().isProduction();
    }

    /**
     * Delivers IME_ACTION_DONE to the comment field as if the keyboard's done key had been
     * pressed. It is posted from onCreateOrderClick.
     */
    private void submitCommentEditor() {
        menuComment.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Identical to submitCommentEditor. It is used by the default footer click before bonus
     * selection.
     */
    private void submitCommentEditorDone() {
        menuComment.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Returns a fresh method reference on each call. The create-order binding in
     * updateFooterAction always goes through it.
     */
    private View.OnClickListener getCreateOrderClickListener() {
        return this::onCreateOrderClick;
    }

    /**
     * Bound for the payment, requirements and pre-order states of the middle screen. When the
     * entrance is required and pickup is empty, it sends the user to the payment screen instead of
     * submitting.
     */
    private void onFooterClick(OrderManager orderManager, View v) {
        AppSettings prefs = AppSettings.getInstance();
        if (!prefs.isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (!MapSettings.getInstance().isInTaxiRadius(false)) {
            footerButton.setClickListener(null);
            return;
        }

        if (orderManager.isEntranceRequired() && orderManager.isPickupEmpty()) {
            listener.openPaymentScreen();
        } else if (listener != null) {
            if (isPreOrderCommentNeeded()) {
                orderManager.generateOrderToken();
            }

            listener.submitOrder();
        }
    }

    /**
     * Auth and radius gates come first, then the entrance check, then crew groups. PARTNER and
     * FRAME_PARTNER go to their selection screens with analytics. Every other case goes through
     * getFullModeClickHandler.
     */
    private void onCrewGroupClick(OrderManager orderManager, CrewTypeManager crewManager, View view) {
        AppSettings prefs = AppSettings.getInstance();
        if (!prefs.isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (!MapSettings.getInstance().isInTaxiRadius(false)) {
            footerButton.setClickListener(null);
            return;
        }

        // Partner crews skip the payment screen even when the entrance is required and the departure has none.
        if (orderManager.isEntranceRequired() && orderManager.isPickupEmpty() && !CrewTypeManager.getInstance().isPartnerCrew()) {
            listener.openPaymentScreen();
            return;
        }

        if (listener != null) {
            CrewType crewType = crewManager.getCurrentCrewType();
            if (crewType != null) {
                CrewType.CrewGroupProperties crewGroupProperties = crewType.getGroupProperties();
                if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER) {
                    listener.onSelectionRequested(MenuFooterState.PARTNER);
                    Analytics.getInstance().logPartnerOpened();
                    return;
                }

                if (crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    listener.onSelectionRequested(MenuFooterState.FRAME_PARTNER);
                    Analytics.getInstance().logFramePartnerOpened();
                    return;
                }
            }

            getFullModeClickHandler();
        }
    }

    /**
     * Every stream is observed on the main thread, and its errors go to ErrorReporter. Crew types,
     * requirements, payload, next-step and special-mode emissions each trigger onContentReady.
     */
    private void subscribeToStreams() {
        Disposable crewTypeListDisposable = CrewTypeManager.getInstance().getStateChanges().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onCrewTypesUpdated, MenuView::logCrewError);
        disposables.add(crewTypeListDisposable);

        Disposable requirementsSetDisposable = RequirementsManager.getInstance().getRequirementsChanges().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onRequirementsUpdated, MenuView::logPaymentError);
        disposables.add(requirementsSetDisposable);

        Disposable jsonPayloadDisposable = PayloadProvider.getInstance().getPayloadChanges().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onPaymentOptionsUpdated, MenuView::logRequirementsError);
        disposables.add(jsonPayloadDisposable);

        Disposable nextStepDisposable = ApplicationProvider.getInstance().getNextStepChanges().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onNextStepChanged, MenuView::logNavigationError);
        disposables.add(nextStepDisposable);

        Disposable specialModeDisposable = ApplicationProvider.getInstance().getSpecialModeChanges().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onSpecialModeChanged, MenuView::logOrderError);
        disposables.add(specialModeDisposable);

        // For client info, doOnNext disables crew selection before onCrewTypeUpdated resets the
        // crew state. An error re-enables crew selection so the picker is not left disabled.
        Disposable clientInfoDisposable = ClientInfoProvider.getInstance().getClientInfoChanges()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onClientInfoLoaded)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewTypeUpdated, this::onCrewLoadError);
        disposables.add(clientInfoDisposable);
    }

    /**
     * Disables crew-type selection while the new client info is processed. It has no effect if no
     * listener is set.
     */
    private void onClientInfoLoaded(ClientInfo clientInfo) throws Exception {
        setCrewTypesSelectionEnabled(false);
    }

    /**
     * Only forwards to the listener. Before setListener, every call, including those from the
     * constructor, is dropped.
     */
    private void setCrewTypesSelectionEnabled(boolean isEnabled) {
        if (listener != null) {
            listener.setCrewTypesEnabled(isEnabled);
        }
    }

    /**
     * Resets the crew state for the new client, and tells RequirementsManager about the change
     * when the crew type moved from one non-null type to a different one. A full refresh follows
     * only when the old type existed, is unavailable, and the feature is not available. Every
     * other case returns without redrawing.
     */
    private void onCrewTypeUpdated(ClientInfo clientInfo) throws Exception {
        CrewType oldCrewType = CrewTypeManager.getInstance().getCurrentCrewType();

        CrewTypeManager.getInstance().resetState();

        CrewType newCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        if (oldCrewType != null && newCrewType != null && !oldCrewType.equals(newCrewType)) {
            RequirementsManager.getInstance().onCrewTypeChanged(oldCrewType, newCrewType);
        }

        if (oldCrewType == null || oldCrewType.isAvailable() || CrewTypeManager.getInstance().isFeatureAvailable()) {
            return;
        }

        refreshMenuState();
        onContentReady();
    }

    /**
     * Each stream has its own static error handler, and all of them report to ErrorReporter. Only
     * onCrewLoadError, which is an instance method, also restores crew selection.
     */
    private static void logCrewError(Throwable e) throws Exception {
        ErrorReporter.getInstance().reportError(e);
    }

    private void onCrewLoadError(Throwable throwable) throws Exception {
        ErrorReporter.getInstance().reportError(throwable);
        setCrewTypesSelectionEnabled(true);
    }

    private static void logPaymentError(Throwable e) throws Exception {
        ErrorReporter.getInstance().reportError(e);
    }

    private static void logRequirementsError(Throwable e) throws Exception {
        ErrorReporter.getInstance().reportError(e);
    }

    private static void logNavigationError(Throwable e) throws Exception {
        ErrorReporter.getInstance().reportError(e);
    }

    private static void logOrderError(Throwable e) throws Exception {
        ErrorReporter.getInstance().reportError(e);
    }

    /**
     * Special transport mode needs both preference flags. Otherwise the active flag is written
     * back as false, so it stays cleared until something sets it again, and the mode is derived
     * normally.
     */
    private void updateSpecialTransportState() {
        AppPreferences preferences = AppPreferences.getInstance();
        if (preferences.isSpecialTransportEnabled() && preferences.isSpecialModeActive()) {
            preferences.setSpecialModeActive(true);

            switchToSpecialTransportMode();
        } else {
            preferences.setSpecialModeActive(false);

            updateAppMode();
        }
    }

    /**
     * Keeps the footer state when its ordinal is one of the listed special transport steps. Any
     * other state, for example one left over from fast mode, is reset to NOTHING_SELECTED so the
     * special transport switches have a known starting point.
     */
    private void switchToSpecialTransportMode() {
        setCurrentAppMode(AppMode.APP_IN_SPECIAL_TRANSPORT_MODE);

        if (displayingType != null) {
            // cases are ordinals of MenuFooterState
            switch (displayingType.ordinal()) {
                case 1:
                case 21:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                default:
                    setDisplayingType(MenuFooterState.NOTHING_SELECTED);
                    break;
            }
        }
    }

    /**
     * No payload gives the unspecified mode. With the order map on, waiting for confirmation maps
     * the footer state to the middle or final screen. States not listed return early and keep the
     * previous mode, and not waiting gives the final screen. Without the order map, only fast
     * order mode changes the mode.
     */
    private void updateAppMode() {
        AppMode mode;

        if (PayloadProvider.getInstance().getPayload() == null) {
            mode = AppMode.APP_IN_UNSPECIFIED_MODE;
        } else if (OrderManager.getInstance().isOrderMapEnabled()) {
            if (OrderManager.getInstance().isWaitingConfirm()) {
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case EDITING_ALL_ADDRESS:
                    case NOTHING_SELECTED:
                        mode = AppMode.APP_IN_FULL_MODE_MIDDLE_SCREEN;
                        break;
                    case SELECTING_PRE_ORDER_TIME:
                    case SELECTING_CREW:
                        mode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
                        break;
                    default:
                        return;
                }
            } else {
                mode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
            }
        } else {
            if (!OrderManager.getInstance().isFastOrderMode()) {
                return;
            }

            mode = AppMode.APP_IN_FAST_MODE;
        }

        setCurrentAppMode(mode);
    }

    /**
     * The emitted value is ignored: current state is re-read from the singletons in
     * onContentReady. The same applies to the four callbacks below.
     */
    private void onCrewTypesUpdated(CrewTypeList crewTypeList) throws Exception {
        onContentReady();
    }

    /**
     * Crew selection is enabled only for a valid list that has at least one crew type. A null
     * list, or one with no types, disables it.
     */
    private void updateCrewTypesState(CrewTypeList crewTypeList) {
        boolean isSuitableForDisplay = ValidationUtils.isValid(crewTypeList);
        boolean hasPendingCrewTypes = !(crewTypeList == null || crewTypeList.getCrewTypes() == null || crewTypeList.getCrewTypes().size() <= 0);

        setCrewTypesSelectionEnabled(isSuitableForDisplay && hasPendingCrewTypes);
    }

    private void onRequirementsUpdated(RequirementsSet requirementsSet) throws Exception {
        onContentReady();
    }

    private void onPaymentOptionsUpdated(JsonPayload jsonPayload) throws Exception {
        onContentReady();
    }

    private void onNextStepChanged(Boolean nextStep) throws Exception {
        onContentReady();
    }

    private void onSpecialModeChanged(Boolean aBoolean) throws Exception {
        onContentReady();
    }

    /**
     * Any later updateFooterButtonText re-enables the button in most modes, so this setting lasts
     * only until the next refresh.
     */
    public void setFooterButtonState(boolean isEnabled) {
        footerButton.setEnabled(isEnabled);
    }

    /**
     * Refreshes only the price. MenuButtonHelper acts only for BONUS_SELECT and CODE_INPUT, so
     * other states leave the button unchanged.
     */
    public void updateFooterPrice() {
        MenuButtonHelper.updateBonusButton(footerButton, displayingType);
    }

    /**
     * Returns the preliminary cost of the current crew type only for paid orders with both
     * preliminary info and a crew type. Otherwise it returns 0.0, which updateBonusButton treats
     * as "no price".
     */
    private static double calculateCrewCost() {
        if (OrderManager.getInstance().isOrderPaid()) {
            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();

            if (orderPreliminaryInfo != null && crewType != null) {
                return orderPreliminaryInfo.getCostFor(crewType).getCost();
            }
        }

        return 0.0d;
    }

    /**
     * True when crew selection and comments are enabled, the current crew type is present, is
     * neither partner nor disabled, and the destination is missing or has an empty title. getDraft
     * is dereferenced without a check.
     */
    private static boolean needsDepartureAndArrival() {
        OrderManager orderManager = OrderManager.getInstance();
        Order2 order = orderManager.getDraft();
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        AddressBeforeCreating lastAddress = order.getDestination();
        boolean showComment = orderManager.isCommentEnabled();

        return orderManager.isCrewSelectEnabled() && showComment && currentCrewType != null && !currentCrewType.isPartnerType() && !currentCrewType.isDisabledForOrder() && (lastAddress == null || lastAddress.isTitleEmpty());
    }

    /**
     * Stores the state, tells the host, then redraws immediately. The redraw also rebuilds the tab
     * listeners with the new toggle target. Nothing happens without a listener.
     */
    private void onTabClick(MenuFooterState state, View view) {
        if (listener != null) {
            setDisplayingType(state);
            listener.onSelectionRequested(state);
            onContentReady();
        }
    }

    private View.OnClickListener createTabClickListener(MenuFooterState state) {
        return v -> MenuView.this.onTabClick(state, v);
    }

    /**
     * The toggle target is fixed when the listener is built. For example, built while
     * SELECTING_PAYMENT_OPTIONS, a click returns to NOTHING_SELECTED. The next refresh rebuilds it
     * so the following click reopens the tab.
     */
    private View.OnClickListener createPaymentTabListener() {
        return createTabClickListener(displayingType.equals(MenuFooterState.SELECTING_PAYMENT_OPTIONS) ? MenuFooterState.NOTHING_SELECTED : MenuFooterState.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * The same toggle rule as the payment tab, applied to SELECTING_REQUIREMENTS.
     */
    private View.OnClickListener createRequirementsTabListener() {
        return createTabClickListener(displayingType.equals(MenuFooterState.SELECTING_REQUIREMENTS) ? MenuFooterState.NOTHING_SELECTED : MenuFooterState.SELECTING_REQUIREMENTS);
    }

    /**
     * True only for an order that is paid, countable and still pending payment. It feeds the
     * "stops" hint in showEstimateRequiredHint.
     */
    private static boolean isStopsRequired() {
        OrderManager orderManager = OrderManager.getInstance();
        return orderManager.isOrderPaid() && orderManager.isOrderCountable() && orderManager.isPaymentStatusPending();
    }

    /**
     * Because && binds tighter than ||, each clause needs a paid order. The null check
     * short-circuits before isEmpty is called. For example, a paid order whose departure has no
     * coordinates counts as missing only while route details are disabled.
     */
    private static boolean isDepartureMissing() {
        OrderManager orderManager = OrderManager.getInstance();
        boolean isOrderPaid = orderManager.isOrderPaid();
        boolean isTaxiFeatureOrCrew = orderManager.isRouteDetailsEnabled();
        AddressBeforeCreating departure = orderManager.getDeparture();

        return isOrderPaid && departure == null || isOrderPaid && departure.isEmpty() || isOrderPaid && !departure.hasCoordinates() && !isTaxiFeatureOrCrew;
    }

    /**
     * Without a listener the menu counts as interactive, so only a listener that reports itself
     * not ready blocks the footer.
     */
    private boolean isMenuInteractive() {
        return listener != null ? listener.isListenerReady() : true;
    }

    /**
     * Changes the window's soft-input mode to adjust-pan. It acts only when the context is an
     * AppCompatActivity and does nothing for other contexts.
     */
    private void hideSoftInputOnTouch() {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Reads the cached crew state, not the current one. It is true only for a list of exactly one
     * non-null crew type that reports isSingleCrew.
     */
    private static boolean hasSingleCrewTypeWithFlag() {
        CrewTypeList currentState = CrewTypeManager.getInstance().getCachedState();
        if (currentState == null) {
            return false;
        }

        List<CrewType> crewTypes = currentState.getCrewTypes();

        if (crewTypes == null || crewTypes.size() != 1) {
            return false;
        }

        CrewType crewType = crewTypes.get(0);
        return crewType != null && crewType.isSingleCrew();
    }

    /**
     * Acts rather than returning a value. A partner-type group crew goes to its partner selection,
     * and null group properties stop without tracking. Otherwise the first available step is
     * chosen: requirements, then payment options, then pre-order time, and if none applies the
     * order is submitted without tracking.
     */
    private void getFullModeClickHandler() {
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();

        if (crewType != null && crewType.isGroupCrew() && crewType.isPartnerType()) {
            CrewType.CrewGroupProperties crewGroupProperties = crewType.getGroupProperties();
            if (crewGroupProperties == null) {
                return;
            }

            MenuFooterState requiredFooterState = crewGroupProperties.equals(CrewType.CrewGroupProperties.PARTNER) ? MenuFooterState.PARTNER : MenuFooterState.FRAME_PARTNER;
            listener.onSelectionRequested(requiredFooterState);
        } else {
            // On crew-type selection, a crew that is not a group skips straight to requirement
            // selection, without the analytics event.
            if (displayingType == MenuFooterState.SELECTING_CREW_TYPE && crewType != null && !crewType.isGroupCrew()) {
                if (listener != null) {
                    listener.openRequirementsSelection();
                }

                return;
            }

            if (RequirementsManager.getInstance().isRequirementsAllowed()) {
                if (listener != null) {
                    listener.onSelectionRequested(MenuFooterState.SELECTING_REQUIREMENTS);
                }
            } else if (PaymentManager.getInstance().isCashNotBlocked()) {
                listener.onSelectionRequested(MenuFooterState.SELECTING_PAYMENT_OPTIONS);
            } else if (OrderManager.getInstance().isPreOrderEnabled()) {
                listener.onSelectionRequested(MenuFooterState.SELECTING_PRE_ORDER_TIME);
            } else {
                listener.submitOrder();
                return;
            }
        }

        trackNextButtonClick();
    }

    /**
     * With the order map off, or a crew that is none of normal, delivery, super-group or partner,
     * the footer only opens requirement selection.
     */
    private void onFullModeFooterClick(OrderManager orderManager, CrewTypeManager crewManager, View view) {
        if (!orderManager.isOrderMapEnabled() || (!crewManager.isNormalOrDeliveryCrew() && !crewManager.isSuperGroupCrew() && !crewManager.isPartnerCrew())) {
            if (listener != null) {
                listener.openRequirementsSelection();
            }

            return;
        }

        getFullModeClickHandler();
    }

    private void trackNextButtonClick() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_next_btn_click", bundle);
    }

    /**
     * The text is set only when the stored comment, which is kept trimmed, differs from the field's
     * (or is null), so in-progress editing is kept. Setting it fires the TextWatcher, which writes
     * the field's text back to OrderManager, and the cursor is then placed at the end of the text.
     */
    private void showOrderComment() {
        OrderManager orderManager = OrderManager.getInstance();
        // INVISIBLE rather than GONE keeps the field's space when comments are disabled.
        menuComment.setVisibility(orderManager.isCommentEnabled() ? View.VISIBLE : INVISIBLE);
        menuComment.setHint(R.string.finish_order_comment_hint);
        String comment = orderManager.getOrderComment();
        if (comment == null || !comment.equals(menuComment.getText().toString().trim())) {
            menuComment.setText(comment);
            menuComment.setSelection(menuComment.getText().length());
        }
    }

    private void onBonusClick(View view) {
        if (listener != null) {
            listener.openBonusScreen();
        }

        notifyBonusDone();
    }

    private void onInfoClick(View v) {
        if (listener != null) {
            listener.onEntranceRequested();
        }
    }

    /**
     * The pager is shown only with a listener and while the order is waiting for confirmation or
     * crew selection is enabled.
     */
    private void showPagerIfPending() {
        OrderManager orderManager = OrderManager.getInstance();
        if (listener != null && (orderManager.isWaitingConfirm() || orderManager.isCrewSelectEnabled())) {
            listener.showPager();
        }
    }

    /**
     * Requests the edit flow only in fast order mode. updateButtonsVisibility calls it whenever
     * useAnimation is set.
     */
    private void showEditFlowHint() {
        OrderManager orderManager = OrderManager.getInstance();
        if (listener != null && orderManager.isFastOrderMode()) {
            listener.showEditFlow();
        }
    }

    /**
     * Tints the icon only for cash-like types, so card logos, QR and gPay keep their own colours.
     * The tab is clickable only while enabled. The local listener shadows the field, which stays
     * untouched.
     */
    private void setPaymentOptionsTabEnabled(boolean isEnabled) {
        int color = getTabTintColor(isEnabled);
        String paymentType = PaymentManager.getInstance().getPaymentOptions().getPaymentType();

        switch (paymentType) {
            case "cash":
            case "cashless":
            case "cashless_n_cash":
                BitmapUtils.setTint(paymentOptionsIcon, color);
                break;
        }

        View.OnClickListener listener = isEnabled ? createPaymentTabListener() : null;
        paymentOptionsTab.setOnClickListener(listener);
    }

    /**
     * The requirements icon is always tinted, since its drawable never shows a brand logo.
     */
    private void setRequirementsTabEnabled(boolean isEnabled) {
        int color = getTabTintColor(isEnabled);

        BitmapUtils.setTint(requirementsIcon, color);

        View.OnClickListener listener = isEnabled ? createRequirementsTabListener() : null;
        requirementsTab.setOnClickListener(listener);
    }

    /**
     * The enabled colour is the accent, and the disabled colour is the platform's darker grey.
     */
    private int getTabTintColor(boolean isEnabled) {
        int colorAccent = ContextCompat.getColor(getContext(), R.color.accent);
        int defaultBlack = ContextCompat.getColor(getContext(), android.R.color.darker_gray);

        return isEnabled ? colorAccent : defaultBlack;
    }

    /**
     * Each height is computed once, when its cached value is 0. If the group has not been measured
     * yet, the value stays 0 and is retried on the next refresh. For example, a top offset of 900
     * with a 200 px button group caches 700 for withoutButtonsViewHeight.
     */
    private void updateHeightMeasurements() {
        if (buttonsViewHeight == 0) {
            buttonsViewHeight = Math.max(additionalGroup.getHeight(), additionalGroup.getMeasuredHeight());
        }

        if (withoutButtonsViewHeight == 0) {
            withoutButtonsViewHeight = AnimationUtils.getTopOffset(this) - buttonsViewHeight;
        }
    }

    /**
     * Read and cleared inside updateButtonsVisibility, so it takes effect on the next
     * onContentReady.
     */
    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    /**
     * The checks run in a fixed order: auth, taxi radius and listener readiness each replace the
     * text and return before any mode logic. Outside the radius, the button stays enabled only for
     * the bonus and code steps, so users can still finish them.
     */
    void updateFooterButtonText() {
        if (!AppSettings.getInstance().isAuthorized()) {
            footerButton.setErrorState(true);
            footerButton.setPriceAndText(null, R.string.fragment_menu_select_addresses_estimating_cost_auth_needed, FooterButtonView.TextLayout.DOUBLE_LINE);

            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        if (!MapSettings.getInstance().isInTaxiRadius(false)) {
            footerButton.setErrorState(true);

            footerButton.setEnabled(displayingType == MenuFooterState.BONUS_SELECT || displayingType == MenuFooterState.CODE_INPUT);
            footerButton.setPriceAndText(null, R.string.not_in_radius_of_taxi, FooterButtonView.TextLayout.DOUBLE_LINE);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        if (!isMenuInteractive()) {
            footerButton.setEnabled(false);
            footerButton.setText(R.string.request_invoice_btn_text);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        CrewTypeManager crewManager = CrewTypeManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();

        switch (appMode) {
            case APP_IN_UNSPECIFIED_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setText(R.string.activity_main_find_crew);
                return;
            case APP_IN_FAST_MODE:
            // The same order-count rule as updateFooterAction decides between step text and the
            // "to my orders" text. Step ordinals not listed keep the current text.
            case APP_IN_FULL_MODE_FINAL_SCREEN: {
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);

                ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
                // With no payment method usable, the button switches to an error state with a
                // two-line message. The later branches never see this case.
                if (!PaymentManager.getInstance().isPaymentRequired(clientInfo) && !PaymentManager.getInstance().getPaymentOptions().isQrPayment()) {
                    footerButton.setErrorState(true);
                    footerButton.setPriceAndText(null, R.string.no_payments_available, FooterButtonView.TextLayout.DOUBLE_LINE);
                    footerButton.setWithoutDiscountPrice(null);
                    return;
                }

                if (orderManager.getFullOrderCount() < orderManager.getMaxOrderCount() && (orderManager.isDriverAssigned() || orderManager.getFullOrderCount() != 1)) {
                    // cases are ordinals of MenuFooterState
                    switch (displayingType.ordinal()) {
                        // These ordinals hand the whole label, including prices and hints, to
                        // updateCreateOrderButton and return without clearing the struck-through
                        // price.
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                            MenuButtonHelper.updateCreateOrderButton(footerButton, displayingType, getContext());
                            return;
                        case 1:
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                            break;
                        case 13:
                        case 14:
                        case 15:
                        case 21:
                            footerButton.setText(R.string.fragment_referral_code_checked_button);
                            break;
                        case 16:
                            footerButton.setText(R.string.create_order_btn_text);
                            break;
                        case 19:
                        case 20:
                            MenuButtonHelper.updateBonusButton(footerButton, displayingType);
                            return;
                        case 23:
                            footerButton.setText(R.string.request_invoice_btn_text);
                            break;
                        default:
                            return;
                    }

                    footerButton.setWithoutDiscountPrice(null);
                    return;
                }

                footerButton.setText(R.string.main_activity_to_my_orders_btn);
                return;
            }
            // Like the fast branch, but ordinals 0 and 2–4 use updateNextButton. Ordinal 23
            // returns before the without-discount price is cleared.
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);

                // cases are ordinals of MenuFooterState
                switch (displayingType.ordinal()) {
                    case 0:
                        MenuButtonHelper.updateNextButton(footerButton, displayingType, getContext());
                        break;
                    case 1:
                    case 22:
                        // "Next" is used when the order map is on, the crew is not a bus, and it
                        // is either not normal or delivery, or is delivery. Otherwise the
                        // group-selection text is shown.
                        if (orderManager.isOrderMapEnabled() && !crewManager.isBusCrew() && (!crewManager.isNormalOrDeliveryCrew() || crewManager.isDeliveryCrew())) {
                            footerButton.setText(R.string.button_next);
                        } else {
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        }

                        break;
                    case 2:
                    case 3:
                    case 4: {
                        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
                        if (!PaymentManager.getInstance().isPaymentRequired(clientInfo) && !PaymentManager.getInstance().getPaymentOptions().isQrPayment()) {
                            footerButton.setErrorState(true);
                            footerButton.setPriceAndText(null, R.string.no_payments_available, FooterButtonView.TextLayout.DOUBLE_LINE);
                            footerButton.setWithoutDiscountPrice(null);
                            return;
                        }

                        MenuButtonHelper.updateNextButton(footerButton, displayingType, getContext());
                        return;
                    }
                    case 13:
                    case 14:
                    case 15:
                    case 21:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 16:
                        footerButton.setText(R.string.create_order_btn_text);
                        break;
                    // The text changes only when the current crew type has at least one
                    // requirement. Otherwise the previous text stays, though the without-discount
                    // price is still cleared.
                    case 17:
                        if (currentCrewType != null && currentCrewType.getRequirements() != null && !currentCrewType.getRequirements().isEmpty()) {
                            footerButton.setText(R.string.btm_to_site_txt);
                        }

                        break;
                    case 19:
                    case 20:
                        MenuButtonHelper.updateBonusButton(footerButton, displayingType);
                        return;
                    case 23:
                        footerButton.setText(R.string.request_invoice_btn_text);
                        return;
                    default:
                        return;
                }

                footerButton.setWithoutDiscountPrice(null);
                return;
            // The without-discount price is cleared before the switch, so every special transport
            // label is shown without a struck-through price.
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);

                footerButton.setWithoutDiscountPrice(null);

                // cases are ordinals of MenuFooterState
                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        break;
                    case 21:
                    case 9:
                    case 10:
                    case 11:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 0:
                        footerButton.setText(R.string.button_next);
                        break;
                    case 6:
                        // Uses the same request check as onAvailableTransportClick, so the label
                        // matches what a tap will do: create the request when it is empty and not
                        // ready, and go next otherwise.
                        SpecialTransportOrder specialTransportRequest = AppPreferences.getInstance().getOrder();
                        if (specialTransportRequest == null || specialTransportRequest.isReady() || !specialTransportRequest.getItems().isEmpty()) {
                            footerButton.setText(R.string.button_next);
                        } else {
                            footerButton.setText(R.string.special_transport_create_order);
                        }

                        break;
                    case 7:
                        footerButton.setText(R.string.special_transport_create_order);
                        break;
                    case 8:
                        footerButton.setText(R.string.special_transport_create_order_add_tech);
                        break;
                    case 12:
                        footerButton.setText(R.string.special_transport_set_new_time_btn);
                        break;
                }

                break;
        }
    }

    /**
     * Implemented by the host that owns this view. Every navigation, selection and enablement
     * change leaves the menu through these calls, and the view never learns the result except
     * through later state emissions.
     */
    public interface MenuListener {
        void showAdditionalInfo();

        void setCrewTypesEnabled(boolean isEnabled);

        void showEditFlow();

        void onCodeInputRequested();

        void onEntranceRequested();

        void submitOrder();

        void openCommentInput();

        void showSpecialTransportRequest();

        void openAddressEditor();

        boolean isListenerReady();

        boolean isSpecialTransportAvailable();

        void openPaymentScreen();

        void onSelectionRequested(MenuFooterState state);

        void openBonusSelection();

        void showLoadingState();

        void openBonusScreen();

        void showPager();

        void onMenuRefresh();

        void openRequirementsSelection();

        void openCrewTypeSelection();

        void showTechSelection();

        void setPagerState(boolean isEnabled);

        void openFlightEditor();
    }

    /**
     * Stateless helpers that read the singleton managers and write price, label or hint text into
     * the footer button passed in. They never touch MenuView's own fields, so the caller supplies
     * the footer state.
     */
    private static class MenuButtonHelper {
        /**
         * Shows a discounted price pair only for a paid order with a crew type, a positive cost
         * that clamping changes, a selected payment and a visible price. For example, an inexact
         * cost of 500 clamped to 450 shows "~450" with "~500" as the without-discount price.
         * Otherwise it shows plain text.
         */
        private static void updateBonusButton(FooterButtonView footerButton, MenuFooterState displayingType) {
            if (displayingType == MenuFooterState.BONUS_SELECT || displayingType == MenuFooterState.CODE_INPUT) {
                if (OrderManager.getInstance().isOrderPaid()) {
                    CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();

                    if (crewType != null) {
                        double crewCost = calculateCrewCost();
                        double crewCostClamped = PaymentManager.getInstance().clampToOptions(crewCost);
                        if (crewCost > 0 && crewCost != crewCostClamped && PaymentManager.getInstance().isPaymentSelected()) {
                            String priceApproximately = "";
                            if (!crewType.isExactCost() && crewCost > 0) {
                                priceApproximately = "~";
                            }

                            String formattedPrice = String.format("%1$s%2$s", priceApproximately, PaymentManager.getInstance().formatPrice(crewCostClamped));

                            if (crewType.isPriceVisible()) {
                                footerButton.setPriceAndText(formattedPrice, R.string.fragment_referral_code_checked_button, FooterButtonView.TextLayout.DOUBLE_WORD);

                                footerButton.setWithoutDiscountPrice(String.format("%1$s%2$s", priceApproximately, PaymentManager.getInstance().formatPrice(crewCost)));
                                return;
                            }
                        }
                    }
                }

                footerButton.setText(R.string.fragment_referral_code_checked_button);
                footerButton.setWithoutDiscountPrice(null);
            }
        }

        /**
         * Preliminary info is fetched only when a crew type exists. The price is the calculated
         * cost or the crew's default cost, floored at 0. For example, a default cost of -10
         * becomes 0, so the plain create-order text is shown.
         */
        private static void showFallbackCost(FooterButtonView footerButton, Context context, boolean useCalculatedCost) {
            if (footerButton == null || context == null) {
                return;
            }

            OrderPreliminaryInfo orderPreliminaryInfo = null;
            CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();

            if (type != null) {
                orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            }

            if (orderPreliminaryInfo == null) {
                footerButton.setText(R.string.create_order_btn_text);
                return;
            }

            OrderPreliminaryInfo.CrewTypeCost crewCost = orderPreliminaryInfo.getCostFor(type);
            double costPrice = Math.max(useCalculatedCost ? crewCost.getCost() : type.getDefaultCost(), 0.0d);

            if (costPrice > 0) {
                showMinimalCost(footerButton, context, costPrice);
            } else {
                footerButton.setText(R.string.create_order_btn_text);
            }
        }

        /**
         * A crew with hidden price gets plain text. With price ranges, the bare formatted price is
         * shown. Otherwise the price goes through the "from" format string. Negative costs are
         * shown as 0.
         */
        private static void showMinimalCost(FooterButtonView footerButton, Context context, double cost) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderManager orderManager = OrderManager.getInstance();
            String minimalCostFormat = context.getString(R.string.available_crew_minimal_cost_format_from);
            CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();

            if (crewType != null && !crewType.isPriceVisible()) {
                footerButton.setText(R.string.create_order_btn_text);
            } else {
                footerButton.setPriceAndText(orderManager.usePriceRange()
                                ? PaymentManager.getInstance().formatPrice(Math.max(cost, 0.0))
                                : String.format(minimalCostFormat, paymentManager.formatPrice(Math.max(cost, 0.0))),
                        R.string.create_order_btn_text, FooterButtonView.TextLayout.DOUBLE_WORD);
            }
        }

        /**
         * Falls back to showMinimalCost(0) without a crew type or preliminary info, and when crew
         * select is off for a paid order that has a selector available. Otherwise a cost of 300
         * clamped to 270 with payment selected shows "~270" plus "~300" when the cost is not
         * exact.
         */
        private static void showCostEstimate(FooterButtonView footerButton, Context context) {
            CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
            if (crewType == null) {
                showMinimalCost(footerButton, context, 0.0);
                return;
            }

            if (crewType instanceof DefaultCrewType) {
                // DefaultCrewType receives the current order options before its cost is looked up.
                crewType.setOrderOptions(OrderManager.getInstance().getOrderOptions());
            }

            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (orderPreliminaryInfo == null) {
                showMinimalCost(footerButton, context, 0.0);
                return;
            }

            boolean isOrderMapEnabled = OrderManager.getInstance().isOrderMapEnabled();
            if (!OrderManager.getInstance().isCrewSelectEnabled() && OrderManager.getInstance().isOrderPaid() && CrewTypeManager.getInstance().isCrewSelectorAvailable(isOrderMapEnabled)) {
                showMinimalCost(footerButton, context, 0.0);
                return;
            }

            double crewCost = Math.max(orderPreliminaryInfo.getCostFor(crewType).getCost(), 0.0);
            String priceApproximately = "";
            if (!crewType.isExactCost() && crewCost > 0.0) {
                priceApproximately = "~";
            }

            String withoutDiscountPrice;
            if (crewType.isPriceVisible()) {
                if (OrderManager.getInstance().usePriceRange()) {
                    String formattedPrice = String.format("%1$s%2$s", priceApproximately, PaymentManager.getInstance().formatPrice(crewCost));
                    footerButton.setPriceAndText(formattedPrice, R.string.create_order_btn_text, FooterButtonView.TextLayout.DOUBLE_WORD);
                    return;
                }

                double crewCostClamped = PaymentManager.getInstance().clampToOptions(crewCost);
                if (crewCostClamped == crewCost || !PaymentManager.getInstance().isPaymentSelected()) {
                    String formattedPrice = String.format("%1$s%2$s", priceApproximately, PaymentManager.getInstance().formatPrice(crewCost));
                    footerButton.setPriceAndText(formattedPrice, R.string.create_order_btn_text, FooterButtonView.TextLayout.DOUBLE_WORD);
                    return;
                }

                footerButton.setPriceAndText(String.format("%1$s%2$s", priceApproximately, PaymentManager.getInstance().formatPrice(crewCostClamped)), R.string.create_order_btn_text,
                        FooterButtonView.TextLayout.DOUBLE_WORD);
                withoutDiscountPrice = String.format("%1$s%2$s", priceApproximately, PaymentManager.getInstance().formatPrice(crewCost));
            } else {
                footerButton.setText(R.string.create_order_btn_text);
                withoutDiscountPrice = null;
            }

            footerButton.setWithoutDiscountPrice(withoutDiscountPrice);
        }

        /**
         * The cost is estimated only when no address or stop is missing. Otherwise the common
         * prefix is followed by a specific suffix. A missing departure plus the
         * departure-and-arrival need uses the arrival suffix. Each single case uses its own
         * suffix, with stops last in priority.
         */
        private static void showEstimateRequiredHint(FooterButtonView footerButton, Context context) {
            boolean departureMissing = isDepartureMissing();
            boolean departureAndArrival = needsDepartureAndArrival();
            boolean stopsRequired = isStopsRequired();
            String addressMissingHint = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);

            if (!departureMissing && !departureAndArrival && !stopsRequired) {
                showCostEstimate(footerButton, context);
            } else {
                String hint;

                if (departureMissing && departureAndArrival) {
                    hint = String.format("%1$s%2$s", addressMissingHint, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival));
                } else if (departureMissing) {
                    hint = String.format("%1$s%2$s", addressMissingHint, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure));
                } else if (departureAndArrival) {
                    hint = String.format("%1$s%2$s", addressMissingHint, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival));
                } else if (stopsRequired) {
                    hint = String.format("%1$s%2$s", addressMissingHint, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops));
                } else {
                    return;
                }

                footerButton.setErrorState(false);
                footerButton.setPriceAndLabel(null, hint, FooterButtonView.TextLayout.DOUBLE_LINE);
            }
        }

        /**
         * isFastMode holds isOrderPaid. Paid orders use three ladders of the same shape: single
         * flagged crew, crew selector available, or neither. They differ only in whether fallbacks
         * show a fallback cost or the plain create-order text. Paths that return without writing
         * keep the previous footer text.
         */
        private static void updateCreateOrderButton(FooterButtonView footerButton, MenuFooterState displayingType, Context context) {
            final OrderManager orderManager = OrderManager.getInstance();
            final CrewTypeManager crewManager = CrewTypeManager.getInstance();

            boolean isFastMode = orderManager.isOrderPaid();
            boolean isTaxiFeatureOrCrew = orderManager.isRouteDetailsEnabled();
            boolean hasCurrentState = crewManager.isCrewSelectorAvailable(false);
            boolean singleCrewTypeWithFlag = hasSingleCrewTypeWithFlag();
            boolean isRouteCached = orderManager.hasDraftRoute();
            boolean orderUnpaid = orderManager.isPaymentStatusPending();
            boolean useCalculatedCost = OrderManager.getInstance().isPreliminaryCostEnabled();
            boolean isCommentAvailable = orderManager.isCommentEnabled();
            boolean isCrewSelectEnabled = orderManager.isCrewSelectEnabled();
            CrewType crewType = crewManager.getCurrentCrewType();
            AddressBeforeCreating firstAddressBeforeCreating = orderManager.getDeparture();
            AddressBeforeCreating lastAddressBeforeCreating = orderManager.getDestination();

            switch (displayingType) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME:
                    if (isFastMode) {
                        if (singleCrewTypeWithFlag) {
                            // A fresh estimate is computed only when both addresses have
                            // coordinates and no route is cached in the draft.
                            if (firstAddressBeforeCreating != null && firstAddressBeforeCreating.hasCoordinates() && lastAddressBeforeCreating != null && lastAddressBeforeCreating.hasCoordinates() && !isRouteCached) {
                                showCostEstimate(footerButton, context);
                                return;
                            }

                            if (firstAddressBeforeCreating != null && !firstAddressBeforeCreating.isEmpty()) {
                                if (isTaxiFeatureOrCrew && !firstAddressBeforeCreating.hasCoordinates()) {
                                    showFallbackCost(footerButton, context, useCalculatedCost);
                                    return;
                                }

                                // A pending payment skips these checks and falls through to the
                                // address or stops hint.
                                if (!orderUnpaid) {
                                    if (isTaxiFeatureOrCrew && isRouteCached || !isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                        showFallbackCost(footerButton, context, useCalculatedCost);
                                        return;
                                    }

                                    if (!isCommentAvailable || lastAddressBeforeCreating != null && !lastAddressBeforeCreating.isEmpty()) {
                                        if (isTaxiFeatureOrCrew && lastAddressBeforeCreating != null && !lastAddressBeforeCreating.hasCoordinates() || !isCrewSelectEnabled) {
                                            showFallbackCost(footerButton, context, useCalculatedCost);
                                            return;
                                        }

                                        // With a usable destination and crew select enabled, the
                                        // method returns without writing, so the text set earlier
                                        // stays.
                                        return;
                                    }
                                }
                            }

                            showEstimateRequiredHint(footerButton, context);
                            return;
                        }

                        if (hasCurrentState) {
                            if (firstAddressBeforeCreating != null && firstAddressBeforeCreating.hasCoordinates() && lastAddressBeforeCreating != null && lastAddressBeforeCreating.hasCoordinates() && !isRouteCached) {
                                showCostEstimate(footerButton, context);
                                return;
                            }

                            if (firstAddressBeforeCreating != null && !firstAddressBeforeCreating.isEmpty()) {
                                if (isTaxiFeatureOrCrew && !firstAddressBeforeCreating.hasCoordinates()) {
                                    showFallbackCost(footerButton, context, useCalculatedCost);
                                    return;
                                }

                                if (!orderUnpaid) {
                                    if (isTaxiFeatureOrCrew && isRouteCached || !isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                        showFallbackCost(footerButton, context, useCalculatedCost);
                                        return;
                                    }

                                    if (!isCommentAvailable || lastAddressBeforeCreating != null && !lastAddressBeforeCreating.isEmpty()) {
                                        if (isTaxiFeatureOrCrew && lastAddressBeforeCreating != null && !lastAddressBeforeCreating.hasCoordinates() || !isCrewSelectEnabled) {
                                            showFallbackCost(footerButton, context, useCalculatedCost);
                                            return;
                                        }

                                        return;
                                    }
                                }
                            }

                            showEstimateRequiredHint(footerButton, context);
                            return;
                        }

                        // A crew whose price is hidden ends in plain create-order text instead of
                        // an estimate.
                        if (crewType != null && !crewType.isPriceVisible()) {
                            break;
                        }

                        if (firstAddressBeforeCreating != null && firstAddressBeforeCreating.hasCoordinates() && lastAddressBeforeCreating != null && lastAddressBeforeCreating.hasCoordinates() && !isRouteCached) {
                            showCostEstimate(footerButton, context);
                            return;
                        }

                        if (firstAddressBeforeCreating != null && !firstAddressBeforeCreating.isEmpty()) {
                            if (isTaxiFeatureOrCrew && !firstAddressBeforeCreating.hasCoordinates()) {
                                break;
                            }

                            if (!orderUnpaid) {
                                if (isTaxiFeatureOrCrew && isRouteCached || !isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                    break;
                                }

                                if (!isCommentAvailable || lastAddressBeforeCreating != null && !lastAddressBeforeCreating.isEmpty()) {
                                    if (isTaxiFeatureOrCrew && lastAddressBeforeCreating != null && !lastAddressBeforeCreating.hasCoordinates() || !isCrewSelectEnabled) {
                                        break;
                                    }

                                    return;
                                }
                            }
                        }

                        showEstimateRequiredHint(footerButton, context);
                        return;
                    }

                    // Unpaid orders estimate only for a single flagged crew. Every other case ends
                    // in the plain text below.
                    if (singleCrewTypeWithFlag) {
                        showCostEstimate(footerButton, context);
                        return;
                    }

                    break;
                // The without-discount price is cleared first, so every NOTHING_SELECTED outcome
                // starts without a struck-through price. A crew disabled for ordering gets plain
                // text.
                case NOTHING_SELECTED:
                    footerButton.setWithoutDiscountPrice(null);

                    if (isFastMode) {
                        if (crewType != null && crewType.isDisabledForOrder()) {
                            break;
                        }

                        if (singleCrewTypeWithFlag) {
                            if (firstAddressBeforeCreating != null && firstAddressBeforeCreating.hasCoordinates() && lastAddressBeforeCreating != null && lastAddressBeforeCreating.hasCoordinates() && !isRouteCached) {
                                showCostEstimate(footerButton, context);
                                return;
                            }

                            if (firstAddressBeforeCreating != null && !firstAddressBeforeCreating.isEmpty()) {
                                if (isTaxiFeatureOrCrew && !firstAddressBeforeCreating.hasCoordinates()) {
                                    showFallbackCost(footerButton, context, useCalculatedCost);
                                    return;
                                }

                                if (!orderUnpaid) {
                                    if (isTaxiFeatureOrCrew && isRouteCached || !isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                        showFallbackCost(footerButton, context, useCalculatedCost);
                                        return;
                                    }

                                    if (!isCommentAvailable || lastAddressBeforeCreating != null && !lastAddressBeforeCreating.isEmpty()) {
                                        if (isTaxiFeatureOrCrew && lastAddressBeforeCreating != null && !lastAddressBeforeCreating.hasCoordinates() || !isCrewSelectEnabled) {
                                            showFallbackCost(footerButton, context, useCalculatedCost);
                                            return;
                                        }

                                        return;
                                    }
                                }
                            }

                            showEstimateRequiredHint(footerButton, context);
                            return;
                        }

                        if (hasCurrentState) {
                            if (firstAddressBeforeCreating != null && firstAddressBeforeCreating.hasCoordinates() && lastAddressBeforeCreating != null && lastAddressBeforeCreating.hasCoordinates() && !isRouteCached) {
                                // Unlike the other ladders, ready addresses with no cached route
                                // end in plain text here rather than in an estimate.
                                break;
                            }

                            if (firstAddressBeforeCreating != null && !firstAddressBeforeCreating.isEmpty() && !orderUnpaid) {
                                if (isTaxiFeatureOrCrew && !firstAddressBeforeCreating.hasCoordinates()) {
                                    break;
                                }

                                if (!orderUnpaid) {
                                    if (isTaxiFeatureOrCrew && isRouteCached || !isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                        break;
                                    }

                                    if (!isCommentAvailable || lastAddressBeforeCreating != null && !lastAddressBeforeCreating.isEmpty()) {
                                        if (isTaxiFeatureOrCrew && lastAddressBeforeCreating != null && !lastAddressBeforeCreating.hasCoordinates() || !isCrewSelectEnabled) {
                                            break;
                                        }

                                        return;
                                    }
                                }
                            }

                            showEstimateRequiredHint(footerButton, context);
                            return;
                        }

                        if (firstAddressBeforeCreating != null && firstAddressBeforeCreating.hasCoordinates() && lastAddressBeforeCreating != null && lastAddressBeforeCreating.hasCoordinates() && !isRouteCached) {
                            showCostEstimate(footerButton, context);
                            return;
                        }

                        if (firstAddressBeforeCreating != null && !firstAddressBeforeCreating.isEmpty()) {
                            if (isTaxiFeatureOrCrew && !firstAddressBeforeCreating.hasCoordinates()) {
                                break;
                            }

                            if (!orderUnpaid) {
                                if (isTaxiFeatureOrCrew && isRouteCached || !isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                    break;
                                }

                                if (!isCommentAvailable || lastAddressBeforeCreating != null && !lastAddressBeforeCreating.isEmpty()) {
                                    if (isTaxiFeatureOrCrew && lastAddressBeforeCreating != null && !lastAddressBeforeCreating.hasCoordinates() || !isCrewSelectEnabled) {
                                        break;
                                    }

                                    return;
                                }
                            }
                        }

                        showEstimateRequiredHint(footerButton, context);
                        return;
                    }

                    // For unpaid orders, only a single flagged crew shows a fallback cost.
                    if (singleCrewTypeWithFlag) {
                        showFallbackCost(footerButton, context, useCalculatedCost);
                        return;
                    }

                    break;
                default:
                    return;
            }

            // The shared plain create-order label for every branch that breaks out of the switch.
            footerButton.setText(R.string.create_order_btn_text);
        }

        /**
         * The middle-screen counterpart of updateCreateOrderButton. The selector check also
         * depends on the order map, and isNextStepRequired decides between create-order and "Next"
         * in NOTHING_SELECTED. When both addresses have coordinates and no route is cached, the
         * selection states end in showCostEstimate.
         */
        private static void updateNextButton(FooterButtonView footerButton, MenuFooterState displayingType, Context context) {
            final OrderManager orderManager = OrderManager.getInstance();
            final CrewTypeManager crewManager = CrewTypeManager.getInstance();

            boolean isFastMode = orderManager.isOrderPaid();
            boolean isTaxiFeatureOrCrew = orderManager.isRouteDetailsEnabled();
            boolean hasCurrentState = crewManager.isCrewSelectorAvailable(OrderManager.getInstance().isOrderMapEnabled());
            boolean singleCrewTypeWithFlag = hasSingleCrewTypeWithFlag();
            boolean isRouteCached = orderManager.hasDraftRoute();
            boolean orderUnpaid = orderManager.isPaymentStatusPending();
            boolean isNextStepRequired = orderManager.isNextStepRequired();
            boolean useCalculatedCost = OrderManager.getInstance().isPreliminaryCostEnabled();
            boolean isCommentAvailable = orderManager.isCommentEnabled();
            boolean isCrewSelectEnabled = orderManager.isCrewSelectEnabled();
            CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
            AddressBeforeCreating firstAddressBeforeCreating = orderManager.getDeparture();
            AddressBeforeCreating lastAddressBeforeCreating = orderManager.getDestination();

            switch (displayingType) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME:
                    if (isFastMode) {
                        if (singleCrewTypeWithFlag) {
                            // Entered when either address lacks coordinates or a route is already
                            // cached. Ready addresses skip this block and fall through to
                            // showCostEstimate.
                            if (firstAddressBeforeCreating == null || !firstAddressBeforeCreating.hasCoordinates() || lastAddressBeforeCreating == null || !lastAddressBeforeCreating.hasCoordinates() || orderManager.hasDraftRoute()) {
                                if (firstAddressBeforeCreating != null && !firstAddressBeforeCreating.isEmpty()) {
                                    if (isTaxiFeatureOrCrew && !firstAddressBeforeCreating.hasCoordinates()) {
                                        showFallbackCost(footerButton, context, useCalculatedCost);
                                        return;
                                    }

                                    // A pending payment shows the address or stops hint before any
                                    // fallback cost is tried.
                                    if (orderManager.isPaymentStatusPending()) {
                                        showEstimateRequiredHint(footerButton, context);
                                        return;
                                    }

                                    if (isTaxiFeatureOrCrew && orderManager.hasDraftRoute() || !isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                        showFallbackCost(footerButton, context, useCalculatedCost);
                                        return;
                                    }

                                    if (isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                        showEstimateRequiredHint(footerButton, context);
                                        return;
                                    }

                                    if (isTaxiFeatureOrCrew && lastAddressBeforeCreating != null && !lastAddressBeforeCreating.hasCoordinates() || !isCrewSelectEnabled) {
                                        showFallbackCost(footerButton, context, useCalculatedCost);
                                        return;
                                    }

                                    // A usable destination with crew select enabled keeps the
                                    // current text.
                                    return;
                                }

                                showEstimateRequiredHint(footerButton, context);
                                return;
                            }
                        } else if (hasCurrentState) {
                            // A crew disabled for ordering gets plain create-order text before any
                            // address checks.
                            if (crewType != null && crewType.isDisabledForOrder()) {
                                footerButton.setText(R.string.create_order_btn_text);
                                return;
                            }

                            if (firstAddressBeforeCreating == null || !firstAddressBeforeCreating.hasCoordinates() || lastAddressBeforeCreating == null || !lastAddressBeforeCreating.hasCoordinates() || isRouteCached) {
                                if (firstAddressBeforeCreating != null && !firstAddressBeforeCreating.isEmpty()) {
                                    if (isTaxiFeatureOrCrew && !firstAddressBeforeCreating.hasCoordinates()) {
                                        showFallbackCost(footerButton, context, useCalculatedCost);
                                        return;
                                    }

                                    if (orderUnpaid) {
                                        showEstimateRequiredHint(footerButton, context);
                                        return;
                                    }

                                    if (isTaxiFeatureOrCrew && isRouteCached || !isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                        showFallbackCost(footerButton, context, useCalculatedCost);
                                        return;
                                    }

                                    if (isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                        showEstimateRequiredHint(footerButton, context);
                                        return;
                                    }

                                    if (isTaxiFeatureOrCrew && lastAddressBeforeCreating != null && !lastAddressBeforeCreating.hasCoordinates() || !isCrewSelectEnabled) {
                                        showFallbackCost(footerButton, context, useCalculatedCost);
                                        return;
                                    }

                                    return;
                                }

                                showEstimateRequiredHint(footerButton, context);
                                return;
                            }
                        } else {
                            if (crewType != null && !crewType.isPriceVisible()) {
                                footerButton.setText(R.string.create_order_btn_text);
                                return;
                            }

                            if (firstAddressBeforeCreating == null || !firstAddressBeforeCreating.hasCoordinates() || lastAddressBeforeCreating == null || !lastAddressBeforeCreating.hasCoordinates() || isRouteCached) {
                                if (firstAddressBeforeCreating != null && !firstAddressBeforeCreating.isEmpty()) {
                                    if (isTaxiFeatureOrCrew && !firstAddressBeforeCreating.hasCoordinates()) {
                                        footerButton.setText(R.string.create_order_btn_text);
                                        return;
                                    }

                                    if (orderUnpaid) {
                                        showEstimateRequiredHint(footerButton, context);
                                        return;
                                    }

                                    if (isTaxiFeatureOrCrew && isRouteCached || !isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                        footerButton.setText(R.string.create_order_btn_text);
                                        return;
                                    }

                                    if (isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                        showEstimateRequiredHint(footerButton, context);
                                        return;
                                    }

                                    if (isTaxiFeatureOrCrew && lastAddressBeforeCreating != null && !lastAddressBeforeCreating.hasCoordinates() || !isCrewSelectEnabled) {
                                        footerButton.setText(R.string.create_order_btn_text);
                                        return;
                                    }

                                    return;
                                }

                                showEstimateRequiredHint(footerButton, context);
                                return;
                            }
                        }

                        showCostEstimate(footerButton, context);
                        return;
                    }

                    // Unpaid orders: a single flagged crew shows a fallback cost, and all others
                    // show plain create-order text.
                    if (singleCrewTypeWithFlag) {
                        showFallbackCost(footerButton, context, useCalculatedCost);
                        return;
                    }

                    footerButton.setText(R.string.create_order_btn_text);
                    return;
                // The default outcome for this state is the "Next" label at the end. The branches
                // below override it with create-order text when no next step is required, with a
                // hint, or by returning without writing.
                case NOTHING_SELECTED:
                    footerButton.setWithoutDiscountPrice(null);

                    if (isFastMode) {
                        if (singleCrewTypeWithFlag) {
                            // Ready addresses with no cached route show create-order text only
                            // when no next step is required. Otherwise they fall through to
                            // "Next".
                            if (firstAddressBeforeCreating != null && firstAddressBeforeCreating.hasCoordinates() && lastAddressBeforeCreating != null && lastAddressBeforeCreating.hasCoordinates() && !orderManager.hasDraftRoute()) {
                                if (!isNextStepRequired) {
                                    footerButton.setText(R.string.create_order_btn_text);
                                    return;
                                }
                            } else {
                                if (firstAddressBeforeCreating == null || firstAddressBeforeCreating.isEmpty()) {
                                    showEstimateRequiredHint(footerButton, context);
                                    return;
                                }

                                if (isTaxiFeatureOrCrew && !firstAddressBeforeCreating.hasCoordinates()) {
                                    if (!isNextStepRequired) {
                                        footerButton.setText(R.string.create_order_btn_text);
                                        return;
                                    }
                                } else {
                                    // Here a pending payment shows a fallback cost, where the
                                    // other ladders show the address hint.
                                    if (orderManager.isPaymentStatusPending()) {
                                        showFallbackCost(footerButton, context, useCalculatedCost);
                                        return;
                                    }

                                    if (isTaxiFeatureOrCrew && orderManager.hasDraftRoute()) {
                                        if (!isNextStepRequired) {
                                            footerButton.setText(R.string.create_order_btn_text);
                                            return;
                                        }
                                    } else if (!isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                        if (!isNextStepRequired) {
                                            footerButton.setText(R.string.create_order_btn_text);
                                            return;
                                        }
                                    } else {
                                        if (isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                            showEstimateRequiredHint(footerButton, context);
                                            return;
                                        }

                                        if (isTaxiFeatureOrCrew && lastAddressBeforeCreating != null && !lastAddressBeforeCreating.hasCoordinates()) {
                                            if (!isNextStepRequired) {
                                                footerButton.setText(R.string.create_order_btn_text);
                                                return;
                                            }
                                        } else {
                                            // With crew select enabled, the current text is kept
                                            // and neither label is written.
                                            if (isCrewSelectEnabled) {
                                                return;
                                            }

                                            if (!isNextStepRequired) {
                                                footerButton.setText(R.string.create_order_btn_text);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (hasCurrentState) {
                            // Entered only for crews that are neither disabled nor partner, and
                            // when the addresses are not both ready. Every other case falls
                            // through to "Next".
                            if ((crewType == null || !crewType.isDisabledForOrder()) && (crewType == null || !crewType.isPartnerType())
                                    && (firstAddressBeforeCreating == null || !firstAddressBeforeCreating.hasCoordinates() || lastAddressBeforeCreating == null || !lastAddressBeforeCreating.hasCoordinates() || isRouteCached)) {
                                if (firstAddressBeforeCreating == null || firstAddressBeforeCreating.isEmpty()) {
                                    showEstimateRequiredHint(footerButton, context);
                                    return;
                                }

                                if (!isTaxiFeatureOrCrew || firstAddressBeforeCreating.hasCoordinates()) {
                                    if (orderUnpaid) {
                                        showEstimateRequiredHint(footerButton, context);
                                        return;
                                    }

                                    if ((!isTaxiFeatureOrCrew || !isRouteCached) && (isCommentAvailable || lastAddressBeforeCreating != null && !lastAddressBeforeCreating.isEmpty())) {
                                        if (isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                            showEstimateRequiredHint(footerButton, context);
                                            return;
                                        }

                                        if ((!isTaxiFeatureOrCrew || lastAddressBeforeCreating == null || lastAddressBeforeCreating.hasCoordinates()) && isCrewSelectEnabled) {
                                            return;
                                        }
                                    }
                                }
                            }
                        } else if (firstAddressBeforeCreating == null || !firstAddressBeforeCreating.hasCoordinates() || lastAddressBeforeCreating == null || !lastAddressBeforeCreating.hasCoordinates() || isRouteCached) {
                            if (firstAddressBeforeCreating == null || firstAddressBeforeCreating.isEmpty()) {
                                showEstimateRequiredHint(footerButton, context);
                                return;
                            }

                            if (!isTaxiFeatureOrCrew || firstAddressBeforeCreating.hasCoordinates()) {
                                if (orderUnpaid) {
                                    showEstimateRequiredHint(footerButton, context);
                                    return;
                                }

                                if ((!isTaxiFeatureOrCrew || !isRouteCached) && (isCommentAvailable || lastAddressBeforeCreating != null && !lastAddressBeforeCreating.isEmpty())) {
                                    if (isCommentAvailable && (lastAddressBeforeCreating == null || lastAddressBeforeCreating.isEmpty())) {
                                        showEstimateRequiredHint(footerButton, context);
                                        return;
                                    }

                                    if ((!isTaxiFeatureOrCrew || lastAddressBeforeCreating == null || lastAddressBeforeCreating.hasCoordinates()) && isCrewSelectEnabled) {
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    // Reached by every NOTHING_SELECTED path that did not write or return earlier.
                    footerButton.setText(R.string.button_next);
                    return;
                default:
                    return;
            }
        }
    }

    /** Compact: the footer button without the payment row, as the special transport steps show it. */
    public void setCompactMode(boolean compact) {
        // Any later updateButtonsVisibility sets paymentOptionsGroup again, so compact mode lasts
        // only until the next onContentReady.
        paymentOptionsGroup.setVisibility(compact ? View.GONE : View.VISIBLE);
    }
}
