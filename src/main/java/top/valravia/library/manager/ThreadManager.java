/*
 * Singleton task runner that puts an unbounded queue in front of a bounded thread pool. execute
 * only enqueues the task. A dispatcher task, started in the constructor, permanently occupies one
 * pool thread, takes tasks from the queue and submits them to the pool. When the pool rejects a
 * task, the handler puts it back at the tail of the queue, so tasks wait instead of failing.
 */
package top.valravia.library.manager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import top.valravia.library.thread.DefaultThreadFactory;

public class ThreadManager {

    private static final ThreadManager ourInstance = new ThreadManager();
    private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    /**
     * Pool settings are 4 core threads, up to 20 threads in total, 30 minutes before idle extra
     * threads end, and a 20-slot pool queue. Since one thread is the dispatcher, at most 19 tasks
     * run at once.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(
            4,
            20,
            30,
            TimeUnit.MINUTES,
            new ArrayBlockingQueue<>(20),
            new DefaultThreadFactory(),
            new DefaultExecutionHandler());

    public static ThreadManager getInstance() {
        return ourInstance;
    }

    private ThreadManager() {
        // the dispatcher occupies one pool thread and feeds queued tasks into the pool
        executor.execute(new WorkerThread());
    }

    public void execute(Runnable r) {
        try {
            // The queue has no capacity bound, so put does not wait for space.
            queue.put(r);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    class DefaultExecutionHandler implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // A re-queued task goes behind anything queued since, so submission order is not kept.
            queue.add(r);
        }
    }

    class WorkerThread implements Runnable {
        @Override
        public void run() {
            for (; ; ) {
                try {
                    // take blocks until a task is available, so the dispatcher waits idle when
                    // there is no work.
                    executor.execute(queue.take());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
