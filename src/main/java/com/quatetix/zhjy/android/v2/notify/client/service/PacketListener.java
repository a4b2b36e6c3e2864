/*
 * Receives packet text; ClientHandler calls it when a "2:0" message arrives.
 */
package com.quatetix.zhjy.android.v2.notify.client.service;

public interface PacketListener {
	
	public void processPacket(String message);
}
