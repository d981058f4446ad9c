/*
 * 替代件：代替 LuaJava 1.1 (JNI绑定，无仓库提供)中的同名类，由纯Java的LuaJ实现。
 */
package org.keplerproject.luajava;

/**
 * 创建LuaState
 */
public class LuaStateFactory {

	public static LuaState newLuaState() {
		// Unlike LuaJava, the new state is not registered under an index.
		return new LuaState();
	}
}
