/*
 * Base activity that tracks connectivity in two ways. A ConnectivityReceiver is registered for
 * connectivity-change broadcasts, and a subscription to DataProvider's network state updates
 * networkEnabled and calls the onNetworkRestored or onNetworkLost hook. startNetworkMonitoring
 * sets both up; stopNetworkMonitoring unregisters the receiver and calls e() on the subscription.
 * isOnline combines the last reported state with a live check of the connection types.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import logging.ErrorReporter;

import network.DataProvider;

import receivers.ConnectivityReceiver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Базовое Activity с отслеживанием изменения сетевого подключения.
 */
public class NetworkAwareActivity extends InitialRedirectActivity {
    private s8.b_2 networkSubscription;
    //Обновляется подпиской на состояние сети.
    private boolean networkEnabled = true;
    private ConnectivityReceiver connectivityReceiver;

    /**
     * Проверяет наличие активных подключений к сети.
     *
     * @return наличие хоть одного доступного типа соединения
     */
    private boolean hasNetworkConnection() {
        // Counts only connected networks whose type name is WIFI or MOBILE, ignoring case. For
        // example, a device connected only over Ethernet returns false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();

        boolean hasWIFI = false;
        boolean hasMOBILE = false;

        for (NetworkInfo networkInfo : networkInfos) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI"))
                if (networkInfo.isConnected())
                    hasWIFI = true;
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                if (networkInfo.isConnected())
                    hasMOBILE = true;
        }

        return hasWIFI || hasMOBILE;
    }

    /**
     * Проверка состояния сети. Проверяется ли возможность обмена с сетью и проверка сетевого соединения.
     *
     * @return наличие сети
     */
    public boolean isOnline() {
        // networkEnabled starts true, so before the first state arrives the result depends only on
        // the live connection check.
        return networkEnabled && hasNetworkConnection();
    }

    private void onNetworkStateChanged(Boolean enabled) throws Exception {
        // The state is stored before the hooks run, so isOnline already reflects it inside them.
        networkEnabled = enabled;
        if (enabled)
            onNetworkRestored();
        else
            onNetworkLost();
    }

    /**
     * Empty by default; subclasses override these two hooks to react to state changes.
     */
    protected void onNetworkRestored() {
        // to be overridden
    }

    protected void onNetworkLost() {
        // to be overridden
    }

    @Override
    protected void restartApp() {
        // Builds a task-restarting intent for the launcher activity, starts it, then ends the
        // process with status 0. If no package manager or launch intent is available, nothing
        // happens.
        PackageManager pm = getApplicationContext().getPackageManager();
        if (pm != null) {
            Intent intent = pm.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                ComponentName componentName = intent.getComponent();
                Intent mainIntent = Intent.makeRestartActivityTask(componentName);
                startActivity(mainIntent);
                Runtime.getRuntime().exit(0);
            }
        }
    }

    private static void logError(Throwable error) throws Exception {
        ErrorReporter.getInstance().report(error);
    }

    private void subscribeNetworkState() {
        // The source is given a new-thread scheduler and the main-thread scheduler.
        // onNetworkStateChanged handles each value, and logError passes errors to ErrorReporter.
        networkSubscription = DataProvider.getInstance().observeNetworkState()
                .a0(Schedulers.newThread())
                .S(AndroidSchedulers.mainThread())
                .t()
                .X(this::onNetworkStateChanged, NetworkAwareActivity::logError);
    }

    protected void startNetworkMonitoring() {
        // The null check means repeated calls register the receiver and subscribe only once, until
        // stopNetworkMonitoring clears the receiver.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(connectivityReceiver, intentFilter);
            subscribeNetworkState();
        }
    }

    protected void stopNetworkMonitoring() {
        if (connectivityReceiver != null) {
            // The field is nulled so a later startNetworkMonitoring registers again.
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (networkSubscription != null)
            networkSubscription.e();
    }

}
