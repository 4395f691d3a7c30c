package com.taurus.core.util;

/**
 * 替身：框架日志类的替身，转给 slf4j。
 */
public class Logger {
    private final org.slf4j.Logger log;

    private Logger(Class<?> clazz) {
        log = org.slf4j.LoggerFactory.getLogger(clazz);
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz);
    }

    public void debug(String msg, Object... args) {
        log.debug(msg, args);
    }

    public void info(String msg, Object... args) {
        log.info(msg, args);
    }

    public void warn(String msg, Object... args) {
        log.warn(msg, args);
    }

    public void error(String msg, Object... args) {
        log.error(msg, args);
    }
}
