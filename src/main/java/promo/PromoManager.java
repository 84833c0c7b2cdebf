package promo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import api.ApiClient;

import app.address3.AddressBeforeCreating;

import app.util.NumberUtils;

import app.zones.VtmInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import p8.t_2;

import partner.PartnerCode;

import partners.PartnerInfo;

import referral.ReferralInfo;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import settings.AppSettings;

import vtm.VtmGroupProvider;

/**
 * Promotions: the referral link the app was opened with, the promo code for the next order, the
 * rate-the-app and sharing prompts after a trip, and the company's promo switches from its server
 * settings. Whether the user said "don't ask" or saw sharing is kept across restarts.
 */
public class PromoManager {
    private static final String PREFS_NAME = "promo";
    private static final String KEY_RATE_DISABLED = "rate_disabled";
    private static final String KEY_SHARING_SHOWN = "sharing_shown";
    private static final String KEY_APPLIED_REFERRAL = "applied_referral_code";

    private static final PromoManager instance = new PromoManager();

    private String referralCode;
    private String referralVtmKey;
    private String promoCode;
    private PartnerInfo partnerInfo;
    private PartnerCode partnerCode;
    /** The codes the user entered, with what the server said of them. */
    private final List<PromoCode> codes = new CopyOnWriteArrayList<>();

    public static PromoManager getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static boolean serverFlag(String key) {
        return AppConfig.getInstance().getBoolean(key);
    }

    /**
     * Takes the referral code from a referral link, e.g. ".../ref?referral_code=ABC&vtm_key=k1";
     * an intent without one leaves the last code as it was.
     */
    public void handleIntent(Intent intent) {
        Uri link = intent != null ? intent.getData() : null;
        String code = link != null && link.isHierarchical() ? link.getQueryParameter("referral_code") : null;
        if (!TextUtils.isEmpty(code)) {
            referralCode = code;
            referralVtmKey = link.getQueryParameter("vtm_key");
        }
        String partnerId = link != null && link.isHierarchical() ? link.getQueryParameter("partner_id") : null;
        if (!TextUtils.isEmpty(partnerId)) {
            String ownCode = link.getQueryParameter("partner_code");
            if (!TextUtils.isEmpty(ownCode)) {
                partnerCode = new PartnerCode(partnerId, ownCode, linkAddress(link, "start_address"),
                        linkAddress(link, "finish_address"), NumberUtils.toInt(link.getQueryParameter("crew_type_id")));
            } else {
                partnerInfo = new PartnerInfo(partnerId, link.getQueryParameter("internal_code"));
            }
        }
    }

    /**
     * An address the link carries as JSON, e.g. start_address={"lat":55.75,"lon":37.61,...}; null
     * when it carries none.
     */
    private static AddressBeforeCreating linkAddress(Uri link, String name) {
        String json = link.getQueryParameter(name);
        try {
            return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, AddressBeforeCreating.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The partner's link told where the order starts, so the start needs no location fix.
     */
    public boolean isLocationKnown() {
        return partnerCode != null && partnerCode.getStartAddress() != null;
    }

    public boolean hasPartnerInfo() {
        return partnerInfo != null;
    }

    public PartnerInfo getPartnerInfo() {
        return partnerInfo;
    }

    public boolean hasPartnerCode() {
        return partnerCode != null;
    }

    public PartnerCode getPartnerCode() {
        return partnerCode;
    }

    /**
     * The referral code already applied to one of the user's orders, or null.
     */
    public String getAppliedReferralCode() {
        return prefs().getString(KEY_APPLIED_REFERRAL, null);
    }

    /**
     * Checks the link's referral code with the server (run off the main thread): a friend's code
     * is applied and kept; AppSettings keeps what the server said of it either way.
     */
    public void applyReferralCode() {
        if (TextUtils.isEmpty(referralCode)) {
            return;
        }
        try {
            PromoCode checked = checkCode(new PromoCode(referralCode, "referral")).blockingGet();
            boolean friend = "referral".equals(checked.getType());
            if (friend) {
                prefs().edit().putString(KEY_APPLIED_REFERRAL, checked.getCode()).apply();
            }
            AppSettings.getInstance().setReferralInfo(new ReferralInfo(checked.getCode(), friend, friend));
        } catch (RuntimeException e) {
            AppSettings.getInstance().setReferralInfo(new ReferralInfo(referralCode, false, false));
        }
    }

    public boolean isBonusProgramEnabled() {
        return serverFlag("bonus_program_enabled");
    }

    /**
     * The user entered a friend's referral code, which gives a bonus on the first trip.
     */
    public boolean hasBonusPromo() {
        for (PromoCode known : codes) {
            if ("referral".equals(known.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The friend's code was already applied to an order.
     */
    public boolean isBonusPromoUsed() {
        String applied = getAppliedReferralCode();
        return !TextUtils.isEmpty(applied) && findPromoCode(applied) != null;
    }

    /** The referral code from a link; "" without one, as getPromoCode (the codes list compares with it). */
    public String getReferralCode() {
        return referralCode != null ? referralCode : "";
    }

    /**
     * The warning for a referral link made for another company, naming that company when it is
     * known.
     */
    public String getWrongVtmMessage(Context context) {
        String company = referralVtmKey;
        for (VtmInfo vtm : VtmGroupProvider.getInstance().getVtms()) {
            if (TextUtils.equals(vtm.getTmKey(), referralVtmKey)) {
                company = vtm.getCompanyName();
            }
        }
        return context.getString(R.string.activity_referral_link_warning_wrong_vtm, company);
    }

    /**
     * REF_NOT_OPENED_FROM_LINK without a link's code, REF_NOT_AUTH while signed out, REF_WRONG_VTM
     * when the link names another company, otherwise REF_OK.
     */
    public String getReferralStatus() {
        if (TextUtils.isEmpty(referralCode)) {
            return "REF_NOT_OPENED_FROM_LINK";
        }
        if (!AppSettings.getInstance().isAuthorized()) {
            return "REF_NOT_AUTH";
        }
        if (!TextUtils.isEmpty(referralVtmKey) && !referralVtmKey.equals(VtmGroupProvider.getInstance().getVtmKey())) {
            return "REF_WRONG_VTM";
        }
        return "REF_OK";
    }

    /**
     * The promo code the user entered for the next order, or "" when none.
     */
    public String getPromoCode() {
        return promoCode != null ? promoCode : "";
    }

    public void clearPromoCode() {
        promoCode = null;
    }

    /** The code for the next order; it joins the user's codes until the server's check tells its kind. */
    public void setPromoCode(String code) {
        promoCode = code;
        if (!TextUtils.isEmpty(code) && findPromoCode(code) == null) {
            codes.add(new PromoCode(code, "promo"));
        }
    }

    public List<PromoCode> getCodes() {
        return new ArrayList<>(codes);
    }

    /** The user's code with that text, whatever its case, or null. */
    public PromoCode findPromoCode(String code) {
        for (PromoCode known : codes) {
            if (known.getCode().equalsIgnoreCase(code)) {
                return known;
            }
        }
        return null;
    }

    /** Asks the server what the code gives and keeps the answer; a code the server doesn't know fails. */
    public t_2<PromoCode> checkCode(PromoCode code) {
        return t_2.o(() -> {
            JsonObject request = new JsonObject();
            request.addProperty("code", code.getCode());
            PromoCode checked = new Gson().fromJson(ApiClient.dataOf(ApiClient.getApi()
                    .checkPromoCode(AppSettings.getInstance().getToken(), request)), PromoCode.class);
            codes.remove(findPromoCode(checked.getCode()));
            codes.add(checked);
            return checked;
        });
    }

    public boolean isPromoCodeApplied() {
        return !TextUtils.isEmpty(promoCode);
    }

    public String getCurrentPromoCodeId() {
        return promoCode;
    }

    /** The company's fixed price of a pre-order, as its settings give it; null when it has none. */
    public String getPreOrderPrice() {
        return AppConfig.getInstance().getString("pre_order_price");
    }

    public boolean isPreOrderPriceEnabled() {
        return serverFlag("pre_order_price_enabled");
    }

    /** A promo code with a price of its own for the next order goes before the pre-order price. */
    public boolean isPreOrderPriceOverridden() {
        PromoCode code = isPromoCodeApplied() ? findPromoCode(promoCode) : null;
        return code != null && !TextUtils.isEmpty(code.getPrice());
    }

    public boolean isEnabled() {
        return serverFlag("promo_enabled");
    }

    public boolean isAvailable() {
        return serverFlag("promo_available");
    }

    public boolean isPaymentActionShowDialog() {
        return serverFlag("payment_action_show_dialog");
    }

    public String getPaymentButtonText() {
        return AppConfig.getInstance().getString("payment_button_text");
    }

    public int getScenarioType() {
        return AppConfig.getInstance().getInt("scenario_type");
    }

    public boolean isRateEnabled() {
        return serverFlag("rate_app_enabled");
    }

    /**
     * True until the user rated the app or chose not to be asked.
     */
    public boolean shouldAskRate() {
        return !prefs().getBoolean(KEY_RATE_DISABLED, false);
    }

    public void disableRateRequest() {
        prefs().edit().putBoolean(KEY_RATE_DISABLED, true).apply();
    }

    /**
     * Sharing is offered once, where the company turns it on.
     */
    public boolean shouldShowSharing() {
        return serverFlag("sharing_enabled") && !prefs().getBoolean(KEY_SHARING_SHOWN, false);
    }

    public void markSharingShown() {
        prefs().edit().putBoolean(KEY_SHARING_SHOWN, true).apply();
    }

    /**
     * The side menu offers the user's own code to invite friends with.
     */
    public boolean isMyCodeEnabled() {
        return serverFlag("my_code_enabled");
    }

    /**
     * The side menu's payment methods line shows a subtitle under it.
     */
    public boolean isPaymentSubtitleEnabled() {
        return serverFlag("payment_subtitle_enabled");
    }

    public boolean isBecomeDriverEnabled() {
        return serverFlag("become_driver_enabled");
    }

    /**
     * The company's page for drivers who want to join; empty when it has none.
     */
    public String getBecomeDriverUrl() {
        String url = AppConfig.getInstance().getString("become_driver_url");
        return url != null ? url : "";
    }

    public String getPromotionUrl() {
        return AppConfig.getInstance().getString("promotion_url");
    }

    /** The code chosen for the next order, or null when none. */
    public String getSelectedPromoCode() {
        return promoCode;
    }

    /** The bonus a friend's referral code gives, from the company's settings; 0 when it sets none. */
    public double getReferralBonus() {
        String bonus = AppConfig.getInstance().getString("referral_bonus");
        try {
            return TextUtils.isEmpty(bonus) ? 0 : Double.parseDouble(bonus);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The company's own title for the promo row replaces the usual choice of titles. */
    public boolean isTitleOverride() {
        return serverFlag("promo_title_override");
    }

    /** The friend's code was entered and already used on an order. */
    public boolean isAllPromoUsed() {
        return hasBonusPromo() && isBonusPromoUsed();
    }

    public String getPromoTitle() {
        String title = AppConfig.getInstance().getString("promo_title");
        return title != null ? title : "";
    }

    public String getBonusTitle() {
        String title = AppConfig.getInstance().getString("bonus_title");
        return title != null ? title : "";
    }

    /** The code chosen for the next order: the promo code, else the referral code, else "". */
    public String getSelectedCode() {
        return !TextUtils.isEmpty(promoCode) ? promoCode : referralCode != null ? referralCode : "";
    }

    public void setReferralCode(String code) {
        referralCode = code;
    }

    /** The company lets promo codes in even where its corporate referral codes apply. */
    public boolean isPromoAlwaysAllowed() {
        return serverFlag("promo_always_allowed");
    }
}
