package com.taurus.core.util;

/**
 * 替身：框架字符串工具的替身。
 */
public class StringUtil {
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
