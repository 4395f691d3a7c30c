/*
 * Holds the two process-wide executors, created once at class load and shared by every caller.
 * Work runs either immediately on the fixed business pool or after a delay on the scheduled pool.
 * getThreadPoolStatus reports both as one log string, and shutdown stops them, waiting up to five
 * seconds for each before forcing.
 */
package robot.mj.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池配置
 * - 业务线程池：机器人延迟出牌、操作牌
 * - 定时线程池：延迟任务（进房间验证、准备、退出房间检查）
 */
public class ThreadPoolConfig {

    /**
     * Core and maximum sizes are both 16 with an unbounded queue, so the pool never grows past 16
     * threads and extra tasks wait instead of being rejected; the 60-second keep-alive does not
     * touch core threads unless core timeout is enabled.
     */
    private static final ThreadPoolExecutor businessThreadPool = new ThreadPoolExecutor(16, 16,
            60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), namedThreads("Business-Thread-"));

    /**
     * Four threads run delayed tasks, taken from the executor's own delay queue.
     */
    private static final ScheduledThreadPoolExecutor scheduledThreadPool =
            new ScheduledThreadPoolExecutor(4, namedThreads("Schedule-Thread-"));

    /**
     * Each pool gets its own counter, so threads are named Business-Thread-1, Business-Thread-2
     * and so on; as daemon threads they do not keep the JVM running on their own.
     */
    private static ThreadFactory namedThreads(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread thread = new Thread(r, prefix + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    public static ExecutorService getBusinessThreadPool() {
        return businessThreadPool;
    }

    /**
     * 延迟执行任务
     */
    public static ScheduledFuture<?> scheduleDelay(Runnable task, long delay, TimeUnit unit) {
        return scheduledThreadPool.schedule(task, delay, unit);
    }

    /**
     * 线程池状态
     */
    public static String getThreadPoolStatus() {
        return "业务线程池[活跃:" + businessThreadPool.getActiveCount()
                + ", 线程数:" + businessThreadPool.getPoolSize()
                + ", 队列:" + businessThreadPool.getQueue().size()
                + ", 已完成:" + businessThreadPool.getCompletedTaskCount()
                + "], 定时线程池[活跃:" + scheduledThreadPool.getActiveCount()
                + ", 队列:" + scheduledThreadPool.getQueue().size() + "]";
    }

    /**
     * 关闭线程池
     */
    public static void shutdown() {
        // Both pools stop accepting tasks before either is waited on, so they drain side by side;
        // the two waits together last about ten seconds at most.
        businessThreadPool.shutdown();
        scheduledThreadPool.shutdown();
        try {
            if (!businessThreadPool.awaitTermination(5, TimeUnit.SECONDS)) {
                businessThreadPool.shutdownNow();
            }
            if (!scheduledThreadPool.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduledThreadPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupted wait forces both pools down and restores the interrupt flag for the
            // caller.
            businessThreadPool.shutdownNow();
            scheduledThreadPool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
