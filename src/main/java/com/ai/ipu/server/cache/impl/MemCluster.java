/*
 * Spreads cache calls over several caches, each looked up by name from MemCacheFactory on every
 * call. get returns the first non-null value in the given name order, while set and delete run on
 * each cache and report true only if all of them succeeded.
 */
package com.ai.ipu.server.cache.impl;

import com.ai.ipu.server.cache.MemCacheFactory;
import com.ai.ipu.server.cache.intf.IMemCache;

/**
 * <p>
 * Description: memcache集群，同时操作多个分组：写和删对每个分组执行，读取第一个有值的分组
 * </p>
 */
public class MemCluster implements IMemCache {

	private String[] cacheNames;

	public MemCluster(String... cacheNames) {
		this.cacheNames = cacheNames;
	}

	@Override
	public Object get(String key) {
		for (String cacheName : cacheNames) {
			Object value = MemCacheFactory.getCache(cacheName).get(key);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	@Override
	public boolean set(String key, Object value) {
		boolean result = true;
		for (String cacheName : cacheNames) {
			// &= does not short-circuit, so the remaining caches are still written after one of
			// them fails.
			result &= MemCacheFactory.getCache(cacheName).set(key, value);
		}
		return result;
	}

	@Override
	public boolean delete(String key) {
		boolean result = true;
		for (String cacheName : cacheNames) {
			result &= MemCacheFactory.getCache(cacheName).delete(key);
		}
		return result;
	}
}
