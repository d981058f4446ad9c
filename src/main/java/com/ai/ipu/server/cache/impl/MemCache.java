/*
 * Wraps one named memcached connection pool behind IMemCache. The constructor configures and
 * initializes the pool for a group, then binds a MemCachedClient to that same group name; get, set
 * and delete pass straight to that client.
 */
package com.ai.ipu.server.cache.impl;

import com.ai.ipu.server.cache.intf.IMemCache;
import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

/**
 * <p>
 * Description: 一个memcache分组，对应一个连接池
 * </p>
 */
public class MemCache implements IMemCache {

	private MemCachedClient client;

	private String[] servers;

	public MemCache(String group, int initConn, int minConn, int maxConn, int maxIdle, int maintSleep,
			String[] servers, int hashingAlg) {
		this.servers = servers;
		SockIOPool pool = SockIOPool.getInstance(group);
		pool.setServers(servers);
		pool.setInitConn(initConn);
		pool.setMinConn(minConn);
		pool.setMaxConn(maxConn);
		pool.setMaxIdle(maxIdle);
		pool.setMaintSleep(maintSleep);
		pool.setHashingAlg(hashingAlg);
		// The pool is initialized first, and the client created next is bound to it through the
		// shared group name.
		pool.initialize();
		client = new MemCachedClient(group);
	}

	@Override
	public Object get(String key) {
		return client.get(key);
	}

	@Override
	public boolean set(String key, Object value) {
		return client.set(key, value);
	}

	@Override
	public boolean delete(String key) {
		return client.delete(key);
	}

	/**
	 * 清空本分组的所有服务
	 */
	public void clear() {
		// Flushes every server passed to the constructor, which removes all their keys, not only
		// those written through this object.
		client.flushAll(servers);
	}
}
