import java.util.Vector;

/**
 * One thread of a ThreadPool: takes the queued Runnables in order and runs them, waiting while the
 * queue is empty.
 */
public final class WorkerThread extends Thread {
	private final ThreadPool pool;

	public WorkerThread(ThreadPool pool) {
		this.pool = pool;
	}

	public void run() {
		Vector queue = ThreadPool.getQueue(pool);
		while (true) {
			Runnable task;
			// The head is taken under the queue's lock, so two workers never run the same task.
			// The task itself runs outside the lock.
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				task = (Runnable) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			// An exception thrown by a task ends this worker.
			task.run();
		}
	}
}
