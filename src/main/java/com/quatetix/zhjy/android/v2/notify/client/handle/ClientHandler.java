/*
 * Handles events of the MINA session that carries the push connection. Each callback fetches the
 * NotifyClient stored on the session under the attribute "client" and does nothing when it is
 * absent. Opened, closed, idle and exception events are passed on to the client's
 * ConnectionListener. Received messages are read as short status strings that drive the login
 * state and packet delivery.
 */
package com.quatetix.zhjy.android.v2.notify.client.handle;

import com.quatetix.zhjy.android.v2.notify.client.NotifyClient;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientHandler extends IoHandlerAdapter {
	private static final Logger LOG = LoggerFactory.getLogger(ClientHandler.class);
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		NotifyClient notifyClient = (NotifyClient) session.getAttribute("client");
		if (notifyClient != null) {
			if (notifyClient.getConnectionListener() != null) {
				notifyClient.getConnectionListener().exceptionCaught(session, cause);
			}
		}
	}
	
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		//接收消息
		LOG.info("message = " + message);
		NotifyClient notifyClient = (NotifyClient) session.getAttribute("client");
		LOG.info("notifyClient = " + notifyClient);
		if (notifyClient != null) {
			// Messages are compared as strings: "1:0" means a failed login and drops the
			// connection, "1:1" marks the client logged in, and "2:0" signals a new message; any
			// other message is only logged.
			if (message.equals("1:0")) {
				LOG.info("messageReceived 登陆失败");
				notifyClient.disconnect();
			} else if (message.equals("1:1")) {
				LOG.info("messageReceived 登陆成功");
				notifyClient.setLogined(true);
			} else if (message.equals("2:0") && notifyClient.getPacketListener() != null) {
				LOG.info("messageReceived 处理消息");
				// The listener receives an empty string rather than any message text.
				notifyClient.getPacketListener().processPacket("");
			}
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		//发送消息
		super.messageSent(session, message);
	}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		//session关闭
		NotifyClient notifyClient = (NotifyClient) session.getAttribute("client");
		if (notifyClient != null) {
			if (notifyClient.getConnectionListener() != null) {
				notifyClient.getConnectionListener().sessionClosed(session);
			}
		}
	}
	
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		//连接空闲
		NotifyClient notifyClient = (NotifyClient) session.getAttribute("client");
		if (notifyClient != null) {
			if (notifyClient.getConnectionListener() != null) {
				// Logs the client's username before the idle event goes to the listener.
				LOG.info(notifyClient.getUsername());
				notifyClient.getConnectionListener().sessionIdle(session, status);
			}
 		}
	}
	
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		NotifyClient notifyClient = (NotifyClient) session.getAttribute("client");
		if (notifyClient != null) {
			if (notifyClient.getConnectionListener() != null) {
				notifyClient.getConnectionListener().sessionOpened(session);
			}
		}
	}
}
