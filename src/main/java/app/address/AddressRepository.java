/*
 * Reads, filters and saves the app's language choice through one shared LocaleManager, handling
 * each language as an address item. The saved code drives getPreferredLocale.
 * loadConfiguredAddresses turns a comma-separated exclusion string into items, which
 * loadAvailableAddresses removes and isCurrentAddressConfigured checks against. loadAddresses and
 * selectAddress build background chains on Schedulers.io(). Each passes what the chain returns to
 * the disposables field, which dispose also calls into.
 */
package app.address;

import android.content.Context;
import android.text.TextUtils;

import language.AddressItem;

import locale.ExcludedLanguages;
import locale.LocaleManager;
import locale.LocaleOptionsSender;
import locale.SystemLocale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import p8.b_2;
import p8.t_2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import s8.a_2;

import logging.ErrorReporter;
import io.reactivex.schedulers.Schedulers;

public class AddressRepository {

    /**
     * Static, so the instance and the static storeAddress use the same LocaleManager.
     */
    private static final LocaleManager dataSource = new LocaleManager();

    private final a_2 disposables = new a_2();

    private static AddressRepository instance;

    /**
     * Builds the single instance lazily; the null check is repeated inside the lock so that two
     * threads which both saw null create only one.
     */
    public static AddressRepository getInstance(){
        if (instance == null){
            synchronized(AddressRepository.class) {
                if (instance == null) instance = new AddressRepository();
            }
        }
        return instance;
    }

    public void dispose(){
        disposables.f();
    }

    public String getSelectedAddressName(Context context) {
        return dataSource.getSavedLanguageCode(context);
    }

    public t_2<List<AddressItem>> loadAvailableAddresses() {
        // removeAll works on the list returned by getLanguages and drops every item that
        // AddressItem.equals matches to an excluded one.
        List<AddressItem> supportedAddresses = dataSource.getLanguages();

        List<AddressItem> ignoredAddresses = loadConfiguredAddresses();
        supportedAddresses.removeAll(ignoredAddresses);

        return t_2.o(() -> supportedAddresses);
    }

    /**
     * Example: the exclusion string "EN,,de" splits into "EN", "" and "de". The empty token is
     * skipped and the rest become USUAL items "en" and "de". A null or empty string yields an
     * empty list.
     */
    List<AddressItem> loadConfiguredAddresses() {
        List<AddressItem> result = new ArrayList<>();
        String excludedLanguages = ExcludedLanguages.getExcludedLanguages();
        if (!TextUtils.isEmpty(excludedLanguages)) {
            for (String code : excludedLanguages.split("\\,")) {
                if (TextUtils.isEmpty(code)) {
                    continue;
                }
                result.add(new AddressItem(code.toLowerCase(), AddressItem.AddressType.USUAL));
            }
        }
        return result;
    }

    public Locale getAppLocale() {
        return TaxophoneApplication.instance().getResources().getConfiguration().locale;
    }

    /**
     * Uses the saved language code when one exists; otherwise it falls back to the locale in the
     * app's resource configuration.
     */
    public Locale getPreferredLocale() {
        String selectedAddresses = getSelectedAddressName(TaxophoneApplication.instance());
        if (!TextUtils.isEmpty(selectedAddresses)) {
            return new Locale(selectedAddresses);
        }
        return getAppLocale();
    }

    public boolean containsAddressName(String addressName) {
        return dataSource.isSupported(addressName);
    }

    public boolean isAddressValid (AddressItem address) {
        return dataSource.isSameLanguage(address);
    }

    public boolean isCountryAllowed() {
        String locale = SystemLocale.getSystemLanguageCode();
        return !LocaleManager.SUPPORTED_LANGUAGES.contains(locale);
    }

    public b_2 saveAddressAsync(AddressItem addressItem) {
        return b_2.q(() -> {
            storeAddress(addressItem);
        });
    }

    /**
     * Builds a USUAL item from the saved code and compares it with the excluded items through
     * AddressItem.equals; the excluded codes are lowercased.
     */
    public boolean isCurrentAddressConfigured(Context context) {
        AddressItem currentAddress = new AddressItem(getSelectedAddressName(context),
            AddressItem.AddressType.USUAL);
        List<AddressItem> ignoredAddresses = loadConfiguredAddresses();
        return ignoredAddresses.contains(currentAddress);
    }

    private static void storeAddress(AddressItem addressItem) throws Exception {
        dataSource.setLanguage(addressItem);
    }

    public b_2 fetchAddressInfo(AddressItem addressItem) {
        return LocaleOptionsSender.sendLanguage(addressItem);
    }

    /**
     * Loads the filtered list with Schedulers.io() and passes it to selectDefaultAddress.
     */
    public void loadAddresses(){
        s8.b_2 disp = loadAvailableAddresses()
            .D(Schedulers.io())
            .u(Schedulers.io())
            .A(this::selectDefaultAddress);

        disposables.a(disp);
    }

    /**
     * Selects only the first DEFAULT item; if the list has none, nothing is selected.
     */
    private void selectDefaultAddress(List<AddressItem> addrs) throws Exception {
        for (AddressItem it : addrs) {
            if (it.getType() == AddressItem.AddressType.DEFAULT) {
                selectAddress(it);
                break;
            }
        }
    }

    /**
     * The menu's rating text in the app's language: the rating to one decimal, then its raw value.
     */
    public String getRatingFormat() {
        return TaxophoneApplication.instance().getString(R.string.menu_rating_format);
    }

    public Context getStoredDetails(Context context){
         return dataSource.localizeContext(context);
    }

    /**
     * A failed save goes to ErrorReporter; a successful one triggers nothing further.
     */
    public void selectAddress(AddressItem addr){
        s8.b_2 disp = dataSource.setLanguage(addr)
            .D(Schedulers.io())
            .u(Schedulers.io())
            .B(
                AddressRepository::noop,
                ErrorReporter.getInstance()::reportError
            );

        disposables.a(disp);
    }

    private static void noop() throws Exception {
    }
}
