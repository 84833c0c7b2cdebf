/*
 * Formats a number with as many fraction digits as the user typed after the decimal separator,
 * capped at a configured maximum. Every call changes the digit settings of the DecimalFormat it
 * was given, so that format carries its state into later calls and to anyone else holding it.
 */
package app.util;

import java.text.DecimalFormat;

public final class FractionFormatter {

  private final DecimalFormat format;
  private final int maxFractionDigits;

  public FractionFormatter(DecimalFormat decimalFormat, int maxFractionDigits) {
    this.format = decimalFormat;
    this.maxFractionDigits = maxFractionDigits;
  }

  public String formatWithPrecision(String textFieldData, double priceValue) {
    // Restored first because the else branch below lowers the maximum, which would otherwise carry
    // into the next call.
    format.setMaximumFractionDigits(maxFractionDigits);

    String separator = String.valueOf(format.getDecimalFormatSymbols().getDecimalSeparator());
    // With ',' as separator and a maximum of 2: '12,5' gives a fraction of length 1, so the output
    // has one digit; '12,567' is capped at two. With no separator, indexOf is -1 and the whole
    // text counts as the fraction.
    int index = textFieldData.indexOf(separator);
    String fractionBlock = textFieldData.substring(index + 1);

    int length = fractionBlock.length();

    if (length >= format.getMaximumFractionDigits()) {
      format.setMinimumFractionDigits(format.getMaximumFractionDigits());
    } else {
      format.setMaximumFractionDigits(length);
      format.setMinimumFractionDigits(length);
    }

    return format.format(priceValue);
  }
}
