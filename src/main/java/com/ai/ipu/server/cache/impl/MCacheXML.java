/*
 * Adapts an IMemCache to the ICache interface, casting every key to String before delegating.
 */
package com.ai.ipu.server.cache.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.server.cache.intf.IMemCache;

/**
 * <p>
 * Description: Mem cache in memcache.xml ,memcache.properties
 * </p>
 */
public class MCacheXML implements ICache {

	private IMemCache memCache;

	public MCacheXML(IMemCache memCache) {
		super();
		this.memCache = memCache;
	}

	@Override
	public void put(Object key, Object value) throws Exception {
		// A key that is not a String throws ClassCastException here, which this catch does not
		// handle.
		try{
			memCache.set((String) key, value);
		}catch(NullPointerException e){
			if (key == null)
				IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
			if(value == null)
				IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
		}
		

	}

	@Override
	public Object get(Object key) throws Exception {
		return memCache.get((String) key);
	}

	@Override
	public boolean remove(Object key) throws Exception {
		return memCache.delete((String) key);
	}

	@Override
	public void clear() throws Exception {
		// Needs the wrapped object to be a MemCache; any other IMemCache fails the cast with
		// ClassCastException.
		if (memCache != null) {
			((MemCache)memCache).clear();
		}
	}

}
