/*
 * Answers connectivity questions from the ConnectivityManager's active network, using an
 * application context that setContext provides once. Before that call both checks return false.
 */
package com.evlalor.thebestofalanwalker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a network, and whether it is Wi-Fi. */
public class NetworkStatus {
    /** The application's context, handed over once at start; until then there is no network. */
    private static volatile Context context;

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        // The volatile field is read once so that a concurrent setContext can't change it between
        // the null check and its use.
        Context c = context;
        if (c == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
