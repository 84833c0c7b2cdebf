/*
 * Reformats an EditText's number as the user types. Grouping separators are stripped, fraction
 * digits are limited, the value is clamped between minValue and maxValue, and the result is
 * written back grouped, with the cursor shifted by how much the text length changed. onTextChanged
 * records whether the new text holds the decimal separator, and afterTextChanged, which follows it
 * for the same edit, uses that flag to choose between the fraction and the integer format. Input
 * that cannot be parsed clears the field, except a lone minus sign, which is kept.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import app.util.FractionFormatter;
import app.util.NumberFormatUtils;
import app.util.NumberUtils;

public final class DecimalTextWatcher implements TextWatcher
{
	private final DecimalFormat decimalFormat;
	private final DecimalFormat integerFormat;
	private final int maxFractionDigits;
	private final double maxValue;
	private final double minValue;
	private boolean editingDecimal;
	private final EditText editText;

	public DecimalTextWatcher(EditText editText, String thousandsSeparator, String decimalSeparator, int maxFractionDigits, double maxValue, double minValue) {
		this.editText = editText;
		this.editingDecimal = false;
		this.maxFractionDigits = maxFractionDigits;

		DecimalFormatSymbols symbols = NumberFormatUtils.applySeparators(new DecimalFormatSymbols(), decimalSeparator, thousandsSeparator);

		this.decimalFormat = new DecimalFormat("#,###.##", symbols);
		// setMaximumFractionDigits below overrides the two digits in the pattern, and because the
		// separator is always shown, a whole number formats with a trailing separator.
		this.decimalFormat.setDecimalSeparatorAlwaysShown(true);
		this.decimalFormat.setGroupingUsed(true);
		this.decimalFormat.setGroupingSize(3);
		this.decimalFormat.setMaximumFractionDigits(this.maxFractionDigits);

		this.integerFormat = new DecimalFormat("#,###", symbols);
		this.integerFormat.setGroupingUsed(true);
		this.integerFormat.setGroupingSize(3);

		this.maxValue = maxValue;
		this.minValue = minValue;
	}

	private String formatText(String text, int fractionDigits) {
		return NumberUtils.limitFractionDigits(this.decimalFormat, text, fractionDigits);
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// The watcher removes itself so its own setText calls do not re-enter it. It is added back
		// at the end, after the catch block, so it is restored on both paths.
		this.editText.removeTextChangedListener(this);
		String modifiedInputString = null;

		try {
			// This holds the text length before reformatting, not a cursor index; it is used below
			// to shift the cursor by the change in length.
			int prevCursorPosition = this.editText.getText().length();

			char thousandsSeparator = this.decimalFormat.getDecimalFormatSymbols().getGroupingSeparator();
			modifiedInputString = editable.toString().replace(String.valueOf(thousandsSeparator), "");

			modifiedInputString = this.formatText(modifiedInputString, this.maxFractionDigits);

			Number number = this.decimalFormat.parse(modifiedInputString);
			// Clamp the parsed value to the allowed range
			if (number != null && number.doubleValue() > this.maxValue) {
				number = this.maxValue;
				modifiedInputString = String.valueOf(this.maxValue);
			} else if (number != null && number.doubleValue() < this.minValue) {
				number = this.minValue;
				modifiedInputString = String.valueOf(this.minValue);
			}

			char decimalSeparator = this.decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();
			String decimalSeparatorString = String.valueOf(decimalSeparator);
			if (!TextUtils.isEmpty(modifiedInputString) && !modifiedInputString.contains(decimalSeparatorString) && !decimalSeparatorString.equalsIgnoreCase(".")) {
				modifiedInputString = modifiedInputString.replaceAll("[.]", decimalSeparatorString);
			}

			int cursorPosition = this.editText.getSelectionStart();

			FractionFormatter fractionFormatter = new FractionFormatter(this.decimalFormat, this.maxFractionDigits);
			if (this.editingDecimal) {
				if (number != null) {
					this.editText.setText(fractionFormatter.formatWithPrecision(modifiedInputString, number.doubleValue()));
				}
			} else if (modifiedInputString.contains(decimalSeparatorString)) {
				if (number != null) {
					// This branch is reached when clamping added a separator the user did not
					// type. For example, input 5000 with maxValue 1000 becomes "1000.0", whose
					// fraction is zero, so integerFormat shows 1000 grouped and with no separator.
					if (number.doubleValue() - (double)number.intValue() == 0.0D) {
						this.editText.setText(this.integerFormat.format(number));
					} else {
						this.editText.setText(fractionFormatter.formatWithPrecision(modifiedInputString, number.doubleValue()));
					}
				}
			} else {
				this.editText.setText(this.integerFormat.format(number));
			}

			// Example: typing a fourth digit turns 123 into 1234 (length 4, cursor 4). The grouped
			// result with one separator has length 5, so the cursor goes to 4 + 5 - 4 = 5, the
			// end.
			int selection = cursorPosition + this.editText.getText().length() - prevCursorPosition;
			if (selection >= 0 && selection <= this.editText.getText().length()) {
				this.editText.setSelection(selection);
			} else {
				this.editText.setSelection(this.editText.getText().length() - 1);
			}
		} catch (Exception e) {
			// Parsing a lone "-" throws, so this branch keeps a negative number the user has just
			// started, with the cursor after the sign, instead of clearing it.
			if (modifiedInputString != null && modifiedInputString.equals("-")) {
				this.editText.setText("-");
				this.editText.setSelection(1);
			} else {
				this.editText.setText("");
			}
		}

		this.editText.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence sequence, int start, int before, int count) {
		char decimalSeparator = this.decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();
		this.editingDecimal = sequence.toString().contains(String.valueOf(decimalSeparator));
	}
}
