package com.taurus.core.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 替身：框架数据数组的替身。
 */
public class TArray implements ITArray {
    private final List<Object> items = new ArrayList<>();

    public static TArray newInstance() {
        return new TArray();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public TDataWrapper get(int index) {
        return new TDataWrapper(items.get(index));
    }

    @Override
    public Integer getInt(int index) {
        return ((Number) items.get(index)).intValue();
    }

    @Override
    public ITObject getTObject(int index) {
        return (ITObject) items.get(index);
    }

    @Override
    public void addInt(int value) {
        items.add(value);
    }

    @Override
    public void addTObject(ITObject value) {
        items.add(value);
    }

    void add(Object value) {
        items.add(value);
    }

    List<Object> items() {
        return items;
    }

    @Override
    public String toString() {
        return TObject.toJsonElement(this).toString();
    }
}
