package com.quatetix.zhjy.android.v2.notify.client;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads lines for one worker generation until the version changes or the read fails.
 */
class MessageThread extends Thread {

	private static final Logger LOG = LoggerFactory
			.getLogger(MessageThread.class);

	private SocketNotifyClient notifyClient;

	private int version;

	public MessageThread(SocketNotifyClient notifyClient, int version) {
		this.notifyClient = notifyClient;
		this.version = version;
	}

	public void run() {
		try {
			while (version == notifyClient.getVersion()) {
				String responseMessage = notifyClient.receiveMessage();

				// readLine returns null at end of stream, which is treated as a lost connection.
				if (responseMessage == null) {
					throw new IOException();
				}

				if (responseMessage
						.equals(Constants.P_HEARTBEATREQUEST)) {
					notifyClient.sendMessage(Constants.P_HEARTBEATRESPONSE);
				} else if (responseMessage.equals(Constants.P_LOGIN_SUCCESSED)) {
					notifyClient.setLogined();
				} else if (responseMessage.equals(Constants.P_LOGIN_FAILED)) {
					// A rejected login retires the generation just as a broken link does.
					throw new IOException();
				} else if (responseMessage.length() > 10) {
					if (notifyClient.getPacketListener() != null) {
						notifyClient.getPacketListener().processPacket(
								responseMessage);
					}
				}
			}
		} catch (Exception e) {
			// Every failure ends in a conditional version bump, so other workers of the same
			// generation stop too.
			notifyClient.addVersion(version);
		}
	}
}
