/*
 * 替代件：代替 ipu 缓存库(com.ai.ipu.cache)的wadeMem缓存，经Whalin客户端访问memcached。
 * 服务地址从类路径下memcache.xml中按缓存名读取：<memcache><cache name="..." servers="host:port,..."/></memcache>
 */
package com.ai.ipu.cache.wadeMem;

import com.ai.ipu.cache.ICache;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

/**
 * memcached缓存，每个缓存名一个连接池
 */
public class WadeMemCache implements ICache {

	private static final String MEMCACHE_XML = "memcache.xml";

	private final MemCachedClient client;

	private final String[] servers;

	public WadeMemCache(String cacheName) throws Exception {
		servers = readServers(cacheName);
		String poolName = "wadeMem." + cacheName;
		SockIOPool pool = SockIOPool.getInstance(poolName);
		if (!pool.isInitialized()) {
			pool.setServers(servers);
			pool.initialize();
		}
		client = new MemCachedClient(poolName);
	}

	private static String[] readServers(String cacheName) throws Exception {
		InputStream in = WadeMemCache.class.getClassLoader().getResourceAsStream(MEMCACHE_XML);
		if (in == null) {
			throw new FileNotFoundException(MEMCACHE_XML);
		}
		try {
			NodeList caches = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("cache");
			for (int i = 0; i < caches.getLength(); i++) {
				Element cache = (Element) caches.item(i);
				if (cacheName.equals(cache.getAttribute("name"))) {
					return cache.getAttribute("servers").split(",");
				}
			}
		} finally {
			in.close();
		}
		throw new IllegalArgumentException(MEMCACHE_XML + " has no cache " + cacheName);
	}

	@Override
	public Object get(Object key) throws Exception {
		return client.get(String.valueOf(key));
	}

	@Override
	public void put(Object key, Object value) throws Exception {
		client.set(String.valueOf(key), value);
	}

	@Override
	public boolean remove(Object key) throws Exception {
		return client.delete(String.valueOf(key));
	}

	@Override
	public void clear() throws Exception {
		client.flushAll(servers);
	}
}
