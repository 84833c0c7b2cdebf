/*
 * Manages the app's interface language: the fixed list of supported codes, the choice stored under
 * SelectedLanguageCode, and the Context that applies it. A stored "system" or empty value means
 * following the device language read through SystemLocale, which getSavedLanguageCode resolves to
 * a supported code or the defaultLocale string resource. getLanguages and getSelectedLanguage wrap
 * codes in AddressItem objects typed DEFAULT, USUAL or SYSTEM, and isSameLanguage compares them.
 * setLanguage stores the choice, re-applies the locale and returns the b_2 from
 * LocaleOptionsSender with the logging methods chained on.
 */
package locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import language.AddressItem;
import language.LanguageComparator;

import logging.ErrorReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import prefs.Preferences;

import p8.b_2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class LocaleManager {

    /**
     * Unmodifiable and not in alphabetical order; getLanguages sorts the items it builds, and
     * isSupported and getSavedLanguageCode test membership by exact, case-sensitive match.
     */
    public static final List<String> SUPPORTED_LANGUAGES = Collections.unmodifiableList(Arrays.asList(
            "ar",     // Arabic
            "az",     // Azerbaijani
            "de",     // German
            "en",     // English
            "fr",     // French
            "hy",     // Armenian
            "kk",     // Kazakh
            "ky",     // Kyrgyz
            "lt",     // Lithuanian
            "ru",     // Russian
            "sr",     // Serbian
            "tg",     // Tajik
            "tr",     // Turkish
            "tt",     // Tatar
            "uk",     // Ukrainian
            "uz",     // Uzbek
            "ka",     // Georgian
            "et",     // Estonian
            "lv",     // Latvian
            "cs",     // Czechian
            "pl",     // Polish
            "nb",     // Norvegian
            "es",     // Spanish
            "bs",      // Bosnian
            "ab",       // Abkhazian
            "ro"       // Romanian
    ));

    private String getDefaultLocale() {
        return TaxophoneApplication.instance().getApplicationContext().getString(R.string.defaultLocale);
    }

    /**
     * Returns null for a null or empty code; otherwise the item is DEFAULT when the code equals
     * the defaultLocale resource, else USUAL.
     */
    private AddressItem toLanguage(String languageCode) {
        if (TextUtils.isEmpty(languageCode))
            return null;
        AddressItem.AddressType type = getLanguageType(languageCode);
        return new AddressItem(languageCode, type);
    }

    private AddressItem.AddressType getLanguageType(String languageCode) {
        String defaultLocale = getDefaultLocale();

        if (languageCode.equals(defaultLocale))
            return AddressItem.AddressType.DEFAULT;
        else
            return AddressItem.AddressType.USUAL;
    }

    /**
     * The device code gets its own SYSTEM item, so a device set to a listed language such as "ru"
     * appears twice in getLanguages, once as SYSTEM and once as USUAL or DEFAULT.
     */
    private AddressItem getSystemLanguage() {
        String languageCode = getSystemLanguageCode();
        return new AddressItem(languageCode, AddressItem.AddressType.SYSTEM);
    }

    private String getSystemLanguageCode() {
        return SystemLocale.getSystemLanguageCode();
    }

    /**
     * Static so it can be passed as LocaleManager::logError in setLanguage.
     */
    private static void logError(Throwable error) throws Exception {
        ErrorReporter.getInstance().reportError(error);
    }

    private void logSendSuccess() throws Exception {
        ErrorReporter.getInstance().log(getClass(), "Send locale options success");
    }

    private Context localize(Context context, String languageCode) {
        return applyLocale(context, languageCode);
    }

    /**
     * Locale.setDefault changes the process-wide default locale as a side effect; the resources'
     * configuration is copied, not changed, so the locale applies only in the new Context from
     * createConfigurationContext.
     */
    private static Context applyLocale(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());

        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    public List<AddressItem> getLanguages() {
        List<AddressItem> languages = new ArrayList<>();

        for (String languageCode : SUPPORTED_LANGUAGES) {
            AddressItem language = toLanguage(languageCode);
            languages.add(language);
        }

        // Added after the supported codes; LanguageComparator decides where it ends up.
        languages.add(getSystemLanguage());
        Collections.sort(languages, new LanguageComparator());

        return languages;
    }

    /**
     * Reads the default SharedPreferences of the given context. Example: "system" with device
     * language "ja" gives the defaultLocale resource, since "ja" is not listed; a stored "fr" is
     * returned as is, without a support check.
     */
    public String getSavedLanguageCode(Context context) {
        String languageCode = PreferenceManager.getDefaultSharedPreferences(context).getString("SelectedLanguageCode", "");

        if (languageCode != null && ("system".equals(languageCode) || languageCode.equals(""))) {
            languageCode = getSystemLanguageCode();

            if (! SUPPORTED_LANGUAGES.contains(languageCode)) {
                languageCode = context.getString(R.string.defaultLocale);
            }
        }

        return languageCode;
    }

    /**
     * Reads through Preferences rather than the context's default SharedPreferences, and returns
     * the SYSTEM item for an empty or "system" value instead of resolving it to a code.
     */
    public AddressItem getSelectedLanguage() {
        String languageCode = Preferences.getString("SelectedLanguageCode");

        if (TextUtils.isEmpty(languageCode) || "system".equals(languageCode)) {
            return getSystemLanguage();
        } else {
            return toLanguage(languageCode);
        }
    }

    public boolean isSupported(String languageCode) {
        if (! TextUtils.isEmpty(languageCode))
            return SUPPORTED_LANGUAGES.contains(languageCode);
        return false;
    }

    /**
     * Two non-system items match on code alone, so DEFAULT "en" equals USUAL "en"; two SYSTEM
     * items always match; a SYSTEM item never matches a non-system one, even with the same code.
     */
    public boolean isSameLanguage(AddressItem changeableLanguage) {
        AddressItem selectedLanguage = getSelectedLanguage();
        if (selectedLanguage != null
                && ! selectedLanguage.getType().equals(AddressItem.AddressType.SYSTEM)
                && ! changeableLanguage.getType().equals(AddressItem.AddressType.SYSTEM)) {

            return selectedLanguage.getLanguageCode().equals(changeableLanguage.getLanguageCode());

        } else if (selectedLanguage != null
                && selectedLanguage.getType().equals(AddressItem.AddressType.SYSTEM) && changeableLanguage.getType().equals(AddressItem.AddressType.SYSTEM)) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Callers must use the returned Context; the one passed in keeps its old configuration.
     */
    public Context localizeContext(Context context) {
        String languageCode = getSavedLanguageCode(context);
        return localize(context, languageCode);
    }

    public b_2 setLanguage(AddressItem languageItem) {
        String languageCode = languageItem.getLanguageCode();
        // A SYSTEM item is stored as "system" so the choice keeps following the device; any other
        // item is stored as its code.
        Preferences.putString("SelectedLanguageCode", languageItem.getType().equals(AddressItem.AddressType.SYSTEM) ? "system" : languageCode);

        LocaleManager that = this;

        // The Context returned here is not kept; what remains is the Locale.setDefault done in
        // applyLocale.
        localizeContext(TaxophoneApplication.instance());
        // The item itself is sent, so a SYSTEM item sends the code it carries, not "system".
        return LocaleOptionsSender.sendLanguage(languageItem)
                .n(LocaleManager::logError)
                .m(that::logSendSuccess)
                ;
    }
}
