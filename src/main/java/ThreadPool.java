/*
 * Starts a fixed number of worker threads when created. enqueue adds a task to a shared Vector and
 * wakes one waiting thread, and getQueue hands the same Vector to the workers.
 */
import java.util.Vector;

public final class ThreadPool {
    private final WorkerThread[] threads;
    private final Vector queue = new Vector();

    public ThreadPool(int length) {
        threads = new WorkerThread[length];
        for (int i = 0; i < length; i++) {
            threads[i] = new WorkerThread(this);
            threads[i].start();
        }
    }

    public final void enqueue(Runnable runnable) {
    	synchronized (queue) {
            queue.addElement(runnable);
            queue.notify();
        }
    }

    // 供工作线程取任务队列
    static Vector getQueue(ThreadPool pool) {
        return pool.queue;
    }
}
