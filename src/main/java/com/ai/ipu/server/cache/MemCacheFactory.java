/*
 * Loads memcache.properties once, when the class initializes, and builds one MemCache pool per
 * group into a shared map that getCache reads by group name. Clusters spanning several groups are
 * built only on request by getCluster and kept in a second map. That map is keyed by the hash of
 * the group-name array, and a synchronized helper does the creation, so later calls with the same
 * names reuse one MemCluster.
 */
package com.ai.ipu.server.cache;

import com.ai.ipu.server.cache.impl.MemCache;
import com.ai.ipu.server.cache.impl.MemCluster;
import com.ai.ipu.server.cache.intf.IMemCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * Description: memcache的统一接入，返回可以用的memcache对象
 * </p>
 */
public class MemCacheFactory {

	private static final Logger LOG = Logger.getLogger(MemCacheFactory.class);
	// 缓存池
	private static Map<String, IMemCache> caches = new ConcurrentHashMap<String, IMemCache>();
	private static final String MEMCACHE_PROPERTIES = "memcache.properties";

	private MemCacheFactory() {
		// 禁止实例化
	}

	static {
		// Declared outside the try so the finally block can close the stream.
		InputStream ins = null;
		try {
			// 获取memcache配置文件
			ins = CacheFactory.class.getClassLoader().getResourceAsStream(MEMCACHE_PROPERTIES);
			// A missing file is thrown here, then only logged by the catch below, so no group is
			// loaded and getCache returns null for every name.
			if (ins == null) {
				throw new FileNotFoundException(MEMCACHE_PROPERTIES);
			}
			Properties props = new Properties();
			props.load(ins);
			// 获取所有的组名
			Set<String> groups = getGroups(props);
			// 初始化数据池
			for (String group : groups) {

				// A value that is not an integer throws NumberFormatException, which ends the
				// loop; groups already put in the map stay usable.
				int hashing_alg = Integer.parseInt(props.getProperty("memcache." + group + ".hashing_alg", "0"));
				String init_conn = props.getProperty("memcache." + group + ".init_conn", "5");
				String min_conn = props.getProperty("memcache." + group + ".min_conn", "5");
				String max_conn = props.getProperty("memcache." + group + ".max_conn", "20");
				String max_idle = props.getProperty("memcache." + group + ".max_idle", "60000");
				String maint_sleep = props.getProperty("memcache." + group + ".maint_sleep", "30");
				// 服务集群地址
				String cluster = props.getProperty("memcache." + group + ".cluster");
				String[] address = StringUtils.split(cluster, ',');
				// Sorting makes the server order passed to MemCache independent of how the
				// addresses are listed in the file.
				Arrays.sort(address);
				// 初始化缓存数据池
				IMemCache cache =new MemCache(group, Integer.parseInt(init_conn),
						Integer.parseInt(min_conn), Integer.parseInt(max_conn), Integer.parseInt(max_idle), Integer.parseInt(maint_sleep), address, hashing_alg);
				LOG.info("Memcached连接初始化成功，分组组名:" + group);
				caches.put(group, cache);
			}
		} catch (Exception e) {
			// Any failure is only logged, so class initialization still succeeds.
			LOG.error(e.getMessage());
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					LOG.error(e.getMessage());
				}
			}
		}
	}

	/**
	 * 获取分组数据库缓存
	 * 
	 * @param cacheName
	 *            分组名称
	 */
	public static IMemCache getCache(String cacheName) {
		// Returns null, after an error log, when no group of this name was loaded.
		IMemCache cache = caches.get(cacheName);
		if (cache == null) {
			LOG.error("缓存池中没有可用的连接cacheName=" + cacheName + "，请确认缓存地址是否配置正确、缓存是否开启!");
		}
		return caches.get(cacheName);
	}

	/**
	 * 获取所有的组名
	 * 
	 * @param props
	 *            配置参数
	 * @return
	 */
	private static Set<String> getGroups(Properties props) {
		Set<String> groups = new HashSet<String>();
		Set<String> keys = props.stringPropertyNames();
		for (String key : keys) {
			// For example "memcache.session_cache.cluster" splits into memcache, session_cache and
			// cluster, giving group session_cache; every property of a group adds the same name,
			// and the set keeps one copy.
			String[] items = StringUtils.split(key, '.');
			// A key with no dot yields fewer than two items and is skipped.
			if (items.length < 2) {
				LOG.error(MEMCACHE_PROPERTIES + "格式有误！ " + key);
				continue;
			}
			groups.add(items[1]);
		}
		return groups;
	}
	
	//缓存池Cluster，代表同时对多个cache进行操作
	private static Map<String, IMemCache> cacheCluster = new ConcurrentHashMap<String, IMemCache>();

	public static IMemCache getCluster(String... cacheNames) {
		
		// The key depends on the order of the names, so ("a","b") and ("b","a") are looked up as
		// separate clusters.
		String key = String.valueOf(Arrays.hashCode(cacheNames));
		IMemCache iCache = cacheCluster.get(key);
		if (iCache == null) {
			if (cacheCluster.get(key) != null) {
				return iCache;
			}
			// The locked method looks again, so a cluster stored by a racing thread is kept.
			iCache = getCluster(iCache, key, cacheNames);
		}
		return cacheCluster.get(key);
	}
    
	private synchronized static IMemCache getCluster(IMemCache iCache, String key, String... cacheNames) {
		// Re-read under the class lock so only the first caller for a key creates the MemCluster.
		iCache = cacheCluster.get(key);
		if (iCache == null) {
			iCache = new MemCluster(cacheNames);
			cacheCluster.put(key, iCache);
			if (LOG.isInfoEnabled()) {
				LOG.info("初始化缓存集群" + key + "成功");
			}
		}
		return cacheCluster.get(key);
	}
}
