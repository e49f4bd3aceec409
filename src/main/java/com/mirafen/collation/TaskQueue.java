package com.mirafen.collation;

import java.util.ArrayDeque;

/**
 * The background tasks of a collation source, run one after the other on a daemon thread of
 * their own (the repaint requests of the components that show the source's documents, the
 * repeat of a held drag). The thread is started with the first task and ends when the queue has
 * been empty for a while.
 */
public class TaskQueue {

	private static final long IDLE_MILLIS = 2000L;

	private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();

	private Thread worker;

	public TaskQueue() {
	}

	/**
	 * Queues task to run after those queued before it.
	 */
	public synchronized void post(Runnable task) {
		tasks.addLast(task);
		if (worker == null) {
			worker = new Thread(this::runTasks, "TaskQueue");
			worker.setDaemon(true);
			worker.start();
		} else {
			notifyAll();
		}
	}

	/**
	 * Drops the tasks that have not started; a task that runs now is not stopped.
	 */
	public synchronized void cancelAll() {
		tasks.clear();
	}

	private void runTasks() {
		while (true) {
			Runnable task;
			synchronized (this) {
				if (tasks.isEmpty()) {
					try {
						wait(IDLE_MILLIS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				if (tasks.isEmpty()) {
					worker = null;
					return;
				}
				task = tasks.removeFirst();
			}
			try {
				task.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
