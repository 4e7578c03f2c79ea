package com.evvera.common.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Tasks are queued from any thread and run on the thread that polls them; the owner is the thread
 * that built the queue.
 */
public class ThreadTaskQueue {

	final private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	final private Thread ownerThread; 
	
	public ThreadTaskQueue() {
		ownerThread = Thread.currentThread();
	}
	
	/**
	 * Waits up to 500 ms and runs at most one task, so the caller must loop to drain the queue.
	 */
	public void runPending() throws InterruptedException  {
		Runnable r = queue.poll(500, TimeUnit.MILLISECONDS);
		if (r != null)
			r.run();
	}

	public void enqueue(Runnable r) {
		try {
			// The queue is unbounded so put does not block; put throws when the interrupt flag is
			// set, so the task is then added without waiting and the flag restored.
			queue.put(r);
		} catch (InterruptedException e) {
			queue.add(r);
			Thread.currentThread().interrupt();
		}
	}
	
	public boolean isOwnerThread() {
		return ownerThread == Thread.currentThread();		
	}
}
