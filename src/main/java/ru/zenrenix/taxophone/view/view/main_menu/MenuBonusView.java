/*
 * A compound scroll view for paying part of an order with bonus points: a switch turns bonus use
 * on, and two radio options pick either the largest allowed amount or a typed amount. The
 * DisplayMode decides where state lives: uncreated and created orders read and write the
 * PaymentManager singleton's payment options, while edit mode works on the PaymentOptionsForEdit
 * passed to setPaymentOptions. onContentReady redraws everything from that state, detaching the
 * switch listener and text watcher while it sets controls so its own updates do not run the change
 * handlers. Switch, radio and text changes all end in setBonusCurrent, which stores the amount for
 * the current mode and usually notifies the BonusChangeListener. Callers set the display mode, the
 * edit options and the listener before onContentReady.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import clientinfo.ClientInfoProvider;

import app.payment.PaymentManager;

import app.crew.CrewTypeManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.NumberUtils;
import app.util.HtmlUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.view.CustomRadioButtonItemView;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

import app.order.OrderManager;

import app.order2.Order;

import analytics.Analytics;

import io.reactivex.disposables.Disposable;

public class MenuBonusView extends BaseOverScrollView {

    /**
     * Decimal separator read once at class load; the input field accepts it besides digits, and
     * the watcher turns it into "." before parsing.
     */
    private static final String decimalSeparator;
    /**
     * Used with matches(), so the whole text must be a part holding one dot and then a second,
     * trailing dot; group 1 is the text before that dot, e.g. "12.5." gives "12.5".
     */
    private static final Pattern decimalPattern;
    /**
     * Matches text made only of two or more zeros, such as "00", which the watcher collapses to
     * "0".
     */
    private static final Pattern zerosPattern;

    private ConstraintLayout rootView;
    private TextView viewTitle;

    private ImageView iconView;
    private TextView bonusTitleView;
    private TextView countView;
    private SwitchCompat switchView;
    private EditText selectedValueView;
    private TextWatcher textWatcher;

    private TextView stepHintView;
    private TextView maxHintView;

    private TextView minLimitMsgView;
    private TextView minLimitValueView;

    private CustomRadioButtonItemView maxUsageView;
    private CustomRadioButtonItemView customUsageView;
    private Disposable disposable;
    /**
     * Every read and write of bonus state branches on this mode; it stays UNCREATED_ORDER until
     * setDisplayMode is called.
     */
    private DisplayMode displayMode = DisplayMode.UNCREATED_ORDER;

    /**
     * Only used in EDIT_ORDER; while it is null, isEditOrder is false even in that mode, so
     * getWorkPaymentOptions returns null.
     */
    private PaymentOptionsForEdit paymentOptions;
    private BonusChangeListener listener;
    /**
     * Cleared after the first focused input, so the input analytics event is logged at most once
     * per view instance.
     */
    private boolean initialInput = true;


    public MenuBonusView(Context context) {
        super(context);
        init();
    }

    public MenuBonusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflation must come before findViews, and findViews sets up the input field; the text
     * watcher is built here but first attached in updateView.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_bonus_view, this, true);
        findViews();
        ensureTextWatcher();
        setupTitleClick();
        setupMaxUsageOption();
        setupCustomUsageOption();
    }

    private boolean hasBonusFeature() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && clientInfo.hasBonusFeature();
    }

    /**
     * The payment manager's string is used as the format pattern with the amount as its one
     * argument; hints, counts and field text all use the same pattern.
     */
    private String formatBonus(double value) {
        return String.format(PaymentManager.getInstance().getPaymentKey(), value);
    }

    /**
     * Hides the input field, both radio options and both hints; the min-limit views are handled
     * separately.
     */
    private void hideInputViews() {
        selectedValueView.setVisibility(GONE);
        maxUsageView.setVisibility(GONE);
        customUsageView.setVisibility(GONE);
        stepHintView.setVisibility(GONE);
        maxHintView.setVisibility(GONE);
    }

    private void hideMinLimitViews() {
        minLimitMsgView.setVisibility(GONE);
        minLimitValueView.setVisibility(GONE);
    }

    /**
     * Starts unchecked and disabled; the switch handler or updateView enables it once bonus use is
     * on.
     */
    private void setupCustomUsageOption() {
        customUsageView.setTitle(R.string.bonus_custom_usage_title);
        customUsageView.setChecked(false);
        customUsageView.setEnabled(false);
        customUsageView.setListener(this::selectCustomUsage);
    }

    private void setupMaxUsageOption() {
        maxUsageView.setTitle(R.string.bonus_max_usage_title);
        maxUsageView.setChecked(false);
        maxUsageView.setEnabled(false);
        maxUsageView.setListener(this::selectMaxUsage);
    }

    private void setupTitleClick() {
        bonusTitleView.setOnClickListener(this::onTitleClick);
    }

    /**
     * The key listener limits typing to digits and the locale separator, so the watcher only has
     * to handle extra dots, extra decimals and leading zeros; the field stays hidden until custom
     * usage is chosen.
     */
    private void setupInputField() {
        selectedValueView.setLongClickable(false);
        selectedValueView.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));
        selectedValueView.setOnEditorActionListener(getKeActionListener());
        selectedValueView.setVisibility(GONE);
    }

    /**
     * Created once so the same instance can be removed and re-added around every programmatic
     * setText.
     */
    private void ensureTextWatcher() {
        if (textWatcher == null) {
            textWatcher = getCurrentValueTextWatcher();
        }
    }

    private void findViews() {
        rootView = findViewById(R.id.bonus_root_view);
        viewTitle = findViewById(R.id.view_title);
        iconView = findViewById(R.id.bonus_icon);
        bonusTitleView = findViewById(R.id.bonus_title);
        countView = findViewById(R.id.bonus_count);
        switchView = findViewById(R.id.bonus_switch);
        selectedValueView = findViewById(R.id.bonus_selected_value);
        stepHintView = findViewById(R.id.bonus_step_hint);
        maxHintView = findViewById(R.id.bonus_max_hint);
        minLimitMsgView = findViewById(R.id.bonus_min_limit_msg);
        minLimitValueView = findViewById(R.id.bonus_min_limit_value);
        maxUsageView = findViewById(R.id.bonus_view_max_usage);
        customUsageView = findViewById(R.id.bonus_view_custom_usage);
        setupInputField();
    }

    private boolean isBonusAvailable() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && clientInfo.isBonusAvailable();
    }

    private boolean isCreatedOrder() {
        return displayMode == DisplayMode.CREATED_ORDER;
    }

    private boolean isEditOrder() {
        return paymentOptions != null && displayMode == DisplayMode.EDIT_ORDER;
    }

    private boolean isUncreatedOrder() {
        return displayMode == DisplayMode.UNCREATED_ORDER;
    }

    /**
     * Done applies the step-rounded amount and consumes the action; other actions return false so
     * the default handling still runs.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            applyRoundedValue();
            return true;
        }
        return false;
    }

    /**
     * Turning off clears the field and zeroes every bonus value; turning on starts at the computed
     * maximum, shows the inputs and always ends with max usage selected.
     */
    private void onBonusSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        PaymentOptions paymentOptions = getWorkPaymentOptions();
        if (paymentOptions == null) {
            return;
        }

        // Written first so that the calls below, such as getRoundedBonusValue and hasBonusValue,
        // see the new flag.
        paymentOptions.setUseBonus(isChecked);

        if (!isChecked) {
            // The watcher is attached here, so clearing the text runs afterTextChanged with empty
            // input, which in edit mode also stores 0.
            selectedValueView.setText(null);
            setBonusCurrent(0d);
            paymentOptions.setUseBonus(false);
            paymentOptions.setCommissionIncluded(false);
            paymentOptions.setBonusSum(0d);
            hideInputViews();
        } else {
            // Stored before updateBonusState, which stores the same maximum again and writes it
            // into the field.
            setBonusCurrent(getComputedBonusMaxValue());
            if (hasBonusFeature()) {
                updateBonusState();
                showInputViews();
                updateHints();
            }
            sendBonusCheckedEvent();
            selectMaxUsage();
        }

        // Enabled state is only touched when the client has the bonus feature; without it the
        // controls keep their previous state.
        if (hasBonusFeature()) {
            selectedValueView.setEnabled(isChecked);
            maxUsageView.setEnabled(isChecked);
            customUsageView.setEnabled(isChecked);
        }

        if (listener != null) {
            listener.onBonusChanged();
        }
    }

    private void hideKeyboard() {
        hideSoftKeyboard(selectedValueView);
    }

    /**
     * Tapping the title flips the switch, which then runs onBonusSwitchChanged through the
     * attached listener; a hidden or disabled switch ignores the tap.
     */
    private void onTitleClick(View view) {
        if (switchView.getVisibility() == VISIBLE && switchView.isEnabled()) {
            switchView.setChecked(!switchView.isChecked());
        }
    }

    private void focusInput() {
        toggleSoftKeyboard();
        selectedValueView.requestFocus();
    }

    /**
     * The usable bonus is the lower of balance and per-payment limit, e.g. balance 500 and limit
     * 300 give 300; without client info it is 0.
     */
    private double getBonusMaxValue() {
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            return Math.min(clientInfo.getBonusBalance(), clientInfo.getBonusPaymentLimit());
        }
        return 0d;
    }

    /**
     * A step of 1 is assumed when no client info is available.
     */
    private double getBonusSumRounding() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null ? clientInfo.getBonusSumRounding() : 1d;
    }

    private double getBonusTotalCount() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null ? clientInfo.getBonusBalance() : 0d;
    }

    /**
     * Uncreated orders use the current client; otherwise the client of the current order is looked
     * up, and a missing order or a client id of 0 or less gives null.
     */
    private ClientInfo getClientInfo() {
        if (isUncreatedOrder()) {
            return ClientInfoProvider.getInstance().getCurrentClientInfo();
        }

        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            int clientId = currentOrder.getClientId();
            if (clientId > 0) {
                return ClientInfoProvider.getInstance().getClientInfo(clientId);
            }
        }
        return null;
    }

    /**
     * For an uncreated order the maximum is the lower of preliminary cost and usable bonus, cut
     * down to a whole number of rounding steps; e.g. cost 437, usable 500, step 10 gives 437 minus
     * remainder 7, so 430.
     */
    private double getComputedBonusMaxValue() {
        if (isUncreatedOrder()) {
            double preCost = getPreCost();
            BigDecimal maxCost = BigDecimal.valueOf(Math.min(BigDecimal.valueOf(preCost).doubleValue(), getBonusMaxValue()));
            BigDecimal step = BigDecimal.valueOf(getBonusSumRounding());

            // A step of 0 or less turns off rounding and the raw lower value is returned.
            if (step.doubleValue() > 0) {
                BigDecimal remainder = maxCost.remainder(step);
                return maxCost.subtract(remainder).doubleValue();
            } else {
                return BigDecimal.valueOf(maxCost.doubleValue()).doubleValue();
            }
        } else if (isCreatedOrder() || isEditOrder()) {
            PaymentOptions paymentOptions = getWorkPaymentOptions();
            if (paymentOptions != null) {
                ClientInfo clientInfo = OrderManager.getInstance().getOrderClientInfo();
                if (clientInfo != null) {
                    BigDecimal step = BigDecimal.valueOf(clientInfo.getBonusSumRounding());
                    BigDecimal totalSum = BigDecimal.valueOf(paymentOptions.getTotalSum());
                    BigDecimal maxCost = BigDecimal.valueOf(Math.min(getBonusMaxValue(), paymentOptions.getTotalSum()));

                    if (step.doubleValue() > 0) {
                        BigDecimal remainder = maxCost.remainder(step);
                        return Math.min(totalSum.doubleValue(), maxCost.subtract(remainder).doubleValue());
                    } else {
                        return BigDecimal.valueOf(Math.min(totalSum.doubleValue(), maxCost.doubleValue())).doubleValue();
                    }
                }
            }
        }

        // Any other mode, missing payment options or missing order client info gives a maximum of
        // 0.
        return 0;
    }

    /**
     * The watcher removes itself before each setText it makes, so rewriting the text does not
     * start it again.
     */
    private TextWatcher getCurrentValueTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                String string = sequence.toString();
                // Entering a second leading zero, as in "00", resets the field to "0".
                Matcher matcher = zerosPattern.matcher(string);
                if (matcher.matches()) {
                    selectedValueView.removeTextChangedListener(textWatcher);
                    selectedValueView.setText("0");
                    selectedValueView.addTextChangedListener(textWatcher);
                }
            }

            @Override
            public void afterTextChanged(Editable input) {
                String inputText = input.toString();

                if (!inputText.isEmpty()) {
                    // Maximum and allowed decimal places are read on every change, so they follow
                    // the current mode and payment state.
                    double maxValue = getComputedBonusMaxValue();
                    int decimalPlacesCount = PaymentManager.getInstance().getCardLimit();
                    selectedValueView.removeTextChangedListener(textWatcher);

                    if (!decimalSeparator.equals(".")) {
                        inputText = inputText.replaceAll(decimalSeparator, ".");
                    }

                    final boolean inputIsDouble = inputText.contains(".");

                    try {
                        double inputSum;
                        if (inputIsDouble) {
                            // A doubled separator collapses to one, e.g. "12.." becomes "12.".
                            if (inputText.contains("..")) {
                                inputText = inputText.replace("..", ".");
                            }

                            // With no decimal places allowed, a trailing separator is dropped,
                            // e.g. "12." becomes "12".
                            if (decimalPlacesCount == 0 && inputText.endsWith(".")) {
                                inputText = inputText.substring(0, inputText.length() - 1);
                            }

                            // One extra fractional digit is cut off, e.g. with 2 places "12.345"
                            // has three digits after the dot and becomes "12.34".
                            if (decimalPlacesCount > 0 &&
                                    inputText.substring(inputText.indexOf(".") + 1).length() >= decimalPlacesCount + 1) {
                                inputText = inputText.substring(0, inputText.length() - 1);
                            }

                            // A second separator typed after the fraction is dropped, e.g. "12.5."
                            // becomes "12.5"; this pattern always has exactly one group.
                            final Matcher decimalMatcher = decimalPattern.matcher(inputText);
                            final boolean decimalMatches = decimalMatcher.matches() && decimalMatcher.groupCount() == 1;

                            if (decimalMatches) {
                                inputText = decimalMatcher.group(1);
                            }

                            inputText = inputText == null ? "" : inputText;
                            // The parsed amount is rounded to two places before it is compared
                            // with the maximum.
                            inputSum = NumberUtils.round(Double.parseDouble(inputText), 2);

                            // Amounts above the maximum are replaced by it, e.g. with maximum 240
                            // typing 250.5 shows 240 formatted and stores 240.
                            if (inputSum > maxValue) {
                                selectedValueView.setText(String.format(PaymentManager.getInstance().getPaymentKey(), maxValue));
                                setBonusCurrent(maxValue);
                            } else if (inputSum < 0) {
                                selectedValueView.setText(String.format(PaymentManager.getInstance().getPaymentKey(), 0d));
                                setBonusCurrent(0d);
                            } else {
                                setBonusCurrent(inputSum);

                                // Valid input is written back with the locale separator while the
                                // watcher is still detached.
                                if (!decimalSeparator.equals(".")) {
                                    selectedValueView.setText(inputText.replaceAll("\\.", decimalSeparator));
                                } else {
                                    selectedValueView.setText(inputText);
                                }
                            }
                        } else {
                            // Whole numbers are parsed as int; a digit string too long for int
                            // throws and lands in the catch below.
                            int inputValue = Integer.parseInt(inputText);
                            inputSum = inputValue;

                            if (inputSum > maxValue) {
                                selectedValueView.setText(String.format(PaymentManager.getInstance().getPaymentKey(), maxValue));
                                setBonusCurrent(maxValue);
                            } else if (inputSum < 0) {
                                selectedValueView.setText(String.format(PaymentManager.getInstance().getPaymentKey(), 0d));
                                setBonusCurrent(0d);
                            } else {
                                setBonusCurrent(inputSum);
                            }
                            // Keeps the caret after the last digit once the text has been
                            // rewritten.
                            selectedValueView.setSelection(selectedValueView.getText().length());
                        }

                    } catch (NumberFormatException e) {
                        // Unparseable text, e.g. a lone separator, clears the field without
                        // calling setBonusCurrent, so the stored amount keeps its last value.
                        selectedValueView.setText("");
                    }

                    selectedValueView.addTextChangedListener(textWatcher);

                    // Only changes made while the field has focus count as user input for
                    // analytics.
                    if (selectedValueView.hasFocus()) {
                        sendInputEvent();
                    }

                } else if (isEditOrder()) {
                    setBonusCurrent(0d);
                }

                if (selectedValueView.getText() != null && selectedValueView.getText().length() > 0) {
                    selectedValueView.setSelection(selectedValueView.getText().length());
                }
            }
        };
    }

    private TextView.OnEditorActionListener getKeActionListener() {
        return this::onEditorAction;
    }

    private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return this::onBonusSwitchChanged;
    }

    /**
     * The preliminary cost for the current crew type is used only when isOrderPaid is true;
     * otherwise 0 is returned, which makes the uncreated-order maximum 0.
     */
    private double getPreCost() {
        if (OrderManager.getInstance().isOrderPaid()) {
            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
            if    (preliminaryInfo != null && crewType != null) {
                return preliminaryInfo.getCostFor(crewType).getCost();
            }
        }
        return 0d;
    }

    /**
     * Snaps the current amount to a multiple of the rounding step that does not exceed the
     * computed maximum, using at least one step; when nothing fits, it returns 0 and clears the
     * use-bonus flag unless max usage is checked.
     */
    private double getRoundedBonusValue() {
        ClientInfo clientInfo = getClientInfo();
        PaymentOptions paymentOptions = getWorkPaymentOptions();
        if (clientInfo == null || paymentOptions == null) {
            return 0d;
        }

        if (paymentOptions.isUseBonus() || paymentOptions.getBonusToUse() > 0) {
            BigDecimal bonus = BigDecimal.valueOf(getCurrentBonusValue());
            BigDecimal step = BigDecimal.valueOf(clientInfo.getBonusSumRounding());

            if (step.doubleValue() > 0) {
                int integerDivision;
                RoundingMode rounding = RoundingMode.HALF_UP;
                BigDecimal result;
                BigDecimal integerRemainer = bonus.remainder(step);
                BigDecimal maxValue = BigDecimal.valueOf(getComputedBonusMaxValue());

                // The quotient keeps the amount's scale and is then cut to an int, e.g. 130.0 / 50
                // gives 2.6 and so 2.
                integerDivision = bonus.divide(step, rounding).intValue();

                if (integerRemainer.doubleValue() != 0.0) {
                    BigDecimal half = step.divide(BigDecimal.valueOf(2), rounding);
                    // At or above half a step it rounds up, e.g. step 50, amount 130, maximum 200:
                    // remainder 30 is at least 25, so 150 is returned.
                    if (integerRemainer.doubleValue() >= half.doubleValue()) {
                        result = step.multiply(BigDecimal.valueOf(integerDivision + 1));

                        if (result.doubleValue() <= maxValue.doubleValue()) {
                            return result.doubleValue();
                        } else {
                            // Round to floor if ceil surpasses maxValue
                            result = step.multiply(BigDecimal.valueOf(Math.max(integerDivision, 1)));
                            if (result.doubleValue() <= maxValue.doubleValue()) {
                                return result.doubleValue();
                            } else {
                                if (!maxUsageView.isChecked()) {
                                    paymentOptions.setUseBonus(false);
                                }
                            }
                        }
                    } else {
                        // Below half a step it rounds down, but never below one step, e.g. step 50
                        // turns 110 into 100 and 20 into 50.
                        result = step.multiply(BigDecimal.valueOf(Math.max(integerDivision, 1)));
                        if (result.doubleValue() <= maxValue.doubleValue()) {
                            return result.doubleValue();
                        } else {
                            if (!maxUsageView.isChecked()) {
                                paymentOptions.setUseBonus(false);
                            }
                        }
                    }
                } else if (integerDivision == 0) {
                    if (!maxUsageView.isChecked()) {
                        paymentOptions.setUseBonus(false);
                    }
                } else if (integerDivision > 0 && integerRemainer.doubleValue() == 0.0) {
                    // An exact multiple of the step is returned unchanged, without comparing it to
                    // the maximum.
                    return bonus.doubleValue();
                }

            } else {
                // Without a positive step, a nonzero amount is only capped by the maximum.
                if (bonus.doubleValue() != 0) {
                    return Math.min(bonus.doubleValue(), getComputedBonusMaxValue());
                } else {
                    if (!maxUsageView.isChecked()) {
                        paymentOptions.setUseBonus(false);
                    }
                }
            }
        }
        return 0d;
    }

    /**
     * Uncreated and created orders share the PaymentManager's options, so changes here are seen by
     * the rest of the payment flow; edit mode uses its own copy.
     */
    private PaymentOptions getWorkPaymentOptions() {
        if (isUncreatedOrder() || isCreatedOrder()) {
            return PaymentManager.getInstance().getPaymentOptions();
        } else if (isEditOrder()) {
            return paymentOptions;
        } else {
            return null;
        }
    }

    private void sendInputEvent() {
        if (initialInput) {
            initialInput = false;
            Analytics.getInstance().logEvent("on_bonus_change_by_input", new Bundle());
        }
    }

    private void sendBonusCheckedEvent() {
        Analytics.getInstance().logEvent("on_bonus_checked", new Bundle());
    }

    /**
     * With the bonus system and feature on, the count is shown and both stored amount and field
     * text are set to the computed maximum; otherwise they are cleared and 0 is stored.
     */
    private void updateBonusState() {
        PaymentOptions paymentOptions = getWorkPaymentOptions();

        if (ClientInfoProvider.getInstance().isBonusSystemEnabled() && hasBonusFeature()) {
            updateBonusCount();
            countView.setVisibility(VISIBLE);
            if (paymentOptions != null) {
                setBonusCurrent(getComputedBonusMaxValue());
                selectedValueView.setText(formatBonus(getComputedBonusMaxValue()));
            }
        } else {
            countView.setText(null);
            countView.setVisibility(INVISIBLE);
            selectedValueView.setText(null);
            if (paymentOptions != null) {
                setBonusCurrent(0d);
            }
        }
    }

    /**
     * Shows the input field and prefills it for the current mode, then moves focus to it after a
     * 300 ms delay.
     */
    private void selectCustomUsage() {
        customUsageView.setChecked(true);
        maxUsageView.setChecked(false);
        maxUsageView.onContentReady();
        customUsageView.onContentReady();
        selectedValueView.setVisibility(hasBonusFeature() ? VISIBLE : GONE);
        selectedValueView.setEnabled(true);

        double max = getComputedBonusMaxValue();

        if (isUncreatedOrder()) {
            // Uncreated orders start from the computed maximum; this setText runs the watcher when
            // it is attached, which stores the value.
            selectedValueView.setText(formatBonus(max));

            if (listener != null) {
                listener.onBonusChanged();
            }

        } else if (isCreatedOrder()) {
            double minSum = PaymentManager.getInstance().getMinSum();

            // A stored amount above -1 is prefilled, so an existing choice is kept; -1 falls back
            // to the maximum.
            if (minSum > -1) {
                selectedValueView.setText(formatBonus(minSum));
            } else {
                selectedValueView.setText(formatBonus(max));
            }

        } else if (isEditOrder()) {
            // Edit mode clears the use flag and commission-included, which updateView later reads
            // to restore custom instead of max.
            paymentOptions.setUseBonus(false);
            paymentOptions.setBonusSum(max);
            paymentOptions.setCommissionIncluded(false);
            updatePaymentOptionsState();

            double minSum = PaymentManager.getInstance().getMinSum();

            if (minSum > -1) {
                selectedValueView.setText(formatBonus(minSum));
            } else {
                selectedValueView.setText(formatBonus(max));
            }

            if (listener != null) {
                listener.onBonusChanged();
            }
        }

        new Handler().postDelayed(this::focusInput, 300);

        // Created orders reset these two flags here, and selectMaxUsage sets both back to true.
        if (isCreatedOrder()) {
            PaymentManager.getInstance().setCardSaved(false);
            PaymentManager.getInstance().setCashDefault(false);
        }
    }

    /**
     * Shows the current amount rounded to two places while bonus use is on, or in edit mode while
     * a positive amount is set, and empties the field otherwise.
     */
    private void refreshInputText() {
        if (ClientInfoProvider.getInstance().isBonusSystemEnabled()) {
            PaymentOptions paymentOptions = getWorkPaymentOptions();
            if (paymentOptions == null) {
                return;
            }

            if (paymentOptions.isUseBonus() || (isEditOrder() && paymentOptions.getBonusToUse() > 0)) {
                double currentValue = NumberUtils.round(getCurrentBonusValue(), 2);
                selectedValueView.setText(formatBonus(currentValue));
            } else {
                selectedValueView.setText(null);
            }
        }
    }

    /**
     * Marks the shared options as changed by bonus and selects the cashless-auto or card state
     * according to the edit options' cashless flag.
     */
    private void updatePaymentOptionsState() {
        if (paymentOptions != null) {
            PaymentManager.getInstance().getPaymentOptions().markBonusChanged();

            // update selected payment option
            if (paymentOptions.isCashlessPayment()) {
                PaymentManager.getInstance().getPaymentOptions().selectCashlessAutoState();
            } else {
                PaymentManager.getInstance().getPaymentOptions().selectCardState();
            }
        }
    }

    /**
     * Each hint formats the value, places it in a string resource and colours the first place
     * where the formatted value appears in the result.
     */
    private void updateHints() {
        ClientInfo clientInfo = getClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (clientInfo != null && hasBonusFeature()) {
            // slider step hint
            double bonusRoundingStep = clientInfo.getBonusSumRounding();
            String spannableString = String.format(paymentManager.getPaymentKey(), bonusRoundingStep);
            String hintString = String.format(getResources().getString(R.string.bonus_slider_step_hint), spannableString);

            if (bonusRoundingStep > 0 && clientInfo.showsBonusStepHint()) {
                int startSpan = hintString.indexOf(spannableString);
                int endSpan = startSpan + spannableString.length();
                int hintColor = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                stepHintView.setText(HtmlUtils.getColoredText(hintString, startSpan, endSpan, hintColor));
                stepHintView.setVisibility(VISIBLE);
            } else {
                stepHintView.setText(null);
                stepHintView.setVisibility(GONE);
            }

            // max bonus hint
            double maxBonus = clientInfo.getBonusMaxSum();
            if (maxBonus > 0 && clientInfo.showsBonusMaxHint()) {
                spannableString = String.format(paymentManager.getPaymentKey(), maxBonus);
                hintString = String.format(getResources().getString(R.string.activity_balance_bonus_max), spannableString);

                int startSpan = hintString.indexOf(spannableString);
                int endSpan = startSpan + spannableString.length();
                int hintColor = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                maxHintView.setText(HtmlUtils.getColoredText(hintString, startSpan, endSpan, hintColor));
                maxHintView.setVisibility(VISIBLE);

                // move max value hint under the edit text
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(rootView);
                constraintSet.connect(R.id.bonus_max_hint, ConstraintSet.TOP,
                        R.id.bonus_selected_value, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                constraintSet.applyTo(rootView);

            } else {
                maxHintView.setText(null);
                maxHintView.setVisibility(GONE);
            }
        } else {
            maxHintView.setText(null);
            maxHintView.setVisibility(GONE);

            stepHintView.setText(null);
            stepHintView.setVisibility(GONE);
        }
    }

    /**
     * Hides the field and keyboard and stores the maximum in a mode-specific way; updateView calls
     * this as well, so it must stay free of user-only effects.
     */
    private void selectMaxUsage() {
        maxUsageView.setChecked(true);
        customUsageView.setChecked(false);
        customUsageView.onContentReady();
        maxUsageView.onContentReady();
        selectedValueView.setVisibility(GONE);
        selectedValueView.setEnabled(false);
        hideKeyboard();

        if (isUncreatedOrder()) {
            PaymentManager.getInstance().setGpayEnabled(true);
            // The uncreated-order store written here is the one setBonusCurrent uses for that
            // mode, and it is set to 0.
            PaymentManager.getInstance().setBalance(0d);

            if (listener != null) {
                listener.onBonusChanged();
            }
        } else if (isCreatedOrder()) {
            PaymentManager.getInstance().setGpayEnabled(true);
            // Created orders keep the amount in the same setter setBonusCurrent uses, here the
            // computed maximum.
            PaymentManager.getInstance().setTipsLimit(getComputedBonusMaxValue());
            PaymentManager.getInstance().setCardSaved(true);
            PaymentManager.getInstance().setCashDefault(true);
        } else if (isEditOrder()) {
            paymentOptions.setUseBonus(true);
            paymentOptions.setBonusSum(getComputedBonusMaxValue());
            // Commission-included set to true is the marker updateView reads in edit mode to
            // restore max usage.
            paymentOptions.setCommissionIncluded(true);

            if (listener != null) {
                listener.onBonusChanged();
            }
        }
    }

    /**
     * The title is hidden when the view is hosted directly in the payment options or finish order
     * screens.
     */
    private void updateTitle() {
        viewTitle.setText(R.string.select_payment_options_bonus);

        int titleVisibility = GONE;
        if (!(getContext() instanceof PaymentOptionsActivity) && !(getContext() instanceof FinishOrderActivity)) {
            titleVisibility = VISIBLE;
        }

        viewTitle.setVisibility(titleVisibility);
    }

    /**
     * Rebuilds the view from stored payment state: switch, enabled flags, field text, hints and
     * the chosen radio option, or the min-limit info when bonus cannot be used.
     */
    private void updateView() {
        Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.accent);
        iconView.setImageDrawable(icon);
        bonusTitleView.setText(R.string.main_menu_bonus_title);
        countView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));

        if (isBonusAvailable()) {
            PaymentOptions paymentOptions = getWorkPaymentOptions();
            if (paymentOptions == null) {
                return;
            }

            final boolean isSwitchOn = paymentOptions.isUseBonus() || paymentOptions.getBonusToUse() > 0;

            // bonus status
            switchView.setVisibility(VISIBLE);
            // Both listeners are removed so that setting the switch and the field below does not
            // run onBonusSwitchChanged or the parser.
            switchView.setOnCheckedChangeListener(null);
            selectedValueView.removeTextChangedListener(textWatcher);

            switchView.setChecked(isSwitchOn);
            bonusTitleView.setVisibility(VISIBLE);

            selectedValueView.setEnabled(isSwitchOn);
            maxUsageView.setEnabled(isSwitchOn);
            customUsageView.setEnabled(isSwitchOn);

            refreshInputText();

            if (isSwitchOn) {
                updateHints();
            }

            switchView.setOnCheckedChangeListener(getOnCheckedChangeListener());
            selectedValueView.addTextChangedListener(textWatcher);
            updateInputVisibility();
            hideMinLimitViews();

            if (isCreatedOrder()) {
                // A created order shows max usage when the card is saved on the server and any of
                // token, total equal to bonus to use, total equal to usable bonus, or bonus to use
                // equal to usable bonus holds; otherwise custom, which also focuses the field.
                if (PaymentManager.getInstance().isCardSavedOnServer() &&
                        (PaymentManager.getInstance().hasCardToken() ||
                                paymentOptions.getTotalSum() == paymentOptions.getBonusToUse() ||
                                paymentOptions.getTotalSum() == getBonusMaxValue() ||
                                paymentOptions.getBonusToUse() == getBonusMaxValue())) {
                    maxUsageView.setChecked(true);
                    selectMaxUsage();
                } else {
                    customUsageView.setChecked(true);
                    selectCustomUsage();
                }
            } else if (isUncreatedOrder()) {
                // Only paid uncreated orders restore a choice: switch on with a nonzero amount
                // gives custom, switch on with 0 gives max, and switch off leaves both as they
                // are.
                if (OrderManager.getInstance().isOrderPaid() && isBonusAvailable()) {
                    if (!isSwitchOn || paymentOptions.getBonusToUse() != 0) {
                        if (isSwitchOn && paymentOptions.getBonusToUse() != 0) {
                            customUsageView.setChecked(true);
                            maxUsageView.setChecked(false);
                            selectedValueView.setVisibility(VISIBLE);
                        }
                    } else {
                        maxUsageView.setChecked(true);
                        customUsageView.setChecked(false);
                        selectedValueView.setVisibility(GONE);
                    }
                }
            } else if (isEditOrder() && isBonusAvailable()) {
                // Edit mode restores max when the switch is on and commission is included, custom
                // when on with a nonzero amount, and changes nothing when off.
                if (!isSwitchOn || !paymentOptions.isCommissionIncluded()) {
                    if (isSwitchOn && paymentOptions.getBonusToUse() != 0) {
                        customUsageView.setChecked(true);
                        maxUsageView.setChecked(false);
                        selectedValueView.setVisibility(VISIBLE);
                    }
                } else {
                    maxUsageView.setChecked(true);
                    customUsageView.setChecked(false);
                    selectedValueView.setVisibility(GONE);
                }
            }

            if (isSwitchOn) {
                maxUsageView.onContentReady();
                customUsageView.onContentReady();
            }
        } else {
            bonusTitleView.setVisibility(GONE);
            switchView.setVisibility(GONE);

            customUsageView.setVisibility(GONE);
            maxUsageView.setVisibility(GONE);

            selectedValueView.setVisibility(GONE);
            maxHintView.setVisibility(GONE);
            stepHintView.setVisibility(GONE);

            updateMinLimitViews();
        }

        if (hasBonusFeature()) {
            updateBonusCount();
            countView.setVisibility(VISIBLE);
        } else {
            countView.setText(null);
            countView.setVisibility(GONE);
        }
    }

    /**
     * With the feature present but the order not paid, nothing is changed; otherwise the field
     * appears only for custom usage and the options and step hint follow the feature flag.
     */
    private void showInputViews() {
        if (hasBonusFeature()) {
            if (!OrderManager.getInstance().isOrderPaid()) {
                return;
            }

            if (customUsageView.isChecked()) {
                selectedValueView.setVisibility(VISIBLE);
            }
        } else {
            selectedValueView.setVisibility(GONE);
        }

        int visibility = hasBonusFeature() ? VISIBLE : GONE;
        maxUsageView.setVisibility(visibility);
        customUsageView.setVisibility(visibility);
        stepHintView.setVisibility(visibility);
    }

    /**
     * Stores the amount for the current mode; uncreated and edit modes notify the listener, while
     * created mode does not.
     */
    private void setBonusCurrent(double value) {
        if (isUncreatedOrder()) {
            PaymentManager.getInstance().setBalance(value);
            if (listener != null) {
                listener.onBonusChanged();
            }
        } else if (isCreatedOrder()) {
            PaymentManager.getInstance().setTipsLimit(value);
        } else if (isEditOrder()) {
            paymentOptions.setBonusSum(value);
            updatePaymentOptionsState();

            // Max usage always implies bonus use, even after getRoundedBonusValue cleared the
            // flag.
            if (maxUsageView.isChecked()) {
                paymentOptions.setUseBonus(true);
            }

            // The listener runs before the cash and cashless adjustments below, so it sees the
            // sums as they were before them.
            if (listener != null) {
                listener.onBonusChanged();
            }

            // With no bonus and no sums at all, the whole total goes to cashless when that is
            // enabled and to cash otherwise.
            if (!paymentOptions.isUseBonus() && paymentOptions.getBonusToUse() == 0 &&
                    paymentOptions.getCashSum() == 0 &&
                    paymentOptions.getCashlessSum() == 0 &&
                    paymentOptions.getCardSum() == 0) {

                if (paymentOptions.isCashlessEnabled()) {
                    paymentOptions.setCashlessSum(paymentOptions.getTotalSum());
                } else {
                    paymentOptions.setCashSum(paymentOptions.getTotalSum());
                }
            }

            // When bonus covers the whole total, e.g. value 300 of total 300, every other sum is
            // set to 0.
            if (value == paymentOptions.getTotalSum()) {
                paymentOptions.setCashSum(0d);
                paymentOptions.setCashlessSum(0d);
                paymentOptions.setCardSum(0d);
            }
        }
    }

    /**
     * Explains the minimum withdrawal: above it the spare amount is shown, e.g. balance 150 with
     * minimum 100 shows 50; below it the missing amount is shown, e.g. balance 80 shows 20,
     * together with a max hint.
     */
    private void updateMinLimitViews() {
        ClientInfo clientInfo = getClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (clientInfo != null) {
            double minWithdraw = clientInfo.getBonusMinLimit();
            double balance = clientInfo.getBonusBalance();

            // A minimum of 0 or a balance of 0 or less shows the no-bonus text instead.
            if (minWithdraw != 0 && balance > 0) {
                // bonus value output
                minLimitMsgView.setText(R.string.bonus_min_limit_msg);
                minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));

                if (balance > minWithdraw) {
                    double minLimitValue = balance - minWithdraw;
                    String limitValue = String.format(paymentManager.getPaymentKey(), minLimitValue);
                    String hintString = String.format(getResources().getString(R.string.bonus_min_limit_value), limitValue);
                    minLimitValueView.setText(hintString);
                } else {
                    double minLimitLeft = minWithdraw - balance;
                    String leftCount = String.format(paymentManager.getPaymentKey(), minLimitLeft);
                    String hintString = String.format(getResources().getString(R.string.bonus_min_limit_value), leftCount);
                    minLimitValueView.setText(hintString);

                    String spannableString = String.format(paymentManager.getPaymentKey(), minWithdraw);
                    hintString = String.format(getResources().getString(R.string.bonus_left_msg), spannableString);

                    int startSpan = hintString.indexOf(spannableString);
                    int endSpan = startSpan + spannableString.length();
                    int hintColor = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                    maxHintView.setText(HtmlUtils.getColoredText(hintString, startSpan, endSpan, hintColor));
                    maxHintView.setVisibility(VISIBLE);

                    // move max value hint under the min value view
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(rootView);
                    constraintSet.connect(R.id.bonus_max_hint, ConstraintSet.TOP,
                            R.id.bonus_min_limit_value, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                    constraintSet.applyTo(rootView);
                }

                minLimitMsgView.setVisibility(VISIBLE);
                minLimitValueView.setVisibility(VISIBLE);

                // Icon and count are greyed while the minimum applies.
                Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.order_history_text_color);
                iconView.setImageDrawable(icon);
                countView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
            } else {
                minLimitValueView.setText(R.string.no_bonus_str);
                minLimitValueView.setVisibility(VISIBLE);
                minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));

                minLimitMsgView.setVisibility(INVISIBLE);
                minLimitMsgView.setVisibility(INVISIBLE);
                maxHintView.setVisibility(GONE);
            }
        }
    }

    private void updateBonusCount() {
        // Balance rounded to two places, formatted with the payment pattern.
        double bonusCount = NumberUtils.round(getBonusTotalCount(), 2);
        countView.setText(String.format(PaymentManager.getInstance().getPaymentKey(), bonusCount));
    }

    private void updateInputVisibility() {
        if (hasBonusValue()) {
            showInputViews();
        } else {
            hideInputViews();
        }
    }

    /**
     * Uncreated orders look only at the use flag; created and edit orders also count a positive
     * amount already set.
     */
    private boolean hasBonusValue() {
        PaymentOptions paymentOptions = getWorkPaymentOptions();

        if (paymentOptions == null) {
            return false;
        }

        if (isUncreatedOrder()) {
            return paymentOptions.isUseBonus();
        } else if (isCreatedOrder()) {
            return paymentOptions.isUseBonus() || paymentOptions.getBonusToUse() > 0;
        } else if (isEditOrder()) {
            return paymentOptions.isUseBonus() || (paymentOptions.getBonusToUse() > 0);
        } else {
            return false;
        }
    }

    /**
     * Hides the keyboard 500 ms later, posted on the input field.
     */
    public void scheduleKeyboardHide() {
        selectedValueView.postDelayed(this::hideKeyboard, 500);
    }

    /**
     * Back is consumed and passed to the listener only while a listener is set and the view is
     * shown.
     */
    public boolean onBackPressed() {
        if (listener != null && isShown()) {
            listener.onBackRequested();
            return true;
        }
        return false;
    }

    /**
     * In edit mode with the switch off nothing is applied; the watcher is detached so the
     * formatted rounded text is not parsed and clamped again.
     */
    public void applyRoundedValue() {
        if (isEditOrder() && !switchView.isChecked()) {
            return;
        }
        selectedValueView.removeTextChangedListener(textWatcher);
        double rounded = getRoundedBonusValue();
        String selectedString = String.format(PaymentManager.getInstance().getPaymentKey(), rounded);
        selectedValueView.setText(selectedString);
        setBonusCurrent(rounded);
        hideSoftKeyboard(selectedValueView);
        selectedValueView.clearFocus();
        selectedValueView.addTextChangedListener(textWatcher);
    }

    /**
     * Reads the amount from the store for the current mode: getOptionsSum, getMinSum or the edit
     * options' bonus to use; other modes give 0.
     */
    public double getCurrentBonusValue() {
        if (isUncreatedOrder()) {
            return PaymentManager.getInstance().getOptionsSum();
        } else if (isCreatedOrder()) {
            return PaymentManager.getInstance().getMinSum();
        } else if (isEditOrder()) {
            return paymentOptions.getBonusToUse();
        } else {
            return 0;
        }
    }

    public PaymentOptionsForEdit getPaymentOptions() {
        return paymentOptions;
    }

    /**
     * Stores the maximum for max usage or the step-rounded amount for custom, only while bonus use
     * is on.
     */
    public void applyBonusOnFocusLoss() {
        if (isEditOrder() && !switchView.isChecked()) {
            return;
        }

        PaymentOptions paymentOptions = getWorkPaymentOptions();
        if (paymentOptions != null && paymentOptions.isUseBonus()) {
            setBonusCurrent(maxUsageView.isChecked() ? getComputedBonusMaxValue() : getRoundedBonusValue());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        hideSoftKeyboard(selectedValueView);
        // The rounded amount is committed on detach, which can also clear the use flag when no
        // step fits.
        setBonusCurrent(getRoundedBonusValue());

        // Disposed and cleared only when a subscription is held.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onContentReady() {
        // A view that is not visible skips the refresh, so its controls keep older state.
        if (getVisibility() == VISIBLE) {
            updateView();
            updateTitle();
        }
    }

    /**
     * Does not refresh the view by itself; onContentReady must run afterwards.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(BonusChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Required for EDIT_ORDER, since isEditOrder is false while these options are null.
     */
    public void setPaymentOptions(PaymentOptionsForEdit paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    static {
        // Runs at class load, giving values to the three constants declared at the top.
        decimalSeparator = NumberUtils.getDecimalSeparator();
        decimalPattern = Pattern.compile("^(.+?\\..+)\\.");
        zerosPattern = Pattern.compile("^0{2,}$");
    }

    /**
     * onBonusChanged follows most changes to the stored amount; onBackRequested is raised from
     * onBackPressed.
     */
    public interface BonusChangeListener {
        void onBonusChanged();

        void onBackRequested();
    }

    /**
     * Kept by the code shrinker so the constant names stay as written.
     */
    @Keep
    public enum DisplayMode {
        UNCREATED_ORDER,
        CREATED_ORDER,
        EDIT_ORDER
    }
}
