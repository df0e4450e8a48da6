/*
 * Reports whether the active network is currently connected, using the global Context from Utils.
 */
package com.veldato.module.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    // 当前是否有可用的网络连接
    public static boolean isConnected() {
        // Relies on Utils.init having run; before that, getContext returns null.
        ConnectivityManager cm = (ConnectivityManager) Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which gives false.
        return info != null && info.isConnected();
    }
}
