/*
 * Session manager whose customVerify does nothing, so verification adds no platform-specific
 * checks.
 */
package com.ai.ipu.server.frame.session.impl;

import com.ai.ipu.server.frame.context.IContextData;
import com.ailk.common.data.IData;

/**
 * 默认的会话管理器，不做平台级别的额外校验
 */
public class DefaultSessionManager extends AbstractSessionManager {

	@Override
	public void customVerify(String sessionId, IData param, IContextData contextData) throws Exception {
	}
}
