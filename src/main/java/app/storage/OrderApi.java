/*
 * Keeps the client's order bookkeeping in the app's private "orders" SharedPreferences, which are
 * fetched on every call. Three string sets hold order ids. Per-order flags, the status and the
 * timestamp are stored under keys built from a kind, the order id and a token. Every method that
 * writes such a key also adds the id to a fourth set, so removeOrderMarks and clearOrderMarks can
 * later find those keys and drop them. Notes, tips and other values are keyed by a prefix alone.
 * Every write is queued with apply, so it need not be on disk when the method returns.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * What the device remembers about the client's orders between launches: the ids of its orders
 * (all, the live ones and the ones it hid), and per order and taxi-company token the screens and
 * requests already done (created, rated, tips shown...), with a note, a time stamp and the tips.
 */
public class OrderApi {
    private static final String ORDER_IDS = "order_ids";
    private static final String LIVE_ORDER_IDS = "live_order_ids";
    private static final String HIDDEN_ORDER_IDS = "hidden_order_ids";
    private static final String MARKED_ORDER_IDS = "marked_order_ids";

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences("orders", Context.MODE_PRIVATE);
    }

    /**
     * For example, key("done", "42", "abc") gives "done:42:abc". removeOrderMarks finds these keys
     * by splitting on ":", so it matches a key only when neither the id nor the token contains a
     * colon of its own.
     */
    private static String key(String name, String id, String token) {
        return name + ":" + id + ":" + token;
    }

    /**
     * The set from getStringSet must not be modified in place, so callers get a fresh copy they
     * can change and write back.
     */
    private static Set<String> getSet(String name) {
        return new HashSet<>(prefs().getStringSet(name, Collections.<String>emptySet()));
    }

    private static void changeSet(String name, String value, boolean add) {
        Set<String> set = getSet(name);
        // add and remove return whether the set changed, so nothing is written when the value was
        // already present or already absent.
        if (add ? set.add(value) : set.remove(value)) {
            prefs().edit().putStringSet(name, set).apply();
        }
    }

    /**
     * Sorted, so the order server gets the ids oldest first.
     */
    private static List<Long> getIds(String name) {
        List<Long> ids = new ArrayList<>();
        for (String id : getSet(name)) {
            // Every entry is parsed as a long, so the sets read here must hold only decimal ids,
            // as saveOrderId and saveActiveOrderId write them.
            ids.add(Long.valueOf(id));
        }
        // The sort is numeric: {"10", "9"} gives [9, 10], whereas sorting the strings would put
        // "10" first.
        Collections.sort(ids);
        return ids;
    }

    private static void mark(String name, String id, String token) {
        prefs().edit().putBoolean(key(name, id, token), true).apply();
        // Recording the id here is what lets removeOrderMarks and clearOrderMarks find this key
        // later.
        changeSet(MARKED_ORDER_IDS, id, true);
    }

    private static boolean isMarked(String name, String id, String token) {
        return prefs().getBoolean(key(name, id, token), false);
    }

    public static void markOrderCreated(String id, String token) {
        mark("created", id, token);
    }

    public static void markOrderDone(String id, String token) {
        mark("done", id, token);
    }

    public static void markOrderSaved(String id, String token) {
        mark("saved", id, token);
    }

    public static boolean isOrderSaved(String id, String token) {
        return isMarked("saved", id, token);
    }

    public static void setOrderTag(String id, String token) {
        mark("tag", id, token);
    }

    public static boolean isOrderTagged(String id, String token) {
        return isMarked("tag", id, token);
    }

    public static void markPaymentShown(String id, String token) {
        mark("payment_shown", id, token);
    }

    public static boolean isPaymentShown(String id, String token) {
        return isMarked("payment_shown", id, token);
    }

    public static void markRatingShown(String id, String token) {
        mark("rating_shown", id, token);
    }

    public static boolean isRatingShown(String id, String token) {
        return isMarked("rating_shown", id, token);
    }

    public static void markDriverArrivedShown(String id, String token) {
        mark("driver_arrived_shown", id, token);
    }

    public static boolean isDriverArrivedShown(String id, String token) {
        return isMarked("driver_arrived_shown", id, token);
    }

    public static void markTipsShown(String id, String token) {
        mark("tips_shown", id, token);
    }

    public static void markCancelShown(String id, String token) {
        mark("cancel_shown", id, token);
    }

    public static void markTipsSent(String id, String token) {
        mark("tips_sent", id, token);
    }

    public static void markFeedbackSent(String id, String token) {
        mark("feedback_sent", id, token);
    }

    public static void setRatingSent(String id, String token, boolean sent) {
        prefs().edit().putBoolean(key("rating_sent", id, token), sent).apply();
        // Unlike mark, this stores false as well, and it records the id either way.
        changeSet(MARKED_ORDER_IDS, id, true);
    }

    public static void markOrderStatus(String status, String id, String token) {
        prefs().edit().putString(key("status", id, token), status).apply();
        changeSet(MARKED_ORDER_IDS, id, true);
    }

    public static void setOrderTimestamp(String id, String token, long timestamp) {
        prefs().edit().putLong(key("timestamp", id, token), timestamp).apply();
        changeSet(MARKED_ORDER_IDS, id, true);
    }

    /**
     * 0 when none was stored.
     */
    public static long getOrderTimestamp(String id, String token) {
        return prefs().getLong(key("timestamp", id, token), 0L);
    }

    public static boolean isOrderMarked(String id) {
        return getSet(MARKED_ORDER_IDS).contains(id);
    }

    /**
     * Forgets every mark of the order, whatever token it was stored with.
     */
    public static void removeOrderMarks(String id) {
        SharedPreferences.Editor editor = prefs().edit();
        // Notes and tips use two-part keys such as "note:42", so this loop leaves them in place.
        for (String key : prefs().getAll().keySet()) {
            if (key.split(":").length == 3 && key.split(":")[1].equals(id)) {
                editor.remove(key);
            }
        }
        // All matching keys go in one edit and one apply.
        editor.apply();
        changeSet(MARKED_ORDER_IDS, id, false);
    }

    public static void clearOrderMarks() {
        // getSet returns a copy, so when removeOrderMarks shrinks the stored set, this loop is
        // unaffected.
        for (String id : getSet(MARKED_ORDER_IDS)) {
            removeOrderMarks(id);
        }
    }

    public static void setOrderNote(String id, String note) {
        // The key holds only the order id, so getOrderNote returns the same note whatever token it
        // is given.
        prefs().edit().putString("note:" + id, note).apply();
    }

    /**
     * "" when none was stored.
     */
    public static String getOrderNote(String id, String token) {
        return prefs().getString("note:" + id, "");
    }

    public static void setTipsAmount(String id, double amount) {
        // For example, 50 is stored as "50.0", which getTipsAmount parses back.
        prefs().edit().putString("tips:" + id, String.valueOf(amount)).apply();
    }

    /**
     * 0 when none was stored.
     */
    public static double getTipsAmount(String id, String token) {
        return Double.parseDouble(prefs().getString("tips:" + id, "0"));
    }

    public static void setOrderValue(String key, String value) {
        prefs().edit().putString("value:" + key, value).apply();
    }

    /**
     * There is one key, so each call replaces the id stored before.
     */
    public static void setLastShownOrder(String id) {
        prefs().edit().putString("last_shown_order", id).apply();
    }

    public static void setLastOrderState(String state) {
        prefs().edit().putString("last_order_state", state).apply();
    }

    public static void saveOrderId(long id) {
        // The id is stored as its decimal string, e.g. 42 becomes "42", which is the form
        // isOrderKnown must be given.
        changeSet(ORDER_IDS, String.valueOf(id), true);
    }

    public static void removeOrderId(long id) {
        changeSet(ORDER_IDS, String.valueOf(id), false);
    }

    public static List<Long> getOrderIds() {
        return getIds(ORDER_IDS);
    }

    public static boolean isOrderKnown(String id) {
        return getSet(ORDER_IDS).contains(id);
    }

    public static void saveActiveOrderId(long id) {
        changeSet(LIVE_ORDER_IDS, String.valueOf(id), true);
    }

    public static void removeActiveOrderId(long id) {
        changeSet(LIVE_ORDER_IDS, String.valueOf(id), false);
    }

    public static List<Long> getLiveOrderIds() {
        return getIds(LIVE_ORDER_IDS);
    }

    public static Set<String> getHiddenOrderIds() {
        // The set is a copy, so changing it saves nothing; use addHiddenOrderId or
        // removeHiddenOrderId.
        return getSet(HIDDEN_ORDER_IDS);
    }

    public static void addHiddenOrderId(String id) {
        changeSet(HIDDEN_ORDER_IDS, id, true);
    }

    public static void removeHiddenOrderId(String id) {
        changeSet(HIDDEN_ORDER_IDS, id, false);
    }

    /**
     * The order is over for the device: it leaves every id list and its marks are dropped.
     */
    public static void removeOrder(Long id) {
        // Each list change is applied separately. A null id throws NullPointerException here, when
        // it is unboxed, before anything is removed.
        removeOrderId(id);
        removeActiveOrderId(id);
        removeHiddenOrderId(String.valueOf(id));
        removeOrderMarks(String.valueOf(id));
    }
}
