package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import logging.ErrorReporter;

import java.util.Map;
import java.util.Set;

import push.PushHelper;

import app.orders.PushPrefs;

public class FcmMsgListenerService extends FirebaseMessagingService {

    /**
     * Получение пуша: логирование данных и передача на обработку
     *
     * @param message  - наш сырой пуш
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Logs before handing off, so the raw data is recorded even if handling fails.
        logData(message.getData());
        saveMessage(message);
    }

    // Проверка, что токен изменился
    private boolean isNewToken(String token) {
        // True only when a previous token is stored and differs. The first token ever received is
        // not treated as new, so push data is kept. token must be non-null.
        boolean newToken = false;

        String lastToken = PushHelper.getInstance().getLastPushToken();

        if (lastToken != null  && !lastToken.isEmpty() && !token.isEmpty() && !lastToken.equals(token)) {
            newToken = true;
        }

        return newToken;
    }

    // Логируем данные пуша
    private void logData(Map<String, String> data) {
        if (data != null && !data.isEmpty()) {
            StringBuilder logMessage = new StringBuilder();

            Set<String> tags = data.keySet();
            for (String tag: tags) {
                String value = data.get(tag);

                logMessage.append(tag);
                logMessage.append("->");
                logMessage.append(value);
                logMessage.append(", ");
            }

            ErrorReporter.getInstance().log(FcmMsgListenerService.class, "PUSH_API", logMessage.toString());
        }
    }

    // Сброс данных о прошлых пушах
    private void resetPushState() {
        PushHelper.getInstance().clearPushData();
    }

    // Смена токена
    @Override
    public void onNewToken(String token) {
        // Both branches store the token. Only a changed token clears the processed flag, forcing
        // it to be sent again, and drops old push data.
        if (isNewToken(token)) {
            // Сброс флага отправки токена
            PushPrefs.setPushTokenProcessed(false);

            // Запоминание текущего токена и сброс данных о прошлых пушах
            PushPrefs.setPushToken(token);
            resetPushState();
        } else {
            PushPrefs.setPushToken(token);
        }
    }

    /**
     * Передать сообщение на обработку
     */
    public void saveMessage(RemoteMessage message) {

        PushHelper.getInstance().handleMessage(message);
    }

}
