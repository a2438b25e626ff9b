package com.vellelin.terbaik.myapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    static boolean isConnected() {
        Context application = currentApplication();
        if (application == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * ActivityThread.currentApplication() is hidden API; reflection on it is the only static way
     * to reach the running Application without a Context.
     */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
