/*
 * Minimal key-value cache contract: read by key, and write or delete reporting success.
 */
package com.ai.ipu.server.cache.intf;

/**
 * <p>
 * Description: memcache缓存操作接口
 * </p>
 */
public interface IMemCache {

	public Object get(String key);

	public boolean set(String key, Object value);

	public boolean delete(String key);
}
