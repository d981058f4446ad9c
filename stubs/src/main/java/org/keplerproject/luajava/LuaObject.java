/*
 * 替代件：代替 LuaJava 1.1 (JNI绑定，无仓库提供)中的同名类，由纯Java的LuaJ实现。
 */
package org.keplerproject.luajava;

import org.luaj.vm2.LuaValue;

/**
 * Lua值在Java中的表示
 */
public class LuaObject {

	private final LuaValue value;

	LuaObject(LuaValue value) {
		this.value = value;
	}

	/**
	 * 与Lua一致：字符串和数字都算字符串
	 */
	public boolean isString() {
		return value.isstring();
	}

	/**
	 * 与Lua一致：数字和可转为数字的字符串都算数字
	 */
	public boolean isNumber() {
		return value.isnumber();
	}

	public boolean isBoolean() {
		return value.isboolean();
	}

	public boolean isJavaObject() {
		return value.isuserdata();
	}

	public String getString() {
		// Non-string, non-number values give text here, such as "nil"; LuaJava gives null.
		return value.tojstring();
	}

	public double getNumber() {
		return value.todouble();
	}

	public boolean getBoolean() {
		return value.toboolean();
	}

	public Object getObject() {
		return value.touserdata();
	}
}
