/*
 * Serializable data map with a dirty flag that decides whether a commit writes it back.
 */
package com.ai.ipu.server.frame.context;

import com.ailk.common.data.IData;

import java.io.Serializable;

/**
 * 会话上下文数据，修改后为脏数据，提交时写回会话缓存
 */
public interface IContextData extends IData, Serializable {

	public void setDirty(boolean dirty);

	public boolean isDirty();
}
