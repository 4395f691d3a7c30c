package com.taurus.core.entity;

/**
 * 替身：框架数据对象接口的替身（键值对象，可与 JSON 互转）。
 */
public interface ITObject {
    boolean containsKey(String key);

    TDataWrapper get(String key);

    void del(String key);

    Integer getInt(String key);

    String getString(String key);

    ITObject getTObject(String key);

    ITArray getTArray(String key);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putTObject(String key, ITObject value);

    void putTArray(String key, ITArray value);

    String toJson();
}
