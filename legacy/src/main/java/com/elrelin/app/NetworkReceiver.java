/*
 * Receives connectivity broadcasts and tells the listener passed at construction whether the
 * active network is connected.
 */
package com.elrelin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {

    private final INetworkSateListener listener;

    public NetworkReceiver(INetworkSateListener listener) {
        this.listener = listener;
    }

    /** Called on every connectivity change: tells the listener whether the device is now connected **/
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no active network, NetworkInfo is null, which is reported as disconnected.
        listener.connectionStateUpdated(networkInfo != null && networkInfo.isConnected());
    }
}
