/*
 * Creates the pool's threads, each named from the next value of one shared counter and set to
 * normal priority.
 */
package top.valravia.library.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names ThreadManager's threads "thread-pool-1", "thread-pool-2", ... at normal priority.
 */
public class DefaultThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement is atomic, so threads created at the same time still get different
        // numbers.
        Thread thread = new Thread(r, "thread-pool-" + count.getAndIncrement());
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    }
}
