/*
 * 替代件：代替 ipu 缓存库(com.ai.ipu.cache)中的同名接口，仅保留本项目用到的部分。
 */
package com.ai.ipu.cache;

/**
 * 缓存接口
 */
public interface ICache {

	public Object get(Object key) throws Exception;

	public void put(Object key, Object value) throws Exception;

	public boolean remove(Object key) throws Exception;

	public void clear() throws Exception;
}
