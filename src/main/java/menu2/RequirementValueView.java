/*
 * Renders one requirement as a single line of text, usually "name - value", formatted by the value
 * type. setRequirement only stores the requirement; the text is built in onContentReady.
 * onContentReady returns without touching the text when the requirement or its value is null.
 * Numbers use shared integer and decimal formats, dates use TimeProvider patterns, and a true
 * boolean shows the name alone.
 */
package menu2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement.ValueType;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

import time.TimeProvider;

import app.util.FractionFormatter;
import app.util.HtmlUtils;
import app.util.NumberFormatUtils;
import app.util.NumberUtils;

public class RequirementValueView extends BaseOverScrollView {
    /**
     * These formatters are static and shared by every instance. The NUM branch changes
     * decimalFormat's minimum fraction digits, and that setting stays on the shared object for
     * later NUM_LIST formatting.
     */
    private static final DecimalFormat integerFormat = NumberFormatUtils.createIntegerFormat();
    private static final DecimalFormat decimalFormat = NumberFormatUtils.createDecimalFormat();


    private TextView valueView;
    private Requirement requirement;

    public RequirementValueView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View linearLayout = inflater.inflate(
                R.layout.layout_menu_special_transport_attr_view, this, true);

        valueView = (TextView) linearLayout.findViewById(R.id.work_attrs_name);
    }

    @Override
    protected void onContentReady() {
        if (requirement == null) {
            return;
        }

        Requirement.Value reqValue = requirement.getValue();

        if (reqValue == null) {
            return;
        }

        // A value type without a case here falls through the switch and leaves the text as it was.
        switch (reqValue.getValueType()) {
            case STR:
                // TextUtils.isEmpty covers both null and "", so a missing string still prints as a
                // dash after the name.
                String stringValue = TextUtils.isEmpty(reqValue.getStringValue()) ? "—" :
                        reqValue.getStringValue();
                valueView.setText(String.format("%1$s - %2$s", requirement.getName(), stringValue));
                break;
            case NUM:
                boolean decimal = reqValue.isDecimalValue();

                if (decimal) {
                    double value = reqValue.getDecimalValue();
                    String valueStr = String.valueOf(value);

                    if (TextUtils.isEmpty(valueStr)) {
                        return;
                    }

                    // With zero or fewer fraction digits reported for the float, the int cast
                    // truncates the value and integerFormat prints it; for example, 5.0 shows as
                    // "5".
                    if (NumberUtils.getFractionDigits((float) value) <= 0) {
                        valueView.setText(String.format("%1$s - %2$s", requirement.getName(),
                                integerFormat.format((int) value)));
                    } else {
                        int decimalsCount = NumberUtils.getFractionDigits((float) value);
                        decimalFormat.setMinimumFractionDigits(decimalsCount);
                        FractionFormatter fractionFormatter = new FractionFormatter(decimalFormat,
                                decimalsCount);
                        String formatted = fractionFormatter.formatWithPrecision(valueStr, value);
                        char separator = decimalFormat.getDecimalFormatSymbols().
                                getDecimalSeparator();
                        // Counts the characters after the first decimal separator. If there is no
                        // separator, indexOf returns -1 and the count is the whole string's
                        // length.
                        int length = formatted.substring(formatted.indexOf(separator) + 1).length();
                        String formattedValue;

                        if (formatted.endsWith(NumberUtils.getDecimalSeparator())) {
                            // nothing after the separator: add all decimal digits as zeros
                            formattedValue = formatted + HtmlUtils.repeat("0", decimalsCount);
                            valueView.setText(String.format("%1$s - %2$s", requirement.getName(),
                                    formattedValue));

                        } else if (length < decimalsCount) {
                            // show value with not enough minimum decimal digits (for example,
                            // 1.11 instead of 1.11000) add zeros
                            formattedValue = formatted + HtmlUtils.repeat("0",
                                    decimalsCount - length);
                            // For example, decimalsCount 3 and formatted "2.5" give a length of 1,
                            // so two zeros are added and "2.500" is shown.
                            valueView.setText(String.format("%1$s - %2$s", requirement.getName(),
                                    formattedValue));

                        } else {
                            // The formatted text already has at least decimalsCount digits, so it
                            // is formatted again from the same inputs and shown without padding.
                            String formatInitoAmount = fractionFormatter
                                    .formatWithPrecision(valueStr, value);
                            valueView.setText(String.format("%1$s - %2$s", requirement.getName(),
                                    formatInitoAmount));
                        }
                    }
                } else {
                    long value = reqValue.getNumberValue();
                    valueView.setText(String.format("%1$s - %2$s", requirement.getName(),
                            integerFormat.format(value)));
                }
                break;
            case BOOL:
                boolean enabled = reqValue.getBooleanValue();

                // A false value leaves the previous text in place rather than clearing it.
                if (enabled) {
                    valueView.setText(requirement.getName());
                }

                break;
            case DATE_TIME:
            case DATE:
                long value = reqValue.getNumberValue();

                // A zero or negative timestamp counts as unset and leaves the text unchanged.
                // Positive values are epoch milliseconds.
                if (value > 0) {
                    Date date = new Date(value);
                    String dateSt;

                    if (reqValue.getValueType() == ValueType.DATE) {
                        dateSt = TimeProvider.getInstance().format(date, "dd.MM.yyyy");
                    } else {
                        //только для дат с временем проверяем настройку с секундами
                        String pattern = reqValue.isUseSecondsForDateTime() ? "dd.MM.yyyy HH:mm:ss"
                                : "dd.MM.yyyy HH:mm";
                        dateSt = TimeProvider.getInstance().format(date, pattern);
                    }

                    valueView.setText(String.format("%1$s - %2$s", requirement.getName(), dateSt));
                }

                break;
            case NUM_LIST:
                // A whole number such as 3.0 prints through integerFormat as "3". Any other value
                // goes through FractionFormatter with the digit count taken from the float,
                // without the zero padding that NUM applies.
                double numValue = reqValue.getDecimalValue();
                int intValue = (int) numValue;

                if (numValue - intValue == 0) {
                    valueView.setText(String.format("%1$s - %2$s",
                            requirement.getName(), integerFormat.format(intValue)));
                } else {
                    String decimalsValue = String.valueOf(numValue);

                    if (TextUtils.isEmpty(decimalsValue)) {
                        return;
                    }

                    int precision = NumberUtils.getFractionDigits((float) numValue);
                    FractionFormatter fractionFormatter = new FractionFormatter(decimalFormat,
                            precision);
                    String formatted = fractionFormatter.formatWithPrecision(decimalsValue,
                            numValue);
                    valueView.setText(String.format("%1$s - %2$s", requirement.getName(),
                            formatted));
                }
                break;
            case ENUM:
                String strValue = TextUtils.isEmpty(reqValue.getStringValue()) ? "—" :
                        reqValue.getStringValue();
                valueView.setText(String.format("%1$s - %2$s", requirement.getName(), strValue));
        }
    }

    /**
     * Only stores the requirement; the text changes on the next onContentReady.
     */
    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }
}
