/*
 * Network checks that return true or false and show the same warning toast on each failing path,
 * so callers need not report the failure themselves.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * @ClassName: NetConnnection
 * @Description: 检测网络连接的工具类
 * 
 * 
 */
public class NetConnnection {

	/**
	 * 判断wifi连接
	 */
	public static boolean isWifiActive(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// A null WifiInfo counts as IP 0. Wifi is active only when it is switched on and has an
		// address.
		int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
		if (wifiManager.isWifiEnabled() && ipAddress != 0) {
			return true;
		}else{
			Utils.showToast(context, "您的网络连接好象有问题，检查下吧！");
		}
		return false;
	}

	/**
	 * 判断网络是畅通
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			Utils.showToast(context, "您的网络连接好像有问题，检查下吧！");
		} else {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info == null) {
				
				Utils.showToast(context, "您的网络连接好像有问题，检查下吧！");
			} else if (info.isAvailable()) {
				return true;
			} else {
				Utils.showToast(context, "您的网络连接好像有问题，检查下吧！");
			}
		}
		return false;
	}
}
