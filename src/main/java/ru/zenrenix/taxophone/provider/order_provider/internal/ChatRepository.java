package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import api.ApiClient;

import features.FeatureFlags;

import prefs.Preferences;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;

/**
 * An order's chat with its driver on the order server, and what the device remembers of it per
 * order and company: the last message received and read, whether the chat is open and whether
 * its messages are notified.
 */
public class ChatRepository {
    /**
     * The chat is asked for new messages every POLL_PERIOD ms, the first time after POLL_DELAY.
     */
    public static final long POLL_DELAY = 0L;
    public static final long POLL_PERIOD = 5000L;

    private Enum<?> workMode;

    private static String key(String name, long orderId, String token) {
        return "chat_" + name + "_" + orderId + "_" + token;
    }

    /**
     * The chat screen's mode: a running order's live chat or a past order's one.
     */
    public void setListener(Enum<?> workMode) {
        this.workMode = workMode;
    }

    public boolean isChatEnabled() {
        return FeatureFlags.isChatAllowed();
    }

    public int getMaxMessageLength() {
        int length = FeatureFlags.getChatMessageLength();
        return length > 0 ? length : 100;
    }

    private static JsonObject check(Response<JsonObject> response) throws IOException {
        JsonObject body = response != null ? response.body() : null;
        if (body == null) {
            throw new IOException();
        }
        int code = body.get("code").getAsInt();
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        return body;
    }

    /**
     * All the order's messages, oldest first.
     */
    public List<ChatMessage> loadMessages(String token, String vtmKey, long orderId) throws IOException {
        JsonObject body = check(ApiClient.getApi().getChatMessages(token, orderId));
        return new Gson().fromJson(body.getAsJsonObject("data").get("messages"),
                new TypeToken<List<ChatMessage>>() {
                }.getType());
    }

    /**
     * The driver's messages after the last one received.
     */
    public Long getUnreadCount(String token, String vtmKey, long orderId, long lastSeq) throws IOException {
        long count = 0;
        for (ChatMessage message : loadMessages(token, vtmKey, orderId)) {
            if (message.getId() > lastSeq && message.getSenderType() == ChatMessage.SenderType.DRIVER) {
                count++;
            }
        }
        return count;
    }

    public Boolean sendMessage(String token, String vtmKey, ChatMessage message, long orderId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("text", message.getText());
        JsonObject answer = check(ApiClient.getApi().sendChatMessage(token, body));
        message.setId(answer.getAsJsonObject("data").get("id").getAsLong());
        message.setStatus(ChatMessage.Status.SENT);
        return true;
    }

    public void setReadSeq(long seq, long orderId, String token) {
        Preferences.putLong(key("read", orderId, token), seq);
    }

    public long getLastReadSeq(long orderId, String token) {
        return Preferences.getLong(key("read", orderId, token));
    }

    public void setReceivedSeq(long seq, long orderId, String token) {
        Preferences.putLong(key("received", orderId, token), seq);
    }

    public long getLastReceivedSeq(long orderId, String token) {
        return Preferences.getLong(key("received", orderId, token));
    }

    public void setChatOpened(long orderId, String token, boolean opened) {
        Preferences.putBoolean(key("opened", orderId, token), opened);
    }

    public boolean isChatOpened(long orderId, String token) {
        return Preferences.getBoolean(key("opened", orderId, token), false);
    }

    public void enableNotifications(long orderId, String token) {
        Preferences.putBoolean(key("notify", orderId, token), true);
    }

    public void disableNotifications(long orderId, String token) {
        Preferences.putBoolean(key("notify", orderId, token), false);
    }

    /**
     * Forgets what was received, read and opened of the order's chat.
     */
    public void resetState(long orderId, String token) {
        for (String name : new String[]{"read", "received", "opened", "notify"}) {
            Preferences.remove(key(name, orderId, token));
        }
    }
}
