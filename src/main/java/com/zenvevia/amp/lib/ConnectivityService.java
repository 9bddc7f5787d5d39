/*
 * Reports whether the device has an active, connected network, returning false when there is no
 * active network at all.
 */
package com.zenvevia.amp.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityService {
  public static boolean networkAvailable(Context context) {
    ConnectivityManager connectMgr = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNet = connectMgr.getActiveNetworkInfo();
    return (activeNet != null && activeNet.isConnected());
  }
}
