/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名类，仅保留本项目用到的部分。
 */
package com.ai.ipu.basic.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按名称统一管理ThreadLocal，便于请求结束时一次清除
 */
public class ThreadLocalManager {

	private static Map<String, ThreadLocal<?>> threadLocals = new ConcurrentHashMap<String, ThreadLocal<?>>();

	/**
	 * 同一名称始终得到同一个ThreadLocal
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T> ThreadLocal<T> getThreadLocal(String name, Class<T> type) {
		ThreadLocal<?> threadLocal = threadLocals.get(name);
		if (threadLocal == null) {
			threadLocal = new ThreadLocal<T>();
			threadLocals.put(name, threadLocal);
		}
		return (ThreadLocal<T>) threadLocal;
	}

	/**
	 * 清除当前线程中该名称的值
	 */
	public static void remove(String name) {
		ThreadLocal<?> threadLocal = threadLocals.get(name);
		if (threadLocal != null) {
			threadLocal.remove();
		}
	}

	/**
	 * 清除当前线程中所有名称的值
	 */
	public static void removes() {
		for (ThreadLocal<?> threadLocal : threadLocals.values()) {
			threadLocal.remove();
		}
	}
}
