/*
 * Called by the MINA KeepAliveFilter when a heartbeat request gets no response in time; it takes
 * no action on the session.
 */
package com.quatetix.zhjy.android.v2.notify.client.heartbeat;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;

public class KeepAliveRequestTimeoutHandlerImpl implements KeepAliveRequestTimeoutHandler{
	
	@Override
	public void keepAliveRequestTimedOut(KeepAliveFilter filter, IoSession session) throws Exception {
	}
}
