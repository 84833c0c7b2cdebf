/*
 * Pushes the device's current network availability into DataProvider whenever this broadcast
 * arrives.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import application.ApplicationProvider;

import network.DataProvider;

/**
 * Hands each connectivity change on to DataProvider.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not read; availability is checked afresh from the context, so every
        // broadcast sets the flag to the present state.
        DataProvider.getInstance().setNetworkEnabled(ApplicationProvider.getInstance().isNetworkAvailable(context));
    }
}
