package com.taurus.core.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 替身：框架数据对象的替身。
 * JSON 互转：整数为 Integer（超出 int 为 Long），对象为 TObject，数组为 TArray。
 */
public class TObject implements ITObject {
    private final Map<String, Object> data = new LinkedHashMap<>();

    public static TObject newInstance() {
        return new TObject();
    }

    public static TObject newFromJsonData(String json) {
        return (TObject) fromJson(JsonParser.parseString(json));
    }

    @Override
    public boolean containsKey(String key) {
        return data.containsKey(key);
    }

    @Override
    public TDataWrapper get(String key) {
        Object value = data.get(key);
        return value == null ? null : new TDataWrapper(value);
    }

    @Override
    public void del(String key) {
        data.remove(key);
    }

    @Override
    public Integer getInt(String key) {
        Object value = data.get(key);
        if (value instanceof String) {
            return Integer.valueOf((String) value);
        }
        return value == null ? null : ((Number) value).intValue();
    }

    @Override
    public String getString(String key) {
        Object value = data.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public ITObject getTObject(String key) {
        return (ITObject) data.get(key);
    }

    @Override
    public ITArray getTArray(String key) {
        return (ITArray) data.get(key);
    }

    @Override
    public void putInt(String key, int value) {
        data.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        data.put(key, value);
    }

    @Override
    public void putTObject(String key, ITObject value) {
        data.put(key, value);
    }

    @Override
    public void putTArray(String key, ITArray value) {
        data.put(key, value);
    }

    @Override
    public String toJson() {
        return toJsonElement(this).toString();
    }

    @Override
    public String toString() {
        return toJson();
    }

    static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            TObject obj = new TObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                obj.data.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return obj;
        }
        if (e.isJsonArray()) {
            TArray arr = new TArray();
            for (JsonElement item : e.getAsJsonArray()) {
                arr.add(fromJson(item));
            }
            return arr;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isString()) {
            return p.getAsString();
        }
        BigDecimal n = p.getAsBigDecimal();
        try {
            long l = n.longValueExact();
            return l == (int) l ? Integer.valueOf((int) l) : Long.valueOf(l);
        } catch (ArithmeticException notWhole) {
            return n.doubleValue();
        }
    }

    static JsonElement toJsonElement(Object value) {
        if (value instanceof TObject) {
            JsonObject obj = new JsonObject();
            for (Map.Entry<String, Object> entry : ((TObject) value).data.entrySet()) {
                obj.add(entry.getKey(), toJsonElement(entry.getValue()));
            }
            return obj;
        }
        if (value instanceof TArray) {
            JsonArray arr = new JsonArray();
            for (Object item : ((TArray) value).items()) {
                arr.add(toJsonElement(item));
            }
            return arr;
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString());
    }
}
