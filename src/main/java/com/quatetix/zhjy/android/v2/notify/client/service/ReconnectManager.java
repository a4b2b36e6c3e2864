package com.quatetix.zhjy.android.v2.notify.client.service;

/**
 * 重新连接管理
 */
public class ReconnectManager {
    
    // 连接管理者
    private SocketManager socketManager;
    
    // 重新登陆线程
    private ReconnectionThread reconnection;

    public ReconnectManager(SocketManager socketManager) {
        this.socketManager = socketManager;
    }
    
    /**
     * 开始重新连接线程
     */
    public synchronized void startReconnectionThread() {
        // A Thread object cannot be started twice, so a stopped or finished one is replaced by a
        // new instance; an unstopped, unfinished one is reused.
        if(reconnection == null || reconnection.isStop() || reconnection.getState() == Thread.State.TERMINATED) {
            reconnection = new ReconnectionThread(socketManager);
        }
        // Start only when not already running, so repeated calls leave a live thread alone.
        if(!reconnection.isAlive()) {
            reconnection.setName("Reconnection Thread");
            reconnection.start();
        }   
    }
    
    /**
     * 停止重新连接线程
     */
    public synchronized void stopReconnectionThread() {
        if(reconnection != null) {
            reconnection.stopThread();
        }
        // The replacement is created but not started; the next startReconnectionThread call starts
        // it.
        reconnection = new ReconnectionThread(socketManager);
    }

    /**
     * 重新连接线程 未停止且在线时 记录连接次数 休眠指定时间后再重试.
     */
    class ReconnectionThread extends Thread {
        
        private boolean stop = false;
        
        private int waiting;
        
        private final SocketManager socketManager;

        ReconnectionThread(SocketManager socketManager) {
            
            this.socketManager = socketManager;

            // 初始化连接次数
            this.waiting = 0;
        }

        /**
         * 停止线程
         */
        public void stopThread() {
            this.stop = true;
        }
        
        public boolean isStop() {
            return stop;
        }

        /**
         * 运行线程
         */
        public void run() {
            try {
                // 本线程被停止 或 不在线 则本线程停止
                while (!stop && socketManager.isOnline()) {

                    // Sleep until we should reconnect:
                    Thread.sleep(waiting() * 1000L);

                    // 重新连接socket
                    socketManager.connect();

                    // 记录连接次数
                    waiting++;
                }
            } catch (Exception e) {
                // 重新连接socket
                socketManager.connect();
            }
        }

        // 获取下次连接需要等待的时长 单位：秒
        private int waiting() {
            
            if(waiting > 20) {
                waiting = 0;
            }
            
            if(waiting > 10) {
                return 20 + waiting;
            } else {
                return 20;
            }
        }


    }
}
