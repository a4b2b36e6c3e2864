package com.quatetix.zhjy.android.v2.notify.client.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络变化广播接收者：网络可用时上线并连接，断开时下线并断开连接
 */
public class ConnectivityReceiver extends BroadcastReceiver {

  private static final Logger LOG = LoggerFactory.getLogger(ConnectivityReceiver.class);

  private SocketManager socketManager;

  public ConnectivityReceiver(SocketManager socketManager) {
    this.socketManager = socketManager;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    LOG.debug("ConnectivityReceiver.onReceive()...");
    ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    if (networkInfo != null && networkInfo.isConnected()) {
      LOG.debug("Network connected");
      socketManager.setOnline(true);
      socketManager.connect();
    } else {
      LOG.debug("Network unavailable");
      socketManager.setOnline(false);
      socketManager.getNotifyClient().disconnect();
    }
  }

}
