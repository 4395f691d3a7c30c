package taurus.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 替身：客户端库事件调度的替身。所有 TaurusClient 的回调和事件排队，
 * 在调用 processEvents() 的线程上执行；回调抛出的异常由 processEvents() 抛给调用者，其余事件留待下次调用。
 */
public class NetManager {
    private static final Queue<Runnable> events = new ConcurrentLinkedQueue<>();

    static void post(Runnable event) {
        events.add(event);
    }

    public static void processEvents() {
        Runnable event;
        while ((event = events.poll()) != null) {
            event.run();
        }
    }
}
