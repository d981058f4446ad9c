/*
 * Keeps original, the last committed data, and contextData, a serialized clone that callers edit.
 * commit writes the edited copy to the session manager only if it is dirty, then makes it the new
 * original and clones it again. rollback clones original afresh, and destroy drops both copies.
 */
package com.ai.ipu.server.frame.context.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.server.frame.context.IContext;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.session.ISessionManager;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;

import org.apache.commons.lang.SerializationUtils;

/**
 * 上下文实现
 * <p>
 * 业务修改的是上下文数据的副本：提交时脏数据写回会话(有APP_ID时写回子上下文)，回滚时丢弃副本。
 * </p>
 */
public class Context<T extends IContextData> implements IContext<T> {

	private T original;

	private T contextData;

	public Context(T contextData) {
		this.original = contextData;
		this.contextData = copy(contextData);
	}

	@Override
	public T getContextData() {
		return contextData;
	}

	@Override
	public void commit() throws Exception {
		if (contextData == null || !contextData.isDirty()) {
			return;
		}
		ISessionManager sessionManager = AbstractSessionManager.getInstance();
		// With no App ID the main session is updated; otherwise the sub-context for that App is
		// updated.
		if (StringUtil.isEmpty(sessionManager.getAppId())) {
			sessionManager.updateSession(contextData);
		} else {
			sessionManager.updateSubContextData(contextData);
		}
		original = contextData;
		contextData = copy(original);
	}

	@Override
	public void rollback() throws Exception {
		contextData = copy(original);
	}

	@Override
	public void destroy() throws Exception {
		original = null;
		contextData = null;
		ThreadLocalManager.remove("contextThreadLocal");
	}

	@SuppressWarnings("unchecked")
	private T copy(T data) {
		if (data == null) {
			return null;
		}
		T copy = (T) SerializationUtils.clone(data);
		// Each fresh copy starts clean, so commit skips the write until a caller modifies the copy
		// again.
		copy.setDirty(false);
		return copy;
	}
}
