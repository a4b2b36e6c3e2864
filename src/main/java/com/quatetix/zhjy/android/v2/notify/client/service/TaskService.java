/*
 * Runs submitted tasks one at a time on a single background thread and caps how many may be
 * pending. submit counts a task in, and the task itself must call decrement when done, as
 * LoginTask does in its finally block. A task that never decrements keeps its slot, and four such
 * tasks block every later submission.
 */
package com.quatetix.zhjy.android.v2.notify.client.service;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务服务
 */
public class TaskService {
	
    private ExecutorService executorService;

    private AtomicInteger countAtomicInteger;

    public TaskService() {
    	
        this.countAtomicInteger = new AtomicInteger(0);
        this.executorService = Executors.newSingleThreadExecutor();
    }

    public int increment() {
    	int count=0;
        count = countAtomicInteger.incrementAndGet();
        Log.i("sysout","\u589e\u52a0\u4efb\u52a1:" + count);
        return count;
    }

    public int decrement() {
    	int count=0;
        count = countAtomicInteger.decrementAndGet();
        Log.i("sysout","\u51cf\u5c11\u4efb\u52a1:" + count);
        return count;
    }

    /**
     * 提交
     */
    public synchronized Future submit(Runnable task) {
        Future result = null;
        if (!executorService.isTerminated() && !executorService.isShutdown() && task != null) {
        	// 如果任务数达到4个 则不再增加任务
        	if(countAtomicInteger.get() < 4) {
				increment(); // 任务数加1
				result = executorService.submit(task);
        	} else {
        		Log.i("sysout","\u4efb\u52a1\u6570\u8fc7\u591a\uff0c\u7981\u6b62\u6dfb\u52a0:" + countAtomicInteger.get());
        	}
        }
        // Null means the task was dropped, was null, or the executor is shut down.
        return result;
    }
    
    /**
     * 关闭线程池
     */
    public void shutdown() {
    	// Interrupts the running task and discards queued ones, whose decrement then never runs.
    	executorService.shutdownNow();
    }

}
