package tf;

import java.util.Locale;

/**
 * The device's region settings as the geocoders take them.
 */
public class RegionHelper {

    /** The device's locale, e.g. "ru_RU". */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }
}
