package com.quatetix.zhjy.android.v2.notify.client;

import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.notify.client.handle.ClientHandler;
import com.quatetix.zhjy.android.v2.notify.client.heartbeat.KeepAliveMessageFactoryImpl;
import com.quatetix.zhjy.android.v2.notify.client.heartbeat.KeepAliveRequestTimeoutHandlerImpl;
import com.quatetix.zhjy.android.v2.notify.client.service.ConnectionListener;
import com.quatetix.zhjy.android.v2.notify.client.service.PacketListener;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.OrderedThreadPoolExecutor;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MINA-based text-line client with a keep-alive filter. connect and login are synchronized;
 * disconnect is not.
 */
public class NotifyClient {

	private static final Logger LOG = LoggerFactory
			.getLogger(NotifyClient.class);

	private String username;

	private NioSocketConnector connector;

	private IoSession session;

	private boolean connected;

	private boolean logined;

	private ExecutorService filterExecutor;

	private ConnectionListener connectionListener;

	private PacketListener packetListener;

	private IoHandler handler;

	public NotifyClient() {
		init();
	}

	public NotifyClient(String username) {
		this.username = username;
		init();
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		// Switching to a different name drops the current session. Going from null to a name, or
		// keeping the same name, leaves it open.
		if (this.username != null) {
			if (!this.username.equals(username)) {
				disconnect();
			}
		}
		this.username = username;
	}

	public boolean isLogined() {
		return logined;
	}

	public void setLogined(boolean logined) {
		this.logined = logined;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	public PacketListener getPacketListener() {
		return this.packetListener;
	}

	public void setPacketListener(PacketListener packetListener) {
		this.packetListener = packetListener;
	}

	public void removePacketListener() {
		this.packetListener = null;
	}

	private void init() {

		this.connector = new NioSocketConnector();
		// The ordered executor keeps one session's events in order while running them off the I/O
		// thread.
		this.filterExecutor = new OrderedThreadPoolExecutor();
		this.handler = new ClientHandler();

		// The filters run in the order added: executor, logging, line codec, heartbeat. The
		// heartbeat filter therefore sees decoded strings.
		this.connector.getFilterChain().addLast(
				"threadPool",
				new ExecutorFilter(this.filterExecutor));
		this.connector.getFilterChain().addLast("log", new LoggingFilter());
		this.connector.getFilterChain().addLast(
				"code",
				new ProtocolCodecFilter(new TextLineCodecFactory()));

		// Both-idle time is 40 s, the same as IDELTIMEOUT.
		this.connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE,
				Constants.IDELTIMEOUT);
		KeepAliveMessageFactory heartBeatFactory = new KeepAliveMessageFactoryImpl();
		KeepAliveRequestTimeoutHandler heartBeatHandler = new KeepAliveRequestTimeoutHandlerImpl();
		KeepAliveFilter heartBeat = new KeepAliveFilter(heartBeatFactory,
				IdleStatus.BOTH_IDLE, heartBeatHandler);

		// The heartbeat fires every 15 s, which is HEARTBEATRATE.
		heartBeat.setRequestInterval(Constants.HEARTBEATRATE);
		// This is TCP SO_KEEPALIVE, independent of the heartbeat filter above.
		this.connector.getSessionConfig().setKeepAlive(true);
		this.connector.getFilterChain().addLast("heartbeat", heartBeat);
		this.connector.setHandler(handler);
	}

	public synchronized void connect() {
		
		LOG.debug("connected" + connected);
		
		if (!connected) {

			ConnectFuture conectFuture = this.connector
					.connect(new InetSocketAddress(Constant.HTTP.IPADDRESS, Constant.HTTP.NOTIFY_PORT));

			// Waits at most 20 s. If that runs out before the connection completes, the attempt is
			// cancelled, session stays null and connected stays false.
			if (!conectFuture.awaitUninterruptibly(20, TimeUnit.SECONDS)) {
				conectFuture.cancel();
			}
			session = conectFuture.getSession();
			if (session != null) {
				connected = true;
				LOG.info(Constant.HTTP.IPADDRESS + " " + Constant.HTTP.NOTIFY_PORT + " 客户端已连接上！");
				// Stores this client on the session under CLIENT so session-level code can reach
				// it.
				session.setAttribute(Constants.CLIENT, this);
			}
		}
	}

	public synchronized void login() {
		LOG.debug("logined" + logined);
		
		// connect must have succeeded first; session is dereferenced without a null check.
		if (!logined) {
			WriteFuture writeFuture = session.write(Constants.P_LOGIN_PREFIX
					+ this.getUsername());
			// This waits only for the write to finish, up to 20 s. logined is not set here.
			writeFuture.awaitUninterruptibly(20, TimeUnit.SECONDS);
		}
	}

	/**
	 * Clears both flags before closing. close(true) closes immediately without flushing queued
	 * writes. session keeps its old reference until the next connect replaces it.
	 */
	public void disconnect() {
		if (session != null) {
			this.setConnected(false);
			this.setLogined(false);
			session.close(true);
		}
	}

}
