/*
 * An amount-entry panel for requesting an invoice, made of a decimal text field with a clear
 * button, a title, a hint and a Done button. Each edit passes through a DecimalTextWatcher, built
 * with the locale grouping and decimal separators and the currency's fraction count, and then
 * through a second watcher. The second watcher reports getValue to the AmountListener in
 * MAIN_SCREEN mode; in any other mode it enables Done only for a positive value. setDisplayMode
 * must be called before onContentReady and setupDoneListener, because both read the mode. When the
 * field is empty, onContentReady fills it with the absolute value of a negative client balance.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import clientinfo.ClientInfoProvider;

import app.payment.PaymentManager;

import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.FractionFormatter;
import app.util.NumberFormatUtils;
import app.util.NumberUtils;

import logging.ErrorReporter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.DecimalTextWatcher;

public class PayOptionsView extends BaseOverScrollView {

    public interface AmountListener {

        void onAmountChanged(double value);

        void showAdditionalInfo();

    }

    private TextInputEditText amountInput;
    private Button doneButton;
    private ImageButton clearButton;
    private TextView titleView;
    private TextView hintView;
    private AmountListener listener;

    /**
     * Starts as UNKNOWN, so until setDisplayMode is called, edits toggle the Done button instead
     * of notifying the listener.
     */
    private DisplayMode displayMode = DisplayMode.UNKNOWN;

    private static final DecimalFormat decimalFormat = NumberFormatUtils.createDecimalFormat();

    /**
     * The leading .* is greedy, so the group captures only the last digit before an "f".
     */
    private static final Pattern fractionPattern = Pattern.compile(".*(\\d+)f.*");

    public PayOptionsView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_menu_amnt_view, this, true);

        titleView = findViewById(R.id.view_title);
        amountInput = findViewById(R.id.request_view_amnt);
        String hintText = "<small><small>" + getContext().getString(R.string.request_invoice_hint_text) + "</small></small>";
        amountInput.setHint(Html.fromHtml(hintText));
        hintView = findViewById(R.id.request_view_hint);
        doneButton = findViewById(R.id.request_view_done);
        clearButton = findViewById(R.id.request_view_amnt_clear);

        setupTextListeners();
        setupClearListener();
    }

    private void onDoneClicked(View view) {
        if (listener != null) {
            listener.showAdditionalInfo();
        }
    }

    /**
     * Returns true for every action id, so the IME's default handling never runs. Only Done also
     * drops focus and hides the keyboard.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            amountInput.clearFocus();
            hideSoftKeyboard(v);
        }
        return true;
    }

    private void onClearClicked(View view) {
        amountInput.setText(null);
    }

    private void setupTextListeners() {
        String separator = NumberUtils.getGroupingSeparator();
        String dot = NumberUtils.getDecimalSeparator();

        // The 9.223372036854776E18 argument equals (double) Long.MAX_VALUE.
        amountInput.addTextChangedListener(
                new DecimalTextWatcher(amountInput, separator, dot, getFractionsCount(), 9.223372036854776E18, 0));
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (displayMode == DisplayMode.MAIN_SCREEN) {
                    if (listener != null) listener.onAmountChanged(getValue());
                } else {
                    doneButton.setEnabled(getValue() > 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // At more than 16 characters the text size switches to
                // extra_medium_large_text_size. The size is set in pixels because getDimension
                // already returns pixels.
                int size = s.toString().length() > 16
                        ? (int) getResources().getDimension(R.dimen.extra_medium_large_text_size)
                        : (int) getResources().getDimension(R.dimen.attr_number_text_size_acc);
                amountInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        });
        amountInput.setOnEditorActionListener(this::onEditorAction);
    }

    private void setupClearListener() {
        clearButton.setOnClickListener(this::onClearClicked);
    }

    /**
     * Only a negative balance is returned, so a debt of -150.5 gives -150.5, and a zero or
     * positive balance or a missing ClientInfo gives 0.
     */
    private double getDefaultRequestAmount() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) return 0d;
        return clientInfo.getBalance() < 0 ? clientInfo.getBalance() : 0d;
    }

    /**
     * Defaults to 2. For example, a currency string containing "3f" gives 3, while "0f" keeps 2
     * because only positive counts are accepted. A parse failure is reported and also keeps 2.
     */
    private int getFractionsCount() {
        String paymentCurrency = PaymentManager.getInstance().getPaymentCurrency();
        Matcher matcher = fractionPattern.matcher(paymentCurrency);
        int fractionsCount = 2;
        if (matcher.find() && matcher.groupCount() > 0) {
            String group = matcher.group(1);
            if (group != null) {
                try {
                    int parsedInt = Integer.parseInt(group);
                    fractionsCount = parsedInt > 0 ? parsedInt : fractionsCount;
                } catch (NumberFormatException error) {
                    ErrorReporter.getInstance().report(error);
                }
            }
        }
        return fractionsCount;
    }

    public void setupDoneListener() {
        if (displayMode == DisplayMode.PAYMENT_SCREEN) doneButton.setOnClickListener(this::onDoneClicked);
    }

    public void clearAmount() {
        amountInput.setText(null);
    }

    public void dismissInput() {
        hideSoftKeyboard(amountInput);
        amountInput.clearFocus();
    }

    public boolean isAmountPositive() {
        return getValue() > 0;
    }

    public boolean isInputValid() {
        return true;
    }

    /**
     * Parses with the current locale's separators. Empty text, negative numbers and parse failures
     * all give 0, so the result is never below 0.
     */
    public double getValue() {
        if (amountInput.getText() != null) {
            String string = amountInput.getText().toString();
            String separator = NumberUtils.getGroupingSeparator();
            String dot = NumberUtils.getDecimalSeparator();
            if (!string.isEmpty()) {
                // Only the first character of each separator string is passed to the parser.
                char dotChar = dot.charAt(0);
                char separatorChar = separator.charAt(0);

                try {
                    Number number = NumberUtils.parseNumber(string, dotChar, separatorChar);
                    if (number != null) {
                        double result = number.doubleValue();
                        return result > 0 ? result : 0;
                    }
                } catch (ParseException error) {
                    ErrorReporter.getInstance().report(error);
                }
            }
        }
        return 0d;
    }

    @Override
    protected void onContentReady() {
        titleView.setText(R.string.request_invoice_title_text);
        hintView.setText(R.string.request_invoice_desc_text);
        doneButton.setText(R.string.request_invoice_btn_text);

        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            doneButton.setVisibility(VISIBLE);
        } else {
            doneButton.setVisibility(GONE);
        }

        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            doneButton.setEnabled(getValue() > 0);
        }

        // Prefills only when the field is empty, so a value the user has typed survives a later
        // onContentReady. A balance of -150.5 becomes 150.5, which is then formatted to the
        // currency's fraction count.
        if (amountInput.getText() != null && amountInput.getText().toString().isEmpty()) {
            double defaultRequestAmount = getDefaultRequestAmount();
            if (defaultRequestAmount < 0) {

                FractionFormatter fractionFormatter = new FractionFormatter(decimalFormat, getFractionsCount());
                double amount = Math.abs(defaultRequestAmount);
                String amountString = String.valueOf(amount);

                fractionFormatter.formatWithPrecision(amountString, amount);
                amountInput.setText(fractionFormatter.formatWithPrecision(amountString, amount));
            }
        }
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public enum DisplayMode {
        MAIN_SCREEN,
        PAYMENT_SCREEN,
        UNKNOWN;
    }

    public void setListener(AmountListener listener) {
        this.listener = listener;
    }
}
