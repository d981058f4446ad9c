/*
 * Session lifecycle contract. It creates, updates and destroys the session that holds context
 * data, verifies and checks session IDs, manages per-App sub-context data, and exposes the current
 * session ID, App ID and session cache.
 */
package com.ai.ipu.server.frame.session;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.server.frame.context.IContextData;
import com.ailk.common.data.IData;

/**
 * 会话管理器
 */
public interface ISessionManager {

	public String createSession(IContextData contextData);

	public void updateSession(IContextData contextData);

	public void destorySession();

	public void verify(String sessionId, IData param) throws Exception;

	/**
	 * 平台级别的会话校验，由子类实现
	 */
	public void customVerify(String sessionId, IData param, IContextData contextData) throws Exception;

	public boolean checkSession(String sessionId) throws Exception;

	public String createSubContextData(IContextData contextData) throws Exception;

	public void updateSubContextData(IContextData contextData) throws Exception;

	public void error(String error);

	public String getSessionId();

	/**
	 * Context.commit uses this value to choose between updateSession and updateSubContextData.
	 */
	public String getAppId();

	public ICache getSessionCache() throws Exception;
}
