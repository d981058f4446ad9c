/*
 * Data map that sets its dirty flag on put, putAll, remove and clear, which lets Context.commit
 * detect edits.
 */
package com.ai.ipu.server.frame.context.impl;

import com.ai.ipu.server.frame.context.IContextData;
import com.ailk.common.data.impl.DataMap;

import java.util.Map;

/**
 * 默认的上下文数据，put、putAll、remove或clear后即为脏数据
 */
public class DefaultContextData extends DataMap implements IContextData {

	private static final long serialVersionUID = 5043591562716454129L;

	private boolean dirty;

	@Override
	public Object put(String key, Object value) {
		dirty = true;
		return super.put(key, value);
	}

	@Override
	public Object remove(Object key) {
		// The flag is set even when the key was absent and nothing actually changes.
		dirty = true;
		return super.remove(key);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> map) {
		dirty = true;
		super.putAll(map);
	}

	@Override
	public void clear() {
		dirty = true;
		super.clear();
	}

	/**
	 * Within this class, only setDirty ever clears the flag.
	 */
	@Override
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}
}
