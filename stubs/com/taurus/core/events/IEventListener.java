package com.taurus.core.events;

/**
 * 替身：框架事件监听接口的替身。
 */
public interface IEventListener {
    void handleEvent(Event event);
}
