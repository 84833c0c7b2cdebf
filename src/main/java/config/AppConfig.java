package config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import api.ApiClient;

import crew.Crew;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Single;

import logging.ErrorReporter;

import io.reactivex.schedulers.Schedulers;

import app.order.OrderManager;
import app.order2.Order;
import app.zones.CityZone;
import app.zones.VtmInfo;

import json.JsonPayload;
import mf.PayloadProvider;
import p8.b_2;
import p8.f_2;
import p8.t_2;

import retrofit2.Response;

import route.AnimationStep;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

import settings.AppSettings;

import taxophoneapi.TaxophoneApiFactory;

import vtm.VtmGroupProvider;
import android.location.Location;
import java.util.Collections;
import app.crew.CrewTypeManager;
import app.version.AppVersion;
import application.ApplicationProvider;
import location.LocationProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import mapmodel.GeoPoint2;

/**
 * The company's settings as the server sends them, read by key. Until they are loaded every key is
 * absent: strings read null, numbers 0 and flags false.
 * <p>
 * It also loads, at start, the app's settings, the taxi companies (VTMs) and their cities from the
 * registration server, and keeps the user's choice of company and city for the next start; the
 * company and city the app works with are VtmGroupProvider's.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    private static final String PREFS_NAME = "app_config";
    private static final String KEY_VTM = "vtm_key";
    private static final String KEY_CITY = "city_id";
    /**
     * The server gives a city's centre only; the city counts as reaching this far, in metres.
     */
    private static final int CITY_RADIUS_M = 50_000;

    private final JsonObject settings = new JsonObject();
    /**
     * The companies' own settings (phone, e-mail...) by company key.
     */
    private final Map<String, JsonObject> companies = new HashMap<>();
    /**
     * The city the user picked last, marked selected in the city list.
     */
    private CityZone selectedCity;
    /** The free crews near the user, as the order server last gave them. */
    private final List<Crew> crews = new ArrayList<>();
    private boolean crewsLoaded;
    /** The route steps the current order's car is moving along. */
    private Queue<AnimationStep> routeQueue;

    public static AppConfig getInstance() {
        return instance;
    }

    public synchronized String getString(String key) {
        JsonElement value = settings.get(key);
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    public synchronized int getInt(String key) {
        JsonElement value = settings.get(key);
        return value != null && !value.isJsonNull() ? value.getAsInt() : 0;
    }

    public synchronized boolean getBoolean(String key) {
        JsonElement value = settings.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    // The order screens' display switches, each a setting of its own name.

    public boolean isDriverPhotoEnabled() {
        return getBoolean("driver_photo_enabled");
    }

    public boolean isCrewImageEnabled() {
        return getBoolean("crew_image_enabled");
    }

    public boolean isCrewNameEnabled() {
        return getBoolean("crew_name_enabled");
    }

    /** The client may keep drivers as favourite ("favorites_enabled"). */
    public boolean isFavoritesEnabled() {
        return getBoolean("favorites_enabled");
    }

    /** The client may blacklist drivers ("allow_add_drivers_to_blacklist"). */
    public boolean isBlackListEnabled() {
        return app.config.AppConfig.isAllowAddDriversToBlacklist();
    }

    /** The crew's card (driver and car) from the order server; a crew without an id as it is. */
    public t_2<Crew> loadCrew(Crew crew) {
        return loadCrewCard(crew, false);
    }

    /** The same with the driver's rating and photo. */
    public t_2<Crew> loadCrewDetails(Crew crew) {
        return loadCrewCard(crew, true);
    }

    private t_2<Crew> loadCrewCard(Crew crew, boolean details) {
        if (crew == null || crew.getId() == 0) {
            return t_2.q(crew != null ? crew : new Crew());
        }
        return t_2.o(() -> new Gson().fromJson(ApiClient.dataOf(
                ApiClient.getApi().getCrew(AppSettings.getInstance().getToken(), crew.getId(), details)), Crew.class));
    }

    /**
     * Whether the chat shows the driver's photo: the driver photo switch.
     */
    public boolean isPhotoEnabled() {
        return isDriverPhotoEnabled();
    }

    /**
     * The crew with the driver's photo as the order server gives it now: the current order is
     * reloaded, and its crew is given when it is this one; otherwise the crew as it was.
     */
    public Single<Crew> loadDriverPhoto(Crew crew) {
        return Single.fromCallable(() -> {
            OrderManager.getInstance().loadOrders().blockingAwait();
            Order order = OrderManager.getInstance().getCurrentOrder();
            Crew assigned = order != null ? order.getSourcePoint() : null;
            return assigned != null && assigned.equals(crew) ? assigned : crew;
        });
    }

    public synchronized boolean isLoaded() {
        return settings.size() > 0;
    }

    /**
     * Loads the settings and the crews near the user in the background.
     */
    public void load() {
        loadServerConfig().m(unused -> b_2.q(this::loadCrews)).D(Schedulers.newThread())
                .B(() -> { }, ErrorReporter.getInstance()::reportError);
    }

    private void loadCrews() throws Exception {
        JsonArray list = ApiClient.dataOf(ApiClient.getApi().getCrews(AppSettings.getInstance().getToken())).getAsJsonArray("crews");
        synchronized (this) {
            crews.clear();
            for (JsonElement element : list) {
                crews.add(new Gson().fromJson(element, Crew.class));
            }
            crewsLoaded = true;
        }
    }

    /**
     * The crews near the user have been loaded at least once.
     */
    public synchronized boolean isCrewsLoaded() {
        return crewsLoaded;
    }

    public synchronized List<Crew> getCrews() {
        return new ArrayList<>(crews);
    }

    public synchronized void setRouteQueue(Queue<AnimationStep> routeQueue) {
        this.routeQueue = routeQueue;
    }

    /**
     * Saves the crew's car picture (its base64 photo) at the given size in the cache and gives the
     * crew that file; a crew without a photo keeps none.
     */
    public b_2 loadCrewImage(Crew crew, int width, int height) {
        return b_2.q(() -> {
            String photo = crew.getCarPhoto();
            if (photo == null || photo.isEmpty() || photo.equals("No photo")) {
                return;
            }
            byte[] bytes = Base64.decode(photo, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                return;
            }
            File file = new File(TaxophoneApplication.instance().getCacheDir(), "crew_" + crew.getId() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createScaledBitmap(bitmap, width, height, true).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            crew.setImagePath(file.getPath());
        });
    }

    // ===========================================================
    // Loading at start
    // ===========================================================

    /**
     * Loads the app's settings and the companies from the registration server; the company chosen
     * before, in this run or an earlier one, becomes current again. Gives true when there is no
     * session to check (signed out). Fails with ConfigException when the server can't be reached
     * or refuses.
     */
    public t_2<Boolean> loadServerConfig() {
        return t_2.o(() -> {
            TaxophoneApiService registration = new TaxophoneApiFactory().getNullableApiService();
            JsonObject loaded = data(registration.getSettings(AppSettings.getInstance().getAuthToken()));
            JsonArray companyList = data(registration.getCompanies("")).getAsJsonArray("companies");

            if (loaded.has("min_app_version") && new AppVersion(ApplicationProvider.getInstance().getVersionName())
                    .isOlderThan(new AppVersion(loaded.get("min_app_version").getAsString()))) {
                throw new DeprecatedVersionException();
            }
            synchronized (this) {
                // A flag the server no longer sends is gone: the current company's own settings
                // come back below with it.
                for (String key : new ArrayList<>(settings.keySet())) {
                    settings.remove(key);
                }
                for (Map.Entry<String, JsonElement> setting : loaded.entrySet()) {
                    settings.add(setting.getKey(), setting.getValue());
                }
                List<VtmInfo> vtms = VtmGroupProvider.getInstance().getVtms();
                vtms.clear();
                companies.clear();
                for (JsonElement element : companyList) {
                    JsonObject company = element.getAsJsonObject();
                    String key = company.get("vtm_key").getAsString();
                    companies.put(key, company);
                    JsonObject vtm = new JsonObject();
                    vtm.addProperty("tm_key", key);
                    vtm.addProperty("company_name", company.get("name").getAsString());
                    vtm.addProperty("title", company.get("name").getAsString());
                    vtm.add("geo_objects", new JsonArray());
                    vtms.add(new Gson().fromJson(vtm, VtmInfo.class));
                }
            }

            // The current company is one of the new objects from here on.
            VtmInfo current = getCurrentVtm();
            String vtmKey = current != null ? current.getTmKey() : prefs().getString(KEY_VTM, null);
            if (vtmKey != null) {
                setCurrentVtmId(vtmKey);
            }
            return !AppSettings.getInstance().isAuthorized();
        });
    }

    /**
     * Checks the stored session with the order server; a session the server no longer knows is
     * dropped, so the start asks to sign in again. Gives whether the session holds.
     */
    public t_2<Boolean> validateSession() {
        return t_2.o(() -> {
            Response<JsonObject> response = new TaxophoneApiFactory().getApiService()
                    .getClients(AppSettings.getInstance().getAuthToken());
            JsonObject body = response != null ? response.body() : null;
            if (body == null) {
                throw new ConfigException("the order server can't be reached");
            }
            boolean valid = body.get("code").getAsInt() == 0;
            if (!valid) {
                AppSettings.getInstance().clearSession();
            }
            return valid;
        });
    }

    /**
     * Loads the cities and gives each company the city zones it works in; the city chosen before,
     * in this run or an earlier one, becomes current again. Without reload, cities already loaded are kept.
     */
    public b_2 loadCities(boolean reload) {
        return b_2.q(() -> {
            if (!reload && hasCities()) {
                return;
            }
            JsonArray cities = data(new TaxophoneApiFactory().getNullableApiService().getCities()).getAsJsonArray("cities");
            synchronized (this) {
                for (VtmInfo vtm : getVtms()) {
                    vtm.getGeoObjects().clear();
                    String cityId = companies.get(vtm.getTmKey()).get("city_id").getAsString();
                    for (JsonElement element : cities) {
                        JsonObject city = element.getAsJsonObject();
                        if (Arrays.asList(cityId.split(",")).contains(city.get("id").getAsString())) {
                            CityZone zone = new CityZone();
                            zone.setZoneId(city.get("id").getAsInt());
                            zone.setZoneName(city.get("name").getAsString());
                            zone.setCircle(new CityZone.CityCircle(city.get("lat").getAsDouble(),
                                    city.get("lon").getAsDouble(), CITY_RADIUS_M));
                            vtm.getGeoObjects().add(zone);
                        }
                    }
                }
            }
            // The current city is one of the new zones from here on.
            CityZone current = getCurrentCity();
            int cityId = current != null ? current.getZoneId() : prefs().getInt(KEY_CITY, 0);
            VtmInfo vtm = getCurrentVtm();
            if (cityId != 0 && vtm != null) {
                for (CityZone zone : vtm.getGeoObjects()) {
                    if (zone.getZoneId() == cityId) {
                        setCurrentCity(zone);
                    }
                }
            }
        });
    }

    private boolean hasCities() {
        for (VtmInfo vtm : getVtms()) {
            if (!vtm.getGeoObjects().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The data of a successful answer; ConfigException for no answer or a refusal.
     */
    private static JsonObject data(Response<JsonObject> response) throws ConfigException {
        JsonObject body = response != null ? response.body() : null;
        if (body == null || body.get("code").getAsInt() != 0) {
            throw new ConfigException(body == null ? "the registration server can't be reached" : body.get("descr").getAsString());
        }
        return body.getAsJsonObject("data");
    }

    // ===========================================================
    // Companies and cities
    // ===========================================================

    public List<VtmInfo> getVtms() {
        return VtmGroupProvider.getInstance().getVtms();
    }

    public VtmInfo getCurrentVtm() {
        return VtmGroupProvider.getInstance().getCurrentVtm();
    }

    public boolean hasCurrentVtm() {
        return getCurrentVtm() != null;
    }

    public boolean hasSingleVtm() {
        return getVtms().size() == 1;
    }

    /**
     * Makes the company current, with its own settings (phone, e-mail...), and keeps it for the
     * next start.
     */
    public void setCurrentVtm(VtmInfo vtm) {
        VtmGroupProvider.getInstance().setCurrentVtm(vtm);
        synchronized (this) {
            JsonObject company = vtm != null ? companies.get(vtm.getTmKey()) : null;
            if (company != null) {
                for (Map.Entry<String, JsonElement> setting : company.entrySet()) {
                    settings.add(setting.getKey(), setting.getValue());
                }
            }
        }
        prefs().edit().putString(KEY_VTM, vtm != null ? vtm.getTmKey() : null).apply();
    }

    /**
     * Makes the known company with this key current; an unknown key changes nothing now and is
     * tried again at the next start.
     */
    public void setCurrentVtmId(String vtmKey) {
        for (VtmInfo vtm : getVtms()) {
            if (TextUtils.equals(vtm.getTmKey(), vtmKey)) {
                setCurrentVtm(vtm);
                return;
            }
        }
        prefs().edit().putString(KEY_VTM, vtmKey).apply();
    }

    public void setSelectedVtm(VtmInfo vtm) {
        for (VtmInfo known : getVtms()) {
            known.setChecked(known.equals(vtm));
        }
    }

    /**
     * The user picks the company again: none is current or checked.
     */
    public void resetVtmSelection() {
        setSelectedVtm(null);
        VtmGroupProvider.getInstance().setCurrentVtm(null);
        prefs().edit().remove(KEY_VTM).apply();
    }

    public CityZone getCurrentCity() {
        return VtmGroupProvider.getInstance().getCurrentZone();
    }

    public boolean hasCurrentCity() {
        return getCurrentCity() != null;
    }

    public void setCurrentCity(CityZone city) {
        VtmGroupProvider.getInstance().setCurrentZone(city);
    }

    /**
     * The city the search starts from when nothing else is known.
     */
    public void setDefaultCity(CityZone city) {
        VtmGroupProvider.getInstance().setSearchZone(city);
    }

    public void setSelectedCity(CityZone city) {
        if (selectedCity != null) {
            selectedCity.setSelected(false);
        }
        selectedCity = city;
        if (city != null) {
            city.setSelected(true);
        }
    }

    /**
     * The user agreed to the city; VtmGroupProvider hears that the zone changed.
     */
    public void setCityConfirmed(boolean confirmed) {
        VtmGroupProvider.getInstance().setZoneChanged(confirmed);
    }

    /**
     * The company works in several cities and none is current yet.
     */
    public boolean isCitySelectionRequired() {
        return VtmGroupProvider.getInstance().isCitySelectionRequired();
    }

    /**
     * Keeps the current city for the next start.
     */
    public void save() {
        CityZone city = getCurrentCity();
        if (city != null) {
            prefs().edit().putInt(KEY_CITY, city.getZoneId()).apply();
            VtmGroupProvider.getInstance().saveZone(city);
        }
    }

    private SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The settings, companies or cities could not be loaded.
     */
    public static class ConfigException extends Exception {
        public ConfigException(String message) {
            super(message);
        }
    }

    /**
     * The server no longer serves this version of the app.
     */
    public static class DeprecatedVersionException extends Exception {
    }

    // ===========================================================
    // The map's crews and switches
    // ===========================================================

    public boolean isCrewsHidden() {
        return getBoolean("crews_hidden");
    }

    public boolean isCrewsDisabled() {
        return getBoolean("crews_disabled");
    }

    /**
     * The map shows the cars' arrival time on the departure pin.
     */
    public boolean isCrewTimeEnabled() {
        return getBoolean("crew_time_enabled");
    }

    /**
     * How many markers a map keeps at once: the setting, else 16.
     */
    public int getMarkersCapacity() {
        int capacity = getInt("markers_capacity");
        return capacity > 0 ? capacity : 16;
    }

    /**
     * Where the user is, as the device last told; null when unknown.
     */
    public Location getCurrentLocation() {
        return LocationProvider.getInstance().getLastLocation();
    }

    public List<Crew> getAllCrews() {
        return getCrews();
    }

    /**
     * The crews of the selected crew type; all of them when none is selected.
     */
    public List<Crew> getMainScreenCrews() {
        CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
        List<Crew> result = new ArrayList<>();
        for (Crew crew : getCrews()) {
            if (type == null || Integer.valueOf(crew.getCrewTypeId()).equals(type.getId())) {
                result.add(crew);
            }
        }
        return result;
    }

    public List<Crew> getNearestCrews() {
        List<Crew> result = getCrews();
        Collections.sort(result, (a, b) -> Double.compare(a.getDistance(), b.getDistance()));
        return result;
    }

    public List<Crew> getMostRatedCrews() {
        return filterMostRated(getCrews());
    }

    public List<Crew> getFavouriteCrews() {
        return filterFavourite(getCrews());
    }

    /** The given crews, the best rated first. */
    public List<Crew> filterMostRated(List<Crew> crews) {
        List<Crew> result = new ArrayList<>(crews);
        Collections.sort(result, (a, b) -> Double.compare(b.getRating(), a.getRating()));
        return result;
    }

    /** The user's favourite crews among the given ones. */
    public List<Crew> filterFavourite(List<Crew> crews) {
        return filterCrews(crews, true, 0);
    }

    /** The crew list offers a "most rated" tab ("most_rated_enabled"). */
    public boolean isMostRatedEnabled() {
        return getBoolean("most_rated_enabled");
    }

    /**
     * The crews whose type draws its own car icons.
     */
    public List<Crew> getCustomIconCrews() {
        List<Crew> result = new ArrayList<>();
        for (Crew crew : getCrews()) {
            CrewType type = CrewTypeManager.getInstance().getCrewTypeById(crew.getCrewTypeId());
            if (type != null && type.hasCustomIcons()) {
                result.add(crew);
            }
        }
        return result;
    }

    /**
     * The crews of the given crew group (0: any group), only the user's favourites if asked.
     */
    public List<Crew> filterCrews(List<Crew> crews, boolean favouritesOnly, int crewGroupId) {
        List<Crew> result = new ArrayList<>();
        for (Crew crew : crews) {
            if (crew == null || favouritesOnly && !crew.isFavorite()) {
                continue;
            }
            CrewType type = CrewTypeManager.getInstance().getCrewTypeById(crew.getCrewTypeId());
            Integer groupId = type != null ? type.getCrewGroupId() : null;
            if (crewGroupId == 0 || groupId != null && groupId == crewGroupId) {
                result.add(crew);
            }
        }
        return result;
    }

    /**
     * A copy of the settings as loaded.
     */
    public synchronized JsonObject getSettings() {
        return settings.deepCopy();
    }

    /**
     * The app talks to the servers' test installation.
     */
    public boolean isSandbox() {
        return getBoolean("sandbox");
    }

    public boolean isProduction() {
        return getBoolean("production");
    }

    /** What the finish screen says to a rating: thanks, the question for a low one, the favourite hint. */
    public String getRatingThanksText() {
        return getString("rating_thanks_text");
    }

    public String getLowRatingText() {
        return getString("low_rating_text");
    }

    public String getFavouriteRatingText() {
        return getString("favourite_rating_text");
    }

    /** Whether the order being placed goes by the confirm-by-call button. */
    public void setOrderedByCall(boolean orderedByCall) {
        this.orderedByCall = orderedByCall;
    }

    private boolean orderedByCall;

    /**
     * Loads the free crews near the point in place of those near the user.
     */
    public b_2 loadCrewsNear(GeoPoint2 point) {
        return b_2.q(() -> {
            JsonArray list = ApiClient.dataOf(ApiClient.getApi().getCrewsNear(AppSettings.getInstance().getToken(),
                    point.getLatitude(), point.getLongitude())).getAsJsonArray("crews");
            synchronized (this) {
                crews.clear();
                for (JsonElement element : list) {
                    crews.add(new Gson().fromJson(element, Crew.class));
                }
                crewsLoaded = true;
            }
        });
    }

    /** Whether crew cards show the driver's rating star ("rating_shown"). */
    public boolean isRatingShown() {
        return getBoolean("rating_shown");
    }

    /** The company's settings payload each time the start sequence settles on its company. */
    public f_2<JsonPayload> configChanges() {
        return new f_2<>(PayloadProvider.getInstance().getPayloadChanges()
                .toFlowable(BackpressureStrategy.LATEST));
    }

    /** The order screen's crew panel starts collapsed ("collapse_vehicle_list"). */
    public boolean isCollapsed() {
        return app.config.AppConfig.isCollapseVehicleList();
    }

    private boolean crewSelectionFlag;

    /** The user chose the order's crew from the offered ones. */
    public void setCrewSelectionFlag(boolean crewSelectionFlag) {
        this.crewSelectionFlag = crewSelectionFlag;
    }

    /** The crew of the same id in the list, or null. */
    public Crew findCrew(List<Crew> crews, Crew crew) {
        if (crews != null && crew != null) {
            for (Crew item : crews) {
                if (item != null && item.getId() == crew.getId()) {
                    return item;
                }
            }
        }
        return null;
    }

    public boolean containsCrew(List<Crew> crews, Crew crew) {
        return findCrew(crews, crew) != null;
    }

    /** Both lists hold the same crews, by id, in the same order. */
    public boolean isSameList(List<Crew> first, List<Crew> second) {
        if (first == null || second == null || first.size() != second.size()) {
            return first == second;
        }
        for (int i = 0; i < first.size(); i++) {
            if (findCrew(second.subList(i, i + 1), first.get(i)) == null) {
                return false;
            }
        }
        return true;
    }
}
