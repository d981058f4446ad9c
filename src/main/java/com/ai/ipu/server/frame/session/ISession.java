/*
 * Serializable session record: the context data, the last access time, and the set of App IDs that
 * already have a sub-context.
 */
package com.ai.ipu.server.frame.session;

import com.ai.ipu.server.frame.context.IContextData;

import java.io.Serializable;
import java.util.Set;

/**
 * 会话
 */
public interface ISession extends Serializable {

	public IContextData getContextData();

	/**
	 * 已创建子上下文的App ID
	 */
	public Set<String> getAppIds();

	/**
	 * 记录App ID，已存在时返回false
	 */
	public boolean addAppId(String appId);

	public long getLatestTime();

	public void setLatestTime(long latestTime);
}
