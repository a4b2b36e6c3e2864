/*
 * Turns a packet from the push connection into a SHOW_NOTIFICATION broadcast. The broadcast
 * carries a fixed title, the packet text as the message and an empty URI. NotificationReceiver,
 * registered by NotificationService, receives it and parses the message as JSON.
 */
package com.quatetix.zhjy.android.v2.notify.client.service;

import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationPacketListener implements PacketListener {
	private static final Logger LOG = LoggerFactory.getLogger(NotificationPacketListener.class);
	private final SocketManager sockManager;
	
	public NotificationPacketListener(SocketManager sockManager) {
		this.sockManager = sockManager;
	}
	
	@Override
	public void processPacket(String message) {
		
		LOG.debug("Socket Message:" + message);
		LOG.debug("NotificationPacketListener.processPacket()...");
		String notificationTitle = "智慧教育";
		String notificationMessage = message;
		String notificationUri = "";
		Intent broadcastIntent = new Intent("com.quatetix.zhjy.v2.notify.client.SHOW_NOTIFICATION");
		// Limiting the broadcast to this app's package, and to receivers holding
		// NotificationService.PERMISSION, keeps other apps from receiving the pushed message.
		broadcastIntent.setPackage(this.sockManager.getContext().getPackageName());
		broadcastIntent.putExtra("NOTIFICATION_TITLE", notificationTitle);
		broadcastIntent.putExtra("NOTIFICATION_MESSAGE", notificationMessage);
		broadcastIntent.putExtra("NOTIFICATION_URI", notificationUri);
		this.sockManager.getContext().sendBroadcast(broadcastIntent, NotificationService.PERMISSION);
	}
}
