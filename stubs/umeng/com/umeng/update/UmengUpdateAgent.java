/*
 * Stand-in: a plain stand-in for the umeng update service, which can't be had. It is not that
 * library: it never asks anyone and always answers "no update" (status 1).
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Checks for a new version of the app. This stand-in knows of no newer version: after
 * update(context) it answers status 1 ("no update") to the listener, on the main thread and
 * later, so a listener set right after update() still gets the answer.
 */
public class UmengUpdateAgent {
	private static UmengUpdateListener updateListener;

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/** Nothing is ever downloaded here, so the Wi-Fi-only setting changes nothing. */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	/** There is never an update to pop up, so this setting changes nothing. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				updateListener.onUpdateReturned(1, null);
			}
		});
	}

	/** Never reached: this stand-in never reports an update (status 0). */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
