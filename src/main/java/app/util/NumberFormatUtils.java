package app.util;

import android.location.Location;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import logging.ErrorReporter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import features.FeatureFlags;

/**
 * Вспомогательные методы для форматирования чисел.
 */
public class NumberFormatUtils {

  public static double distanceMeters(double sLat, double sLon, double eLat, double eLon) {
    try {
      float[] results = new float[3];
      Location.distanceBetween(sLat, sLon, eLat, eLon, results);
      return results[0];
    } catch (Exception e) {
      ErrorReporter.getInstance().logException(e);
      return 0d;
    }
  }

  public static String formatDecimal(double val) {
    DecimalFormat f = new DecimalFormat("0.#");
    return f.format(val);
  }

  public static String formatDistance(double distance) {
    String format = FeatureFlags.getDistanceFormat();
    if (format != null) {
      return String.format(format, distance);
    } else {
      DecimalFormat f = new DecimalFormat("0.#");
      return f.format(distance);
    }
  }

  public static String formatDoubleString(String val) {
    double d = 0;
    try {
      d = Double.valueOf(val);
    } catch (NumberFormatException | NullPointerException e) {
      return "0.0";
    }

    return formatDistance(d);
  }

  public static String metersToKilometersString(double meters) {
    String result = null;

    try {
      double kilometers = (meters / 1000);

      result = String.valueOf(kilometers);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  public static String capitalize(String s) {
    return s.substring(0, 1).toUpperCase() + s.substring(1);
  }

  public static DecimalFormat createDecimalFormat() {
    DecimalFormatSymbols decimalFormatSymbols = applySeparators(new DecimalFormatSymbols(),
        NumberUtils.getDecimalSeparator(), NumberUtils.getGroupingSeparator());

    DecimalFormat decimalFormat = new DecimalFormat("#,###.##", decimalFormatSymbols);
    decimalFormat.setDecimalSeparatorAlwaysShown(true);
    decimalFormat.setGroupingUsed(true);
    decimalFormat.setGroupingSize(3);

    return decimalFormat;
  }

  public static DecimalFormatSymbols applySeparators(DecimalFormatSymbols symbols,
      String decimalSeparator, String groupingSeparator) {

    symbols.setDecimalSeparator(decimalSeparator.charAt(0));

    if (!TextUtils.isEmpty(groupingSeparator)) {
      symbols.setGroupingSeparator(groupingSeparator.charAt(0));
    } else {
      symbols.setGroupingSeparator('\u0000');
    }

    return symbols;
  }

  public static String formatDistanceWithUnit(String distance) {
    return FeatureFlags.isMilesUsed()
        ? TaxophoneApplication.instance().getString(R.string.distance_ml, distance)
        : TaxophoneApplication.instance().getString(R.string.distance_km, distance);
  }

  public static DecimalFormat createIntegerFormat() {
    DecimalFormatSymbols decimalFormatSymbols = applySeparators(new DecimalFormatSymbols(),
        NumberUtils.getDecimalSeparator(), NumberUtils.getGroupingSeparator());

    DecimalFormat decimalFormat = new DecimalFormat("#,###", decimalFormatSymbols);
    decimalFormat.setGroupingUsed(true);
    decimalFormat.setGroupingSize(3);

    return decimalFormat;
  }
}
