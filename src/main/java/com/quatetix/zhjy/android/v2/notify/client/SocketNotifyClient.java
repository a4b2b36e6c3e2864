package com.quatetix.zhjy.android.v2.notify.client;

import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.notify.client.service.PacketListener;
import com.quatetix.zhjy.android.v2.notify.client.service.SocketManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain-socket client. Each login starts a heartbeat thread, a reader thread and a login watchdog,
 * all tagged with the current version. A version change stops all three.
 */
public class SocketNotifyClient {

	private static final Logger LOG = LoggerFactory
			.getLogger(SocketNotifyClient.class);

	private BufferedReader in;

	private DataOutputStream out;

	private Socket socket;

	private String username;

	private PacketListener packetListener;

	/**
	 * The worker generation number. A thread keeps looping only while this equals the value it was
	 * started with.
	 */
	private AtomicInteger version = new AtomicInteger(0);

	private long requestTime = new Date().getTime();

	private long reponseTime = new Date().getTime();

	private long loginTime = new Date().getTime();

	/**
	 * Holds NONE, CONNECTED, LOGINING or LOGINED, and is written from several threads.
	 */
	private int status = Constants.NONE;
	public SocketManager socketManager = null;

	public SocketNotifyClient(SocketManager socketManager) {
		this.socketManager = socketManager;
	}
	

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		if (this.username != null) {
			if (!this.username.equals(username)) {
			}
		}
		this.username = username;
	}

	public int getStatus() {
		return status;
	}

	public boolean isLogined() {
		return status == Constants.LOGINED;
	}

	public void setLogined() {
		status = Constants.LOGINED;
	}

	public boolean isLoginning() {
		return status == Constants.LOGINING;
	}

	public void setLoginning() {
		status = Constants.LOGINING;
	}

	public boolean isConnected() {
		return status >= Constants.CONNECTED;
	}

	public void setConnected() {
		status = Constants.CONNECTED;
	}

	public boolean isNone() {
		return status == Constants.NONE;
	}

	public void setNone() {
		status = Constants.NONE;
	}

	public PacketListener getPacketListener() {
		return this.packetListener;
	}

	public void setPacketListener(PacketListener packetListener) {
		this.packetListener = packetListener;
	}

	public long getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}

	public long getReponseTime() {
		return reponseTime;
	}

	public void setReponseTime(long reponseTime) {
		this.reponseTime = reponseTime;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	public int getVersion() {
		return version.get();
	}

	/**
	 * Unconditional bump, used by login to retire every older generation.
	 */
	public void addVersion() {
		version.incrementAndGet();
	}

	// Bumping the version makes the worker threads started for it stop.
	public synchronized void addVersion(int curVersion) {
		// The compare and increment happen under one lock, so workers that fail together bump the
		// version only once.
		if (curVersion == version.get()) {
			version.incrementAndGet();
		}
	}

	public synchronized void connect() throws Exception {
		LOG.debug("connect status:" + status);

		// Opens a socket only from NONE. Resetting both timestamps keeps the heartbeat from timing
		// out at once on stale values.
		if (!isConnected()) {
			socket = new Socket(Constant.HTTP.IPADDRESS, Constant.HTTP.NOTIFY_PORT);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new DataOutputStream(socket.getOutputStream());

			requestTime = new Date().getTime();
			reponseTime = new Date().getTime();

			setConnected();
		}
	}

	public synchronized void login() throws Exception {

		LOG.debug("login status:" + status);

		// Guards against a second login starting a duplicate set of workers.
		if (isLogined() || isLoginning()) {
			return;
		}

		// The bump must come before the threads start, so they capture the new value and the old
		// workers exit at their next check.
		addVersion();
		setLoginning();

		// CheckLoginThread measures its 40 s limit from this value.
		this.loginTime = new Date().getTime();

		sendMessage(Constants.P_LOGIN_PREFIX + this.getUsername());

		startHeartBeat();

		startReceive();

		startCheckLogin();

	}

	public void disconnect() {
		// This does not change version. Running workers stop only when a check or read fails, or
		// when a later login bumps the version.
		setNone();
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				LOG.error("", e);
			} finally {
				socket = null;
			}
		}
	}

	public String receiveMessage() throws IOException {
		String responseMessage = in.readLine();
		// Updated even when readLine returns null at end of stream.
		reponseTime = new Date().getTime();
		LOG.debug("收到" + responseMessage);
		return responseMessage;
	}

	/**
	 * Synchronized so the heartbeat and reader threads never interleave lines. Lines go out in
	 * UTF-8.
	 */
	public synchronized void sendMessage(String message) throws Exception {
		LOG.debug("发送" + message);
		requestTime = new Date().getTime();
		out.write((message + '\n').getBytes("UTF-8"));
		out.flush();
	}

	private void startCheckLogin() throws InterruptedException {
		// The version is read here, after login's bump, under login's lock.
		Thread thread = new CheckLoginThread(this, version.get());
		thread.start();
	}

	private void startHeartBeat() throws InterruptedException {

		Thread thread = new HeardBeatThread(this, version.get());
		thread.start();
	}

	private void startReceive() throws InterruptedException {

		Thread thread = new MessageThread(this, version.get());
		thread.start();
	}
}
