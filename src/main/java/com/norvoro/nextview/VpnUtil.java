/*
 * Reports whether the current default network carries VPN transport, returning false when the
 * connectivity service, the active network or its capabilities are unavailable.
 */
package com.norvoro.nextview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class VpnUtil {

    public static boolean isVpnConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
                // Only the active network's capabilities are checked.
                return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
        }
        return false;
    }
}
