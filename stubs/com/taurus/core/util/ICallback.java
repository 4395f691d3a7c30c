package com.taurus.core.util;

/**
 * 替身：框架回调接口的替身。
 */
public interface ICallback<T> {
    void action(T t);
}
