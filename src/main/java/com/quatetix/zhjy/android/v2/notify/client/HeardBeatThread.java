package com.quatetix.zhjy.android.v2.notify.client;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends heartbeats and detects a silent link for one worker generation.
 */
class HeardBeatThread extends Thread {

	private static final Logger LOG = LoggerFactory
			.getLogger(HeardBeatThread.class);

	private SocketNotifyClient notifyClient;

	private int version;

	public HeardBeatThread(SocketNotifyClient notifyClient, int version) {
		this.notifyClient = notifyClient;
		this.version = version;
	}

	public void run() {
		try {
			while (version == notifyClient.getVersion()) {
				if (notifyClient.isConnected()) {
					// If no line has been read for more than 40 s, the thread throws, which
					// retires the whole generation.
					if ((new Date().getTime() - notifyClient.getReponseTime()) > Constants.CHECK_INTERVAL * 1000 * 8) {
						throw new IOException();
					}

					// A request is sent once nothing has been written for more than 15 s.
					if ((new Date().getTime() - notifyClient.getRequestTime()) > Constants.CHECK_INTERVAL * 1000 * 3) {
						notifyClient.sendMessage(Constants.P_HEARTBEATREQUEST);
					}
				}
				// Checks run only every 5 s, so either limit can be overrun by up to 5 s.
				Thread.sleep(Constants.CHECK_INTERVAL * 1000);
			}
		} catch (Exception e) {
			notifyClient.addVersion(version);
		}

	}
}
