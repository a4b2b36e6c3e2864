/*
 * Defines the heartbeat messages for a MINA KeepAliveFilter: "0:0" is sent as a request and "0:1"
 * answers it, and incoming messages are recognised by equality with these strings.
 */
package com.quatetix.zhjy.android.v2.notify.client.heartbeat;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

public class KeepAliveMessageFactoryImpl implements KeepAliveMessageFactory {
	
	@Override
	public Object getRequest(IoSession session) {
		Object request = "0:0"; // 0:0代表请求心跳
		return request;
	}
	
	@Override
	public Object getResponse(IoSession session, Object request) {
		Object response = "0:1"; // 0:1代表响应心跳
		return response;
	}
	
	@Override
	public boolean isRequest(IoSession session, Object message) {
		return message.equals("0:0");
	}
	
	@Override
	public boolean isResponse(IoSession session, Object message) {
		return message.equals("0:1");
	}
}
