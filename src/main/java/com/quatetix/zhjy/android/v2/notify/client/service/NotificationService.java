/*
 * Android service that hosts the push client's broadcast receivers for as long as it runs.
 * onCreate hands the application context to SocketManager and registers two receivers: a
 * NotificationReceiver for SHOW_NOTIFICATION broadcasts guarded by PERMISSION, and a
 * ConnectivityReceiver for network changes that shares this service's SocketManager. onDestroy
 * unregisters both and shuts the SocketManager down. The service cannot be bound, because onBind
 * returns null.
 */
package com.quatetix.zhjy.android.v2.notify.client.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationService extends Service {

	  private static final Logger LOG = LoggerFactory.getLogger(NotificationService.class);

	  public static final String NAME = "com.quatetix.zhjy.android.v2.notify.client.service.NotificationService";

	  /** Signature permission the app declares and holds: only apps signed like it send or receive pushed messages. */
	  public static final String PERMISSION = "com.quatetix.zhjy.android.v2.permission.NOTIFY";

	  /**
	   * Fields are initialised in declaration order when the service is constructed, before
	   * onCreate; connectivityReceiver is built with this socketManager.
	   */
	  private SocketManager socketManager = SocketManager.getInstanceSocketManager(this);
	  private BroadcastReceiver notificationReceiver = new NotificationReceiver();
	  private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(socketManager);

	  @Override
	  public void onCreate() {
	    LOG.debug("onCreate()...");
	    // just to be sure...
	    System.setProperty("java.net.preferIPv6Addresses", "false");
	    // 系统重启服务时 ServiceManager 未运行，SocketManager 的 context 由服务自己设置
	    SocketManager.context = getApplicationContext();
	    this.start();
	  }

	  @Override
	  public void onStart(Intent intent, int startId) {
	    LOG.debug("onStart()...");
	  }

	  @Override
	  public void onDestroy() {
	    LOG.debug("onDestroy()...");
	    this.stop();
	  }

	  @Override
	  public IBinder onBind(Intent intent) {
	    LOG.debug("onBind()...");
	    return null;
	  }

	  @Override
	  public void onRebind(Intent intent) {
	    LOG.debug("onRebind()...");
	  }

	  @Override
	  public boolean onUnbind(Intent intent) {
	    LOG.debug("onUnbind()...");
	    // Returning true asks Android to call onRebind when clients bind again.
	    return true;
	  }

	  /**
	   * 获取Intent.
	   * 
	   * @return
	   */
	  public static Intent getIntent() {
	    // Carries the action NAME; callers add the class, since a service intent must be explicit.
	    return new Intent(NAME);
	  }

	  public SocketManager getSocketManager() {
	    return socketManager;
	  }

	  /**
	   * @param socketManager
	   */
	  public void setSocketManager(SocketManager socketManager) {
	    this.socketManager = socketManager;
	  }

	  public void connect() {
	    LOG.debug("connect()...");
	    this.getSocketManager().connect();
	  }

	  /**
	   * 注册通知广播接收者.
	   */
	  private void registerNotificationReceiver() {
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("com.quatetix.zhjy.v2.notify.client.SHOW_NOTIFICATION");
	    // With this permission argument, only broadcasters holding PERMISSION can reach the
	    // receiver.
	    registerReceiver(notificationReceiver, filter, PERMISSION, null);
	  }

	  /**
	   * 注销通知广播接收者.
	   */
	  private void unregisterNotificationReceiver() {
	    // Must pair with the registration in start; unregisterReceiver throws
	    // IllegalArgumentException for a receiver that is not registered.
	    unregisterReceiver(notificationReceiver);
	  }

	  /**
	   * 网络连接广播接收者.
	   */
	  private void registerConnectivityReceiver() {
	    LOG.debug("registerConnectivityReceiver()...");
	    IntentFilter filter = new IntentFilter();
	    //系统动态检测网络状态
	    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    // Registered without a permission because the system itself sends CONNECTIVITY_ACTION.
	    registerReceiver(connectivityReceiver, filter);
	  }

	  private void unregisterConnectivityReceiver() {
	    unregisterReceiver(connectivityReceiver);
	  }

	  /**
	   * 初始化广播接收者.
	   * 
	   */
	  private void start() {
	    LOG.debug("start()...");
	    // 注册广播接收器
	    registerNotificationReceiver();
	    registerConnectivityReceiver();
	  }

	  /**
	   * 退出广播接收者.
	   */
	  private void stop() {
	    LOG.debug("stop()...");
	    // 注销广播接收者
	    unregisterNotificationReceiver();
	    // Both receivers are removed before the socket manager is shut down, so no notification or
	    // network broadcast reaches them during or after the shutdown.
	    unregisterConnectivityReceiver();
	    // 销毁异步连接
	    socketManager.shutdown();
	  }

}
