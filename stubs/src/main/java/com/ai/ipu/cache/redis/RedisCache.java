/*
 * 替代件：代替 ipu 缓存库(com.ai.ipu.cache)的Redis缓存，经Jedis客户端访问Redis。
 * 地址取系统属性 ipu.redis.host / ipu.redis.port，默认 127.0.0.1:6379；值以Java序列化保存。
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.ICache;

import java.io.Serializable;

import org.apache.commons.lang.SerializationUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis缓存，键加上缓存名作前缀
 */
public class RedisCache implements ICache {

	private static JedisPool pool;

	private final String prefix;

	public RedisCache(String cacheName) {
		this.prefix = cacheName + ":";
		synchronized (RedisCache.class) {
			if (pool == null) {
				pool = new JedisPool(System.getProperty("ipu.redis.host", "127.0.0.1"),
						Integer.parseInt(System.getProperty("ipu.redis.port", "6379")));
			}
		}
	}

	private byte[] key(Object key) throws Exception {
		return (prefix + key).getBytes("UTF-8");
	}

	@Override
	public Object get(Object key) throws Exception {
		Jedis jedis = pool.getResource();
		try {
			byte[] value = jedis.get(key(key));
			if (value == null) {
				return null;
			}
			return SerializationUtils.deserialize(value);
		} finally {
			jedis.close();
		}
	}

	@Override
	public void put(Object key, Object value) throws Exception {
		Jedis jedis = pool.getResource();
		try {
			jedis.set(key(key), SerializationUtils.serialize((Serializable) value));
		} finally {
			jedis.close();
		}
	}

	@Override
	public boolean remove(Object key) throws Exception {
		Jedis jedis = pool.getResource();
		try {
			return jedis.del(key(key)) > 0;
		} finally {
			jedis.close();
		}
	}

	@Override
	public void clear() throws Exception {
		Jedis jedis = pool.getResource();
		try {
			for (byte[] key : jedis.keys((prefix + "*").getBytes("UTF-8"))) {
				jedis.del(key);
			}
		} finally {
			jedis.close();
		}
	}
}
