package vtm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.zones.CityZone;
import app.zones.VtmInfo;

import config.AppConfig;

import io.reactivex.Completable;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The taxi companies (VTMs) the app serves, the one the user works with and its city zone. The
 * chosen company's key is kept in shared preferences, so a restart knows a choice was made before
 * the companies are known again.
 */
public class VtmGroupProvider {
    private static final String PREFS_NAME = "vtm_group";
    private static final String KEY_VTM = "vtm_key";
    private static final String KEY_ZONE = "zone_id";

    private static final VtmGroupProvider instance = new VtmGroupProvider();

    private final List<VtmInfo> vtms = new ArrayList<>();
    private VtmInfo currentVtm;
    private CityZone currentZone;
    private CityZone searchZone;
    private boolean zoneChanged;

    public static VtmGroupProvider getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public List<VtmInfo> getVtms() {
        return vtms;
    }

    /**
     * The company the user works with, or null before one is chosen.
     */
    public VtmInfo getCurrentVtm() {
        return currentVtm;
    }

    public VtmInfo currentVtm() {
        return currentVtm;
    }

    public VtmInfo getCurrentVtmInfo() {
        return currentVtm;
    }

    public VtmInfo getVtmInfo() {
        return currentVtm;
    }

    /**
     * Makes the company current and remembers its key; null forgets the choice.
     */
    public void setCurrentVtm(VtmInfo vtm) {
        currentVtm = vtm;
        if (vtm == null) {
            prefs().edit().remove(KEY_VTM).apply();
        } else {
            prefs().edit().putString(KEY_VTM, vtm.getTmKey()).apply();
            infoUpdates.onNext(vtm);
        }
    }

    /**
     * Makes the known company with this key current; an unknown key changes nothing.
     */
    public void selectVtm(String vtmKey) {
        for (VtmInfo vtm : vtms) {
            if (vtm != null && TextUtils.equals(vtm.getTmKey(), vtmKey)) {
                setCurrentVtm(vtm);
                return;
            }
        }
    }

    /**
     * Loads the companies and their cities from the registration server; the company chosen before
     * becomes current again. With reload, cities already loaded are loaded anew.
     */
    public Completable loadVtmGroup(boolean reload) {
        return AppConfig.getInstance().loadServerConfig().ignoreElement()
                .andThen(AppConfig.getInstance().loadCities(reload));
    }

    /**
     * The current company's key, e.g. sent as taxi_id to the payment gate; null without one.
     */
    public String getVtmKey() {
        return currentVtm != null ? currentVtm.getTmKey() : null;
    }

    public String getCurrentVtmKey() {
        return getVtmKey();
    }

    public String getVtmName() {
        return currentVtm != null ? currentVtm.getCompanyName() : null;
    }

    public boolean hasSelectedVtm() {
        return prefs().contains(KEY_VTM);
    }

    /**
     * True when the user can switch between companies.
     */
    public boolean hasVtmChoice() {
        return vtms.size() > 1;
    }

    /**
     * True when the current company works in more than one city.
     */
    public boolean hasCityChoice() {
        return currentVtm != null && currentVtm.getGeoObjects() != null && currentVtm.getGeoObjects().size() > 1;
    }

    public boolean isVtmSelectionRequired() {
        return currentVtm == null && hasVtmChoice();
    }

    public boolean isCitySelectionRequired() {
        return currentZone == null && hasCityChoice();
    }

    /**
     * A company was chosen before, but this process has not loaded it yet.
     */
    public boolean needsInitialization() {
        return currentVtm == null && hasSelectedVtm();
    }

    public boolean needsReinitialization() {
        return needsInitialization();
    }

    public CityZone getCurrentZone() {
        return currentZone;
    }

    public CityZone getCityZone() {
        return currentZone;
    }

    public void setCurrentZone(CityZone zone) {
        currentZone = zone;
    }

    public void setSearchZone(CityZone zone) {
        searchZone = zone;
    }

    public void setZoneChanged(boolean changed) {
        zoneChanged = changed;
    }

    public void saveZone(CityZone zone) {
        prefs().edit().putInt(KEY_ZONE, zone.getZoneId()).apply();
    }

    /**
     * Forgets the chosen company and zone, as on logout.
     */
    public void reset() {
        currentVtm = null;
        currentZone = null;
        searchZone = null;
        zoneChanged = false;
        prefs().edit().clear().apply();
    }

    /**
     * The key of the company the app works with; null before one is chosen.
     */
    public String getGroupId() {
        return currentVtm != null ? currentVtm.getTmKey() : null;
    }

    private final io.reactivex.subjects.PublishSubject<VtmInfo> infoUpdates = io.reactivex.subjects.PublishSubject.create();

    /** Each company made current from now on. */
    public io.reactivex.Observable<VtmInfo> getInfoUpdates() {
        return infoUpdates;
    }

    /**
     * The current company's group options; null before a company is current.
     */
    public ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo getVtmGroupInfo() {
        if (currentVtm == null) {
            return null;
        }
        return new ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo(
                new ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo.Options(
                        AppConfig.getInstance().getBoolean("use_yandex_metric")));
    }
}
