package com.taurus.core.events;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身：框架事件的替身，带参数。
 */
public class Event {
    private final Map<String, Object> parameters = new HashMap<>();

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public Object getParameter(String key) {
        return parameters.get(key);
    }
}
