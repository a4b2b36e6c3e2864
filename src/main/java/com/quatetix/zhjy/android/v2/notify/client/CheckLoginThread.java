package com.quatetix.zhjy.android.v2.notify.client;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watchdog for a pending login. If LOGINING lasts too long, it retires the worker generation it
 * was started with.
 */
class CheckLoginThread extends Thread {

	private static final Logger LOG = LoggerFactory
			.getLogger(CheckLoginThread.class);

	private SocketNotifyClient notifyClient;

	private int version;

	public CheckLoginThread(SocketNotifyClient notifyClient, int version) {
		this.notifyClient = notifyClient;
		this.version = version;
	}

	public void run() {
		try {

			while (version == notifyClient.getVersion()) {
				if (notifyClient.isLoginning()) {
					// 5 * 1000 * 8 = 40000 ms, the same 40 s as IDELTIMEOUT.
					if ((new Date().getTime() - notifyClient.getLoginTime()) > Constants.CHECK_INTERVAL * 1000 * 8) {
						LOG.debug("当前时间:" + new Date().getTime());
						LOG.debug("登陆时间:" + notifyClient.getLoginTime());
						LOG.debug("登陆超时");
						throw new IOException("登陆超时");
					}
				}
				Thread.sleep(Constants.CHECK_INTERVAL * 1000);
			}
		} catch (Exception e) {
			// This only bumps the version if it is still current, so a stale watchdog cannot
			// cancel a newer login.
			notifyClient.addVersion(version);
		}

		// This runs after both a normal exit and a timeout, and wakes any thread waiting on the
		// client's monitor.
		synchronized (notifyClient) {
			notifyClient.notifyAll();
		}
	}
}
