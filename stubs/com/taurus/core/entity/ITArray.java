package com.taurus.core.entity;

/**
 * 替身：框架数据数组接口的替身。
 */
public interface ITArray {
    int size();

    TDataWrapper get(int index);

    Integer getInt(int index);

    ITObject getTObject(int index);

    void addInt(int value);

    void addTObject(ITObject value);
}
