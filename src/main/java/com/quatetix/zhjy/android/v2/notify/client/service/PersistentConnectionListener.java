/*
 * Reconnects the push client when its session fails or closes, by disconnecting the current
 * NotifyClient and asking the SocketManager to connect again. An opened session marks the client
 * connected, and idle events are ignored.
 */
package com.quatetix.zhjy.android.v2.notify.client.service;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentConnectionListener implements ConnectionListener {
  private static final Logger LOG = LoggerFactory.getLogger(PersistentConnectionListener.class);

  private SocketManager socketManager;

  public PersistentConnectionListener(SocketManager socketManager) {
    this.socketManager = socketManager;
  }

  @Override
  public void sessionIdle(IoSession session, IdleStatus status) {
	  
  }

  @Override
  public void exceptionCaught(IoSession session, Throwable cause) {
    // Disconnect failures are swallowed, so a failed disconnect does not stop the reconnect below.
    try {
      this.socketManager.getNotifyClient().disconnect();
    } catch (Exception e) {
      // ignore
    }
    this.socketManager.connect();
  }

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		try {
			this.socketManager.getNotifyClient().disconnect();
		} catch (Exception e) {
			// ignore
		}
		this.socketManager.connect();
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		this.socketManager.getNotifyClient().setConnected();
	}
}
