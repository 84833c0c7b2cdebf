/*
 * Returns the raw AppConfig string stored under the exclude_languages key, unparsed.
 */
package locale;

import config.AppConfig;

public class ExcludedLanguages {

    private static final String EXCLUDE_LANGUAGES_CONFIG_KEY = "exclude_languages";

    public static String getExcludedLanguages() {
        return AppConfig.getInstance().getString(EXCLUDE_LANGUAGES_CONFIG_KEY);
    }
}
