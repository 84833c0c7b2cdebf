package push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import androidx.core.app.NotificationCompat;

import api.ApiClient;

import app.orders.PushPrefs;

import com.google.gson.JsonObject;

import com.google.firebase.messaging.RemoteMessage;

import p8.t_2;
import p9.b_2;

import ru.zenrenix.taxophone.R;
import retrofit2.Response;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.push_provider.internal.service.SendRequestFromNotifyService;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;

import vtm.VtmGroupProvider;

/**
 * The push the app was opened from, until the start screens have routed it. A push is a map of
 * strings: its "type" says what it is about, "order_id", "vtm_key", "bundle_id" and "client_id"
 * what it refers to.
 */
public class PushHelper {
    private static final String TYPE_ORDER = "order";
    private static final String TYPE_ORDER_STATUS = "order_status";
    private static final String TYPE_SELECT_CREW = "select_crew";
    private static final String TYPE_AUTO_SELECT_CREW = "auto_select_crew";
    private static final String TYPE_CURRENT_ORDERS = "current_orders";
    private static final String TYPE_ORDERS_HISTORY = "orders_history";
    private static final String TYPE_NEWS = "news";
    private static final String TYPE_BALANCE = "balance";
    private static final String TYPE_BONUS = "bonus";
    private static final String TYPE_COMPANY_BALANCE = "company_balance";
    private static final String TYPE_CARD_BALANCE = "card_balance";
    private static final String TYPE_AUTH = "auth";
    private static final String TYPE_SHARING = "sharing";
    private static final String TYPE_SPECIAL_TRANSPORT = "special_transport";

    private static final String CHANNEL_ID = "push";
    private static final String EXTRA_PUSH = "ru.zenrenix.taxophone.push_extra";

    private static final PushHelper instance = new PushHelper();
    private int nextNotifyId = 1;

    private final b_2<Boolean> requestResultSubject = b_2.j0();

    private Map<String, String> data;
    private String type;
    private boolean processed;
    private boolean vtmSwitched;

    public static PushHelper getInstance() {
        return instance;
    }

    public Map<String, String> getPushData() {
        return data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public boolean hasPushData() {
        return data != null && !data.isEmpty();
    }

    /**
     * A new push: it is not yet processed and has not switched the company.
     */
    public void setPushData(Map<String, String> pushData) {
        data = pushData;
        processed = false;
        vtmSwitched = false;
    }

    /**
     * A push that came while the app runs becomes the push to route.
     */
    public void handleMessage(RemoteMessage message) {
        setPushData(message.getData());
        setPushType(value("type"));
        showNotification(new HashMap<>(message.getData()));
    }

    /**
     * The push as a notification with its "title" and "body": tapping it opens PushActivity with
     * the push's data; an order push also gets a button that cancels the order from the
     * notification (SendRequestFromNotifyService).
     */
    private void showNotification(HashMap<String, String> push) {
        Context context = TaxophoneApplication.instance();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        int notifyId = nextNotifyId++;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent open = new Intent(context, PushActivity.class).putExtra(EXTRA_PUSH, push);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(push.get("title"))
                .setContentText(push.get("body"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, notifyId, open, flags));
        if (isOrderPush() && !TextUtils.isEmpty(getOrderId())) {
            Intent cancel = new Intent(context, SendRequestFromNotifyService.class)
                    .putExtra(EXTRA_PUSH, push).putExtra("NOTIFY ID", notifyId);
            notification.addAction(0, context.getString(R.string.push_cancel_order),
                    PendingIntent.getService(context, notifyId, cancel, flags));
        }
        manager.notify(notifyId, notification.build());
    }

    public void setData(Map<String, String> pushData) {
        setPushData(pushData);
    }

    public void setPushType(String pushType) {
        type = pushType;
    }

    public void setType(String pushType) {
        setPushType(pushType);
    }

    public void clearPushData() {
        setPushData(null);
        type = null;
    }

    private String value(String key) {
        return data != null ? data.get(key) : null;
    }

    /**
     * The type set for the push, or else the one its data carries.
     */
    private boolean isType(String expected) {
        return expected.equals(type != null ? type : value("type"));
    }

    public String getOrderId() {
        return value("order_id");
    }

    public String getVtmKey() {
        return value("vtm_key");
    }

    public String getVtmId() {
        return getVtmKey();
    }

    public String getBundleId() {
        return value("bundle_id");
    }

    /**
     * An order push opens its order, and so do the pushes asking to pick a crew for it.
     */
    public boolean isOrderPush() {
        return isType(TYPE_ORDER) || isType(TYPE_ORDER_STATUS) || isCrewSelectPush() || isAutoSelectPush();
    }

    public boolean isOrderStatusPush() {
        return isType(TYPE_ORDER_STATUS);
    }

    public boolean isCrewSelectPush() {
        return isType(TYPE_SELECT_CREW);
    }

    public boolean isAutoSelectPush() {
        return isType(TYPE_AUTO_SELECT_CREW);
    }

    public boolean isAutoSelectCrew() {
        return isAutoSelectPush();
    }

    public boolean isCurrentOrdersPush() {
        return isType(TYPE_CURRENT_ORDERS);
    }

    public boolean isOrdersHistoryPush() {
        return isType(TYPE_ORDERS_HISTORY);
    }

    public boolean isNewsPush() {
        return isType(TYPE_NEWS);
    }

    public boolean hasUnreadNews() {
        return isNewsPush();
    }

    public boolean isBalancePush() {
        return isType(TYPE_BALANCE);
    }

    public boolean isBonusPush() {
        return isType(TYPE_BONUS);
    }

    public boolean isCompanyBalancePush() {
        return isType(TYPE_COMPANY_BALANCE);
    }

    public boolean isCardBalancePush() {
        return isType(TYPE_CARD_BALANCE);
    }

    public boolean isAuthPush() {
        return isType(TYPE_AUTH);
    }

    public boolean isSharingPush() {
        return isType(TYPE_SHARING);
    }

    public boolean isSpecialTransportPush() {
        return isType(TYPE_SPECIAL_TRANSPORT);
    }

    /**
     * True when the push names a company other than the current one.
     */
    public boolean isForOtherVtm() {
        String vtmKey = getVtmKey();
        return !TextUtils.isEmpty(vtmKey) && !vtmKey.equals(VtmGroupProvider.getInstance().getVtmKey());
    }

    public boolean needsVtmSwitch() {
        return isForOtherVtm();
    }

    public boolean canOpenOrder() {
        return !processed && !TextUtils.isEmpty(getOrderId());
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setHandled(boolean handled) {
        processed = handled;
    }

    public boolean isVtmSwitched() {
        return vtmSwitched;
    }

    public void setVtmSwitched(boolean switched) {
        vtmSwitched = switched;
    }

    public String getLastPushToken() {
        return PushPrefs.getPushToken();
    }

    public void cancelNotification(int notifyId) {
        NotificationManager manager = (NotificationManager) TaxophoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notifyId);
        }
    }

    /**
     * Tells whoever waits whether the request a notification's button sent went through.
     */
    public b_2<Boolean> getRequestResultSubject() {
        return requestResultSubject;
    }

    /**
     * Tells the push service the device no longer gets this client's pushes. With ignoreResult, a
     * refusal or no answer still gives true.
     */
    public t_2<Boolean> unregisterPush(String pushToken, boolean ignoreResult) {
        return t_2.o(() -> {
            JsonObject device = new JsonObject();
            device.addProperty("push_token", pushToken);
            Response<JsonObject> response = ApiClient.getInstance().unregisterDevice(device);
            return ignoreResult || response != null && response.isSuccessful();
        });
    }

    public void clearPushToken() {
        PushPrefs.setPushToken(null);
    }
}
