/*
 * 替代件：代替 ipu 缓存库(com.ai.ipu.cache)中的同名类，仅保留本项目用到的部分。
 */
package com.ai.ipu.cache.jvm;

import com.ai.ipu.cache.ICache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本JVM内存中的缓存
 */
public class JCache implements ICache {

	private Map<Object, Object> map = new ConcurrentHashMap<Object, Object>();

	@Override
	public Object get(Object key) throws Exception {
		return map.get(key);
	}

	@Override
	public void put(Object key, Object value) throws Exception {
		map.put(key, value);
	}

	@Override
	public boolean remove(Object key) throws Exception {
		return map.remove(key) != null;
	}

	@Override
	public void clear() throws Exception {
		map.clear();
	}
}
