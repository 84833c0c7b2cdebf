package news;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import api.ApiClient;

import app.news.NewsTab;

import io.reactivex.Completable;
import io.reactivex.Single;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import settings.AppSettings;

/**
 * The company's news and discounts for the signed-in client, from the server: each tab's list,
 * marking an item read and deleting it. Each tab's last loaded list is kept for the side menu's
 * news line and unread counter.
 */
public class NewsProvider {
    private static final NewsProvider instance = new NewsProvider();

    private final Map<NewsTab, List<NewsItem>> lastLoaded = new EnumMap<>(NewsTab.class);

    public static NewsProvider getInstance() {
        return instance;
    }

    private static String token() {
        return AppSettings.getInstance().getAuthToken();
    }

    /**
     * The tab's items in the server's order: discounts on DISCOUNTS, the rest on DEFAULT.
     */
    public Single<List<NewsItem>> fetchNews(NewsTab tab) {
        return Single.fromCallable(() -> {
            List<NewsItem> items = new ArrayList<>();
            for (JsonElement element : ApiClient.dataOf(ApiClient.getInstance().getNews(token())).getAsJsonArray("news")) {
                JsonObject json = element.getAsJsonObject();
                boolean discount = json.has("discount") && json.get("discount").getAsBoolean();
                if (discount == (tab == NewsTab.DISCOUNTS)) {
                    items.add(new NewsItem(json.get("id").getAsLong(), string(json, "title"), string(json, "text"),
                            date(string(json, "date")), string(json, "link"), json.has("read") && json.get("read").getAsBoolean(),
                            string(json, "image"), null, null));
                }
            }
            synchronized (lastLoaded) {
                lastLoaded.put(tab, items);
            }
            return items;
        });
    }

    /**
     * Both tabs' items, news first, for the side menu; the server answers for the session's company.
     */
    public Single<List<NewsItem>> fetchNews(String vtmKey) {
        return Single.zip(fetchNews(NewsTab.DEFAULT), fetchNews(NewsTab.DISCOUNTS), (news, discounts) -> {
            List<NewsItem> all = new ArrayList<>(news);
            all.addAll(discounts);
            return all;
        });
    }

    /**
     * How many of the last loaded items of both tabs are unread.
     */
    public long getUnreadCount(String vtmKey) {
        long count = 0;
        synchronized (lastLoaded) {
            for (List<NewsItem> items : lastLoaded.values()) {
                for (NewsItem item : items) {
                    if (!item.isRead()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * The last load found news or discounts to show.
     */
    public boolean isAvailable() {
        return hasNews() || hasActions();
    }

    public boolean hasNews() {
        return hasLoaded(NewsTab.DEFAULT);
    }

    /**
     * Discounts are the promotions.
     */
    public boolean hasActions() {
        return hasLoaded(NewsTab.DISCOUNTS);
    }

    private boolean hasLoaded(NewsTab tab) {
        synchronized (lastLoaded) {
            List<NewsItem> items = lastLoaded.get(tab);
            return items != null && !items.isEmpty();
        }
    }

    public Completable markRead(long id) {
        return Completable.fromAction(() -> ApiClient.dataOf(ApiClient.getInstance().markNewsRead(token(), idBody(id))));
    }

    public Completable delete(long id) {
        return Completable.fromAction(() -> ApiClient.dataOf(ApiClient.getInstance().deleteNews(token(), idBody(id))));
    }

    private static JsonObject idBody(long id) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        return body;
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    /**
     * The server's "yyyyMMddHHmmss"; null when missing or unreadable.
     */
    private static Date date(String stamp) {
        try {
            return stamp == null ? null : new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(stamp);
        } catch (ParseException e) {
            return null;
        }
    }
}
