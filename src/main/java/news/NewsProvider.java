package news;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;

import io.reactivex.Single;

import retrofit2.Response;

import settings.AppSettings;

/**
 * The company's news and promotions for the signed-in user, as last loaded.
 */
public class NewsProvider {
    private static final NewsProvider instance = new NewsProvider();

    private final List<JsonObject> items = new ArrayList<>();

    public static NewsProvider getInstance() {
        return instance;
    }

    /**
     * Loads the news of the company from the server and keeps them; the load fails when the server
     * can't be reached or refuses.
     */
    public Single<List<JsonObject>> fetchNews(String vtmKey) {
        return Single.fromCallable(() -> {
            Response<JsonObject> response = ApiClient.getApi().getNews(AppSettings.getInstance().getAuthToken());
            JsonObject body = response != null ? response.body() : null;
            if (body == null || body.get("code").getAsInt() != 0) {
                throw new IllegalStateException("news of " + vtmKey + " not loaded");
            }
            List<JsonObject> loaded = new ArrayList<>();
            JsonArray news = body.getAsJsonObject("data").getAsJsonArray("news");
            for (JsonElement item : news) {
                loaded.add(item.getAsJsonObject());
            }
            synchronized (items) {
                items.clear();
                items.addAll(loaded);
            }
            return loaded;
        });
    }

    /**
     * How many of the loaded items the user has not read.
     */
    public long getUnreadCount(String vtmKey) {
        long count = 0;
        synchronized (items) {
            for (JsonObject item : items) {
                if (!item.has("read") || !item.get("read").getAsBoolean()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The news section has something to show.
     */
    public boolean isAvailable() {
        return hasNews() || hasActions();
    }

    public boolean hasNews() {
        return countActions(false) > 0;
    }

    /**
     * Promotions are the items marked is_action.
     */
    public boolean hasActions() {
        return countActions(true) > 0;
    }

    private int countActions(boolean actions) {
        int count = 0;
        synchronized (items) {
            for (JsonObject item : items) {
                boolean action = item.has("is_action") && item.get("is_action").getAsBoolean();
                if (action == actions) {
                    count++;
                }
            }
        }
        return count;
    }
}
