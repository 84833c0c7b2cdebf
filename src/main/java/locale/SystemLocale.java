/*
 * Reads the device language code from system Resources, unaffected by app Context overrides.
 */
package locale;

import android.content.res.Resources;

public class SystemLocale {

    public static String getSystemLanguageCode() {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }
}
