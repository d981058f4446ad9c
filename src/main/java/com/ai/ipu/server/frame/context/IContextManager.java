/*
 * Creates and hands out the context, and applies commit, rollback and destroy to it.
 */
package com.ai.ipu.server.frame.context;

/**
 * 上下文管理器
 */
public interface IContextManager {

	@SuppressWarnings("rawtypes")
	public IContext createContext(IContextData contextData);

	public IContext<IContextData> getContext();

	public void commit() throws Exception;

	public void rollback() throws Exception;

	public void destroy() throws Exception;
}
