/*
 * Per-thread context over a typed context data object, with commit, rollback and destroy to end
 * its life.
 */
package com.ai.ipu.server.frame.context;

/**
 * 当前线程的上下文
 */
public interface IContext<T extends IContextData> {

	public T getContextData();

	/**
	 * 把修改过的上下文数据写回会话
	 */
	public void commit() throws Exception;

	/**
	 * 放弃修改
	 */
	public void rollback() throws Exception;

	/**
	 * 结束本线程的上下文
	 */
	public void destroy() throws Exception;
}
