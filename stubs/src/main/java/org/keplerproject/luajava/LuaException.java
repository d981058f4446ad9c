/*
 * 替代件：代替 LuaJava 1.1 (JNI绑定，无仓库提供)中的同名类，由纯Java的LuaJ实现。
 */
package org.keplerproject.luajava;

/**
 * Lua执行异常
 */
public class LuaException extends Exception {

	private static final long serialVersionUID = 1L;

	public LuaException(String message) {
		super(message);
	}
}
