package settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import api.ApiClient;

import app.orders.PushPrefs;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import config.AppConfig;

import java.io.IOException;

import p8.t_2;

import referral.ReferralInfo;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthException;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The signed-in user's settings. What belongs to the user (session token, phone, name, referral
 * code, deep link, launch count) is kept in shared preferences and survives restarts; what the
 * company allows is read from the server settings on each call.
 */
public class AppSettings {
    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_REFERRAL_CODE = "referral_code";
    private static final String KEY_REFERRAL_INFO = "referral_info";
    private static final String KEY_DEEP_LINK = "deep_link";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_NEWS_SHOWN = "news_shown";
    private static final String KEY_PENDING_CLIENT_CHANGE = "pending_client_change";

    private static final int CODE_TOO_FREQUENT = 103;
    private static final int CODE_ACTIVE_ORDER = 110;

    private static final AppSettings instance = new AppSettings();

    /** When the server takes the next sign-in code request, as its last answer said. */
    private volatile long nextCodeRequestAt;

    public static AppSettings getInstance() {
        return instance;
    }

    public static boolean isAnrEnabled() {
        return AppConfig.getInstance().getBoolean("anr_enabled");
    }

    private SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private boolean serverFlag(String key) {
        return AppConfig.getInstance().getBoolean(key);
    }

    /**
     * The session token the server gave at sign-in, sent as the Token header; null when signed out.
     */
    public String getAuthToken() {
        return prefs().getString(KEY_TOKEN, null);
    }

    public String getApiToken() {
        return getAuthToken();
    }

    public String getToken() {
        return getAuthToken();
    }

    public boolean isAuthorized() {
        return !TextUtils.isEmpty(getAuthToken());
    }

    public boolean isLoggedIn() {
        return isAuthorized();
    }

    /**
     * The signed-in user's phone with its country code, e.g. "+79001234567"; empty, never null,
     * when none is stored.
     */
    public String getPhone() {
        return prefs().getString(KEY_PHONE, "");
    }

    public String getUserPhone() {
        return getPhone();
    }

    public String getClientPhone() {
        return getPhone();
    }

    public String getDefaultPhone() {
        return getPhone();
    }

    public String getUserName() {
        return prefs().getString(KEY_USER_NAME, "");
    }

    public String getUserId() {
        return prefs().getString(KEY_USER_ID, "");
    }

    /**
     * The company's phone country code, e.g. "+7"; empty when the server sets none.
     */
    public String getPhoneCode() {
        String code = AppConfig.getInstance().getString("phone_code");
        return code != null ? code : "";
    }

    public String getPhonePrefix() {
        return getPhoneCode();
    }

    /**
     * The input mask for phones, e.g. "+7 (###) ###-##-##", or null when the company sets none.
     */
    public String getPhoneMask() {
        return AppConfig.getInstance().getString("phone_mask");
    }

    public boolean isPhoneMaskRequired() {
        return !TextUtils.isEmpty(getPhoneMask());
    }

    /**
     * Keeps a leading '+' and the digits, e.g. "+7 (900) 123-45-67" gives "+79001234567".
     * Null for null.
     */
    public String normalizePhone(String phone) {
        if (phone == null) {
            return null;
        }
        String trimmed = phone.trim();
        String digits = trimmed.replaceAll("\\D", "");
        return trimmed.startsWith("+") ? "+" + digits : digits;
    }

    public String getNormalizedPhone(String phone) {
        return normalizePhone(phone);
    }

    /**
     * The phone as the server takes it: '+' and the digits, e.g. "7 900 1234567" gives
     * "+79001234567". An input without digits gives "".
     */
    public String formatPhone(String phone) {
        String normalized = normalizePhone(phone);
        if (normalized == null || normalized.replace("+", "").isEmpty()) {
            return "";
        }
        return normalized.startsWith("+") ? normalized : "+" + normalized;
    }

    /**
     * A phone is valid with 10 to 15 digits (the international limit), whatever separators it has.
     */
    public boolean isValidPhone(String phone) {
        if (phone == null) {
            return false;
        }
        String trimmed = phone.trim();
        if (!trimmed.matches("\\+?[\\d\\s()-]+")) {
            return false;
        }
        int digits = trimmed.replaceAll("\\D", "").length();
        return digits >= 10 && digits <= 15;
    }

    public boolean isPhoneValid(String phone) {
        return isValidPhone(phone);
    }

    public boolean isPhoneNumberValid(String phone) {
        return isValidPhone(phone);
    }

    public boolean isPhoneAcceptable(String phone) {
        return isValidPhone(phone);
    }

    /**
     * Sign-in, first step: the server sends a code to the phone by SMS. Gives the code's length;
     * fails with AuthException.TooFrequent when a code was sent to the phone less than a minute
     * ago, or with the server's other refusals.
     */
    public t_2<Integer> requestCode(String phone) {
        return t_2.o(() -> {
            JsonObject request = new JsonObject();
            request.addProperty("phone", normalizePhone(phone));
            JsonObject data = dataOf(ApiClient.getApi().requestSmsCode(request));
            waitForNextCode(data);
            return data.has("code_length") ? data.get("code_length").getAsInt() : 4;
        });
    }

    /**
     * Sign-in, second step: the code from the SMS. The server's session token, the phone and the
     * client id are kept; a wrong code fails and keeps the user signed out.
     */
    public t_2<String> confirmCode(String phone, String code) {
        return t_2.o(() -> {
            JsonObject request = new JsonObject();
            request.addProperty("phone", normalizePhone(phone));
            request.addProperty("code", code);
            JsonObject data = ApiClient.dataOf(ApiClient.getApi().confirmSmsCode(request));
            String token = data.get("token").getAsString();
            prefs().edit().putString(KEY_TOKEN, token).putString(KEY_PHONE, normalizePhone(phone))
                    .putString(KEY_USER_ID, data.has("client_id") ? data.get("client_id").getAsString() : "").apply();
            return token;
        });
    }

    /**
     * Deletes the signed-in client's account on the server; gives true once it is gone. Fails
     * with AuthException.ActiveOrder while the client has an order on the way.
     */
    public t_2<Boolean> observeUser() {
        return t_2.o(() -> {
            dataOf(ApiClient.getApi().deleteAccount(getToken()));
            return true;
        });
    }

    /** The server's "timeout": seconds until it takes another code request. */
    private void waitForNextCode(JsonObject data) {
        if (data != null && data.has("timeout")) {
            nextCodeRequestAt = System.currentTimeMillis() + data.get("timeout").getAsLong() * 1000;
        }
    }

    /** The answer's data; the server's refusals of account requests as AuthExceptions. */
    private static JsonObject dataOf(Response<JsonObject> response) throws IOException {
        JsonObject body = response != null ? response.body() : null;
        int code = body != null && body.has("code") ? body.get("code").getAsInt() : 0;
        String descr = body != null && body.has("descr") ? body.get("descr").getAsString() : null;
        if (code == CODE_TOO_FREQUENT) {
            instance.waitForNextCode(body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : null);
            throw new AuthException.TooFrequent(descr);
        }
        if (code == CODE_ACTIVE_ORDER) {
            throw new AuthException.ActiveOrder(descr);
        }
        return ApiClient.dataOf(response);
    }

    /**
     * Signing out: the session token goes, the phone and the rest stay.
     */
    public void clearSession() {
        prefs().edit().remove(KEY_TOKEN).apply();
    }

    public void clearPhone() {
        prefs().edit().remove(KEY_PHONE).apply();
    }

    /**
     * Forgets everything this class stores, as after deleting the account.
     */
    public void clearPreferences() {
        prefs().edit().clear().apply();
    }

    /**
     * The referral code a link brought in, or null.
     */
    public String getReferralCode() {
        return prefs().getString(KEY_REFERRAL_CODE, null);
    }

    private void setReferralCode(String code) {
        prefs().edit().putString(KEY_REFERRAL_CODE, code).apply();
    }

    public void clearReferralCode() {
        prefs().edit().remove(KEY_REFERRAL_CODE).apply();
    }

    /**
     * What the server said of the referral code the user came with, or null before its check.
     */
    public ReferralInfo getReferralInfo() {
        String json = prefs().getString(KEY_REFERRAL_INFO, null);
        return json != null ? new Gson().fromJson(json, ReferralInfo.class) : null;
    }

    public void setReferralInfo(ReferralInfo info) {
        prefs().edit().putString(KEY_REFERRAL_INFO, new Gson().toJson(info)).apply();
    }

    public void clearReferralInfo() {
        prefs().edit().remove(KEY_REFERRAL_INFO).apply();
    }

    /**
     * The company's own referral code, sent when the user has none.
     */
    public String getDefaultReferralCode() {
        return AppConfig.getInstance().getString("default_referral_code");
    }

    public FirebaseAuth getFirebaseAuth() {
        return FirebaseAuth.getInstance();
    }

    /**
     * Keeps the link the app was opened with until the start sequence applies it.
     */
    public void setDeepLink(Uri deepLink) {
        if (deepLink == null) {
            clearDeepLink();
        } else {
            prefs().edit().putString(KEY_DEEP_LINK, deepLink.toString()).apply();
        }
    }

    public boolean hasDeepLink() {
        return prefs().contains(KEY_DEEP_LINK);
    }

    /**
     * A referral link's code (its referral_code parameter) becomes the user's referral code.
     */
    public void applyDeepLink() {
        String link = prefs().getString(KEY_DEEP_LINK, null);
        if (link == null) {
            return;
        }
        String code = Uri.parse(link).getQueryParameter("referral_code");
        if (!TextUtils.isEmpty(code)) {
            setReferralCode(code);
        }
    }

    public void clearDeepLink() {
        prefs().edit().remove(KEY_DEEP_LINK).apply();
    }

    /**
     * The app was opened by a sign-in link, e.g. ".../auth?...".
     */
    public boolean hasAuthLink(Intent intent) {
        Uri link = intent != null ? intent.getData() : null;
        return link != null && "auth".equals(link.getLastPathSegment());
    }

    /**
     * A start that got past sign-in settles the account change the user made before it.
     */
    public void onStartupCompleted() {
        setPendingClientChange(false);
    }

    /**
     * Counts a start that got past sign-in.
     */
    public void updateLaunchInfo() {
        prefs().edit().putInt(KEY_LAUNCH_COUNT, prefs().getInt(KEY_LAUNCH_COUNT, 0) + 1).apply();
    }

    /**
     * True until the second start has been counted, so the whole first session counts as first.
     */
    public boolean isFirstLaunch() {
        return prefs().getInt(KEY_LAUNCH_COUNT, 0) <= 1;
    }

    /**
     * An offer the server flags stays new until the news screen has been shown once.
     */
    public boolean hasNewOffer() {
        return serverFlag("has_new_offer") && !prefs().getBoolean(KEY_NEWS_SHOWN, false);
    }

    public boolean hasUnreadNews() {
        return serverFlag("has_unread_news") && !prefs().getBoolean(KEY_NEWS_SHOWN, false);
    }

    public void markNewsShown() {
        prefs().edit().putBoolean(KEY_NEWS_SHOWN, true).apply();
    }

    public void setPendingClientChange(boolean pending) {
        prefs().edit().putBoolean(KEY_PENDING_CLIENT_CHANGE, pending).apply();
    }

    public boolean isAuthRequired() {
        return serverFlag("auth_required");
    }

    public boolean isReauthRequired() {
        return serverFlag("reauth_required");
    }

    public boolean isProfileRequired() {
        return serverFlag("profile_required");
    }

    public boolean isPrivacyPolicyPending() {
        return serverFlag("privacy_policy_pending");
    }

    public boolean isCallRequestMode() {
        return serverFlag("call_request_mode");
    }

    public boolean isCostEstimationEnabled() {
        return serverFlag("cost_estimation_enabled");
    }

    public boolean isEmailRequired() {
        return serverFlag("email_required");
    }

    public boolean isFastModeEnabled() {
        return serverFlag("fast_mode_enabled");
    }

    public boolean isFullModeEnabled() {
        return serverFlag("full_mode_enabled");
    }

    public boolean isInvoiceRequestDisabled() {
        return serverFlag("invoice_request_disabled");
    }

    public boolean isPaymentFeatureOn() {
        return serverFlag("payment_enabled");
    }

    public boolean isPointRefreshEnabled() {
        return serverFlag("point_refresh_enabled");
    }

    public boolean isPriceVisible() {
        return !serverFlag("hide_price");
    }

    /**
     * The company's time slots for slot requirements, as the server sends them, or null for the
     * predefined ones.
     */
    public String getSlots() {
        return AppConfig.getInstance().getString("slots");
    }

    /**
     * How long until the server takes another code request, "mm:ss"; "00:00" when it would now.
     */
    public String getTimeToNextRequest() {
        long seconds = Math.max(0, (nextCodeRequestAt - System.currentTimeMillis() + 999) / 1000);
        return String.format(java.util.Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A client change was asked for and its account isn't settled yet.
     */
    public boolean isPendingClientChange() {
        return prefs().getBoolean(KEY_PENDING_CLIENT_CHANGE, false);
    }

    /** Signing out: the session token goes. */
    public void clearToken() {
        prefs().edit().remove(KEY_TOKEN).apply();
    }

    /** Signing out: the signed-in user's name and id go; the phone stays for the next sign-in. */
    public void clearUserData() {
        prefs().edit().remove(KEY_USER_NAME).remove(KEY_USER_ID).apply();
    }

    /** Signing out: a change of the account to order from that waited for this session goes. */
    public void resetSession() {
        prefs().edit().remove(KEY_PENDING_CLIENT_CHANGE).apply();
    }

    /** The token this device gets pushes by, or null. */
    public String getPushToken() {
        return PushPrefs.getPushToken();
    }

    /** The signed-in user's own name as the server keeps it; the side menu and the profile show it. */
    public void setUserName(String name) {
        prefs().edit().putString(KEY_USER_NAME, name != null ? name : "").apply();
    }
}
