/*
 * Runs an order request started from a push notification. onStartCommand reads the push extras and
 * notification id, and requestOrder parses order_id. When the id is positive it loads the VTM
 * group if no key is stored, then cancels that order off the main thread. On the main thread,
 * onSuccess or onError removes the notification and hands the outcome to the shared result subject
 * from PushHelper. The pendingRequests counter keeps the service alive until every started request
 * has finished.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import vtm.VtmGroupProvider;

import push.PushHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import io.reactivex.Completable;

import p9.b_2;

import io.reactivex.schedulers.Schedulers;

import logging.ErrorReporter;

import app.order.OrderManager;

public class SendRequestFromNotifyService extends Service {

    private Disposable subscription;
    /**
     * Taken from PushHelper once, when the service is created, and may be null.
     */
    private final b_2<Boolean> resultSubject = PushHelper.getInstance().getRequestResultSubject();
    private Map<String, String> extras;
    private int notifyId;
    /**
     * Raised per request in requestOrder and lowered in onSuccess and onError, and stopSelf runs
     * when it reaches 0.
     */
    private int pendingRequests;

    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // When the intent or its bundle is null, the fields keep their values from the
                // previous start.
                this.extras = (HashMap<String, String>) extras.get("ru.zenrenix.taxophone.push_extra");
                notifyId = extras.getInt("NOTIFY ID");
            }
        }

        requestOrder();
        // The service is not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*
    Отправка запроса по заказу из уведомления
     */
    private void requestOrder() {
        long orderId = getOrderId();
        if (orderId > 0){
            // Captures the extras and notification id now, because a later start can overwrite the
            // fields before this request completes.
            final Map<String, String> requestExtras = extras;
            final int requestNotifyId = notifyId;
            pendingRequests++;
            // andThen starts the cancel only after the key load completes, and a failed load skips
            // the cancel and goes straight to onError.
            subscription = getPaymentRequest()
                    .andThen(OrderManager.getInstance().cancelOrderById(orderId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        extras = requestExtras;
                        notifyId = requestNotifyId;
                        onSuccess();
                    }, e -> {
                        notifyId = requestNotifyId;
                        onError(e);
                    });
        } else if (pendingRequests == 0) {
            // With no valid order id the service stops only when no earlier request is still
            // running.
            stopSelf();
        }
    }

    private Completable getPaymentRequest() {
        if (TextUtils.isEmpty(VtmGroupProvider.getInstance().getVtmKey())) {
            return VtmGroupProvider.getInstance().loadVtmGroup(true);
        } else {
            return Completable.complete();
        }
    }

    private long getOrderId() {
        long orderId = 0;
        // A missing, empty or unparsable order_id gives 0. For example, "42" gives 42, while "abc"
        // is logged and gives 0.
        if (extras != null && !extras.isEmpty()) {
            String orderExtra = extras.get("order_id");
            if (orderExtra != null && !orderExtra.isEmpty()) {
                try {
                    orderId = Long.parseLong(orderExtra);
                } catch (NumberFormatException e) {
                    ErrorReporter.getInstance().logException(e);
                }
            }
        }

        return orderId;
    }

    /**
     * The notification is removed and the keys are stored before success is signalled, then the
     * service stops itself once no other request is pending.
     */
    private void onSuccess() {
        PushHelper.getInstance().cancelNotification(notifyId);
        sendOrderKeys();

        if (resultSubject != null) {
            resultSubject.c(true);
        }

        pendingRequests--;
        if (pendingRequests == 0) {
            stopSelf();
        }
    }

    private void sendOrderKeys() {
        if (extras != null && !extras.isEmpty()) {
            String orderId = extras.get("order_id");
            // The vtm_key value may be absent, and it is then passed on as null.
            String orderData = extras.get("vtm_key");
            if (orderId != null && !orderId.isEmpty()) {
                OrderManager.getInstance().setOrderValue(orderId, orderData);
            }
        }
    }

    /*
    Обработка ошибки запроса
     */
    private void onError(Throwable e) {
        // The failure path also removes the notification and stops the service once nothing is
        // pending, so neither is left behind.
        if (resultSubject != null) {
            resultSubject.c(false);
        }

        ErrorReporter.getInstance().logException(e);
        PushHelper.getInstance().cancelNotification(notifyId);
        pendingRequests--;
        if (pendingRequests == 0) {
            stopSelf();
        }
    }
}
