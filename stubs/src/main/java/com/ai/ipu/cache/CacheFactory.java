/*
 * 替代件：代替 ipu 缓存库(com.ai.ipu.cache)中的同名类，仅保留本项目用到的部分。
 */
package com.ai.ipu.cache;

import com.ai.ipu.cache.redis.RedisCache;
import com.ai.ipu.cache.wadeMem.WadeMemCache;

/**
 * 按类型创建缓存
 */
public class CacheFactory {

	public enum CacheType {
		wadeMem, redis
	}

	public static ICache getCache(CacheType type, String cacheName) throws Exception {
		if (type == CacheType.redis) {
			return new RedisCache(cacheName);
		}
		return new WadeMemCache(cacheName);
	}
}
