package com.taurus.core.plugin.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * 替身：框架 Redis 插件的替身，基于 Jedis 连接池。
 * 地址取系统属性 redis.host、redis.port；use() 与 group1_db0 为 0 号库，group1_db2 为 2 号库。
 */
public class Redis {
    private static final Map<String, Redis> pools = new ConcurrentHashMap<>();

    private final JedisPool pool;

    private Redis(int database) {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(64);
        pool = new JedisPool(config, System.getProperty("redis.host", "127.0.0.1"),
                Integer.getInteger("redis.port", 6379), Protocol.DEFAULT_TIMEOUT, null, database);
    }

    public static Redis use() {
        return use("group1_db0");
    }

    public static Redis use(String name) {
        return pools.computeIfAbsent(name, n -> new Redis("group1_db2".equals(n) ? 2 : 0));
    }

    public Jedis getJedis() {
        return pool.getResource();
    }
}
