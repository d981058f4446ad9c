package com.ai.ipu.server.cache;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.jvm.JCache;
import com.ai.ipu.server.cache.impl.MCacheXML;
import com.ai.ipu.server.config.MobileConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Hands out one ICache per cache name and keeps it in a static map, so later calls with the same
 * name get the same instance.
 */
public class CacheFactory {

	private static final Logger LOG = Logger.getLogger(CacheFactory.class);
	private static Map<String, ICache> caches = new ConcurrentHashMap<String, ICache>();
	private static final String MEMCACHE_PROPERTIES = "memcache.properties";
	private static final String MEMCACHE_XML = "memcache.xml";
	
	/**
	 * 得到一个Cache
	 * @param cacheName
	 * @return iCache
	 */
	public static ICache getCache(String cacheName) throws Exception {
		// Only the miss path takes the class lock.
		ICache iCache = caches.get(cacheName);
		if (iCache == null) {
			// The synchronized overload looks again, so a cache another thread stored meanwhile is
			// kept.
			iCache = getCache(iCache, cacheName);
		}
		return iCache;
	}
	
	/**
	 * 创建一个Cache对象
	 * @return iCache
	 */
	private static ICache createCache(String cacheName) throws Exception {
		// Backend comes from the "cache" setting, default "jvm"; any value other than "mem" or
		// "redis" falls through to JCache.
		String type = MobileConfig.getValue("cache", "jvm");
		if (type.equals("mem")) {
			if (FileUtil.checkFileInClasspath(MEMCACHE_PROPERTIES)) {
				// With memcache.properties on the classpath the group named like the cache is used.
				return new MCacheXML(MemCacheFactory.getCache(cacheName));
			}
			//使用com.ai.ipu.cache.wadeMem包
			else if (!FileUtil.checkFileInClasspath(MEMCACHE_PROPERTIES) && FileUtil.checkFileInClasspath(MEMCACHE_XML)) {
				return com.ai.ipu.cache.CacheFactory.getCache(com.ai.ipu.cache.CacheFactory.CacheType.wadeMem, cacheName);
			}
		} else if (type.equals("redis")) {
			//使用com.ai.ipu.cache.redis包
			return com.ai.ipu.cache.CacheFactory.getCache(com.ai.ipu.cache.CacheFactory.CacheType.redis, cacheName);
		}
		
		// Also reached for "mem" when neither memcache file is on the classpath.
		return new JCache();
	}
	
	/**
	 * 同步，保存生成好的Cache对象在内存中
	 * @param iCache
	 * @param cacheName
	 * @return
	 * @throws Exception
	 */
	private synchronized static ICache getCache(ICache iCache, String cacheName) throws Exception {
		iCache = caches.get(cacheName);
		if (iCache == null) {
			iCache = createCache(cacheName);
			caches.put(cacheName, iCache);
			if (LOG.isInfoEnabled()) {
				LOG.info("初始化缓存" + cacheName + "成功");
			}
		}
		return iCache;
	}
}
