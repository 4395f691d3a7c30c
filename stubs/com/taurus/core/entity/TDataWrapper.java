package com.taurus.core.entity;

/**
 * 替身：框架数据包装类的替身，get(i).getObject() 取出其中的值。
 */
public class TDataWrapper {
    private final Object object;

    public TDataWrapper(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
