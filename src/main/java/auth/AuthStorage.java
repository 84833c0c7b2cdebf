package auth;

import android.text.TextUtils;
import android.util.Patterns;

import app.zones.VtmInfo;

import config.AppConfig;

import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;

import settings.AppSettings;

/**
 * The taxi company's contacts as its server settings give them, and the user's own sign-in
 * details. Callers pass the current company; a null company has no contacts.
 */
public class AuthStorage {
    private static final AuthStorage instance = new AuthStorage();

    public static AuthStorage getInstance() {
        return instance;
    }

    private static String setting(VtmInfo vtm, String key) {
        return vtm != null ? AppConfig.getInstance().getString(key) : null;
    }

    /**
     * The signed-in user's phone; empty when none is stored.
     */
    public String getPhone() {
        return AppSettings.getInstance().getPhone();
    }

    /**
     * The company's phone for clients, or null.
     */
    public String getPhone(VtmInfo vtm) {
        return setting(vtm, "phone");
    }

    public String getVtmPhone(VtmInfo vtm) {
        return getPhone(vtm);
    }

    public String getEmail(VtmInfo vtm) {
        return setting(vtm, "email");
    }

    public String getMail(VtmInfo vtm) {
        return getEmail(vtm);
    }

    /**
     * The company's messenger links, as its settings give them.
     */
    public ChatsLinks getChatsLinks() {
        AppConfig config = AppConfig.getInstance();
        return new ChatsLinks(config.getString("whatsapp_chat"), config.getString("viber_chat"),
                config.getString("telegram_chat"), config.getString("vk_chat"),
                config.getString("ok_chat"), config.getString("facebook_chat"),
                config.getString("instagram_chat"));
    }

    public String getSupportPhone() {
        return AppConfig.getInstance().getString("support_phone");
    }

    /**
     * Where a user without access writes to register: an e-mail or a phone.
     */
    public String getRegistrationContact(VtmInfo vtm) {
        return setting(vtm, "registration_contact");
    }

    public String getRegistrationPhone(VtmInfo vtm) {
        return setting(vtm, "registration_phone");
    }

    public String getTariffsUrl(VtmInfo vtm) {
        return setting(vtm, "tariffs_url");
    }

    /**
     * The session token the user holds with the company, or null when signed out.
     */
    public String getTokenFor(VtmInfo vtm) {
        return vtm != null ? AppSettings.getInstance().getAuthToken() : null;
    }

    public boolean isEmail(String contact) {
        return isValidEmail(contact);
    }

    public boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
