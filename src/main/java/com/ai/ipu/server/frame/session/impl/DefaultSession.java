/*
 * Plain serializable session state. The context data and latest time come from the constructor,
 * and App IDs accumulate in a HashSet.
 */
package com.ai.ipu.server.frame.session.impl;

import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.session.ISession;

import java.util.HashSet;
import java.util.Set;

/**
 * 默认的会话实体：上下文数据、最近访问时间与子上下文的App ID
 */
public class DefaultSession implements ISession {

	private static final long serialVersionUID = -3387516993124229948L;

	private IContextData contextData;

	private long latestTime;

	private Set<String> appIds = new HashSet<String>();

	public DefaultSession(IContextData contextData, long latestTime) {
		this.contextData = contextData;
		this.latestTime = latestTime;
	}

	@Override
	public IContextData getContextData() {
		return contextData;
	}

	@Override
	public Set<String> getAppIds() {
		// Returns the live set, so callers that add to it directly bypass addAppId but still
		// change this session.
		return appIds;
	}

	@Override
	public boolean addAppId(String appId) {
		// Set.add returns false for a duplicate, and addAppId passes that result on.
		return appIds.add(appId);
	}

	@Override
	public long getLatestTime() {
		return latestTime;
	}

	@Override
	public void setLatestTime(long latestTime) {
		this.latestTime = latestTime;
	}
}
