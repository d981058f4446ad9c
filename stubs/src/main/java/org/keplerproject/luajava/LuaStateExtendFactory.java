/*
 * 替代件：代替 LuaJava 1.1 (JNI绑定，无仓库提供)中的同名类，由纯Java的LuaJ实现。
 */
package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

/**
 * 按索引登记LuaState，供后续按索引取回
 */
public class LuaStateExtendFactory {

	private static final List<LuaState> states = new ArrayList<LuaState>();

	public static LuaState newLuaState() {
		return new LuaState();
	}

	/**
	 * 登记并返回索引
	 */
	public static synchronized int insertLuaState(LuaState state) {
		states.add(state);
		return states.size() - 1;
	}

	public static synchronized LuaState getExistingState(int index) {
		return index >= 0 && index < states.size() ? states.get(index) : null;
	}
}
