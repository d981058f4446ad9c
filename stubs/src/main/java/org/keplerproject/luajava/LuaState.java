/*
 * 替代件：代替 LuaJava 1.1 (JNI绑定，无仓库提供)中的同名类，由纯Java的LuaJ实现。
 */
package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;
import org.luaj.vm2.lib.jse.LuajavaLib;

/**
 * 一个Lua虚拟机与它的栈
 */
public class LuaState {

	/** 全局表的伪索引 */
	public static final int LUA_GLOBALSINDEX = -10002;

	private static final int LUA_ERR = 1;

	private Globals globals = new Globals();

	private List<LuaValue> stack = new ArrayList<LuaValue>();

	private boolean closed;

	LuaState() {
		LoadState.install(globals);
		LuaC.install(globals);
	}

	/**
	 * 打开全部标准库
	 */
	public void openLibs() {
		globals.load(new JseBaseLib());
		globals.load(new PackageLib());
		globals.load(new Bit32Lib());
		globals.load(new TableLib());
		globals.load(new StringLib());
		globals.load(new CoroutineLib());
		globals.load(new JseMathLib());
		globals.load(new JseIoLib());
		globals.load(new JseOsLib());
		globals.load(new LuajavaLib());
		globals.load(new DebugLib());
	}

	/**
	 * 执行一段脚本，成功返回0
	 */
	public int LdoString(String script) {
		// Every failure returns 1 and drops the error message, unlike LuaJava, which returns Lua's
		// specific error code and leaves the message on the stack.
		try {
			globals.load(script, "=string").call();
			return 0;
		} catch (LuaError e) {
			return LUA_ERR;
		}
	}

	/**
	 * 执行一个脚本文件，成功返回0
	 */
	public int LdoFile(String fileName) {
		try {
			globals.loadfile(fileName).call();
			return 0;
		} catch (LuaError e) {
			return LUA_ERR;
		}
	}

	/**
	 * 把全局变量压栈
	 */
	public void getField(int index, String name) {
		stack.add(table(index).get(name));
	}

	/**
	 * 把Java对象压栈，字符串、数字、布尔转为Lua值，其他对象在Lua中仍可调用其方法
	 */
	public void pushObjectValue(Object obj) {
		stack.add(CoerceJavaToLua.coerce(obj));
	}

	/**
	 * 调用栈上的函数，参数与函数出栈，压入nresults个结果
	 */
	public void call(int nargs, int nresults) throws LuaException {
		int base = stack.size() - nargs - 1;
		LuaValue function = stack.get(base);
		LuaValue[] args = stack.subList(base + 1, stack.size()).toArray(new LuaValue[nargs]);
		stack.subList(base, stack.size()).clear();
		Varargs results;
		try {
			results = function.invoke(LuaValue.varargsOf(args));
		} catch (LuaError e) {
			throw new LuaException(e.getMessage());
		}
		// A negative nresults pushes nothing here, unlike Lua's LUA_MULTRET, which keeps all
		// results.
		for (int i = 1; i <= nresults; i++) {
			stack.add(results.arg(i));
		}
	}

	/**
	 * 栈顶值出栈，存为全局变量
	 */
	public void setField(int index, String name) {
		table(index).set(name, stack.remove(stack.size() - 1));
	}

	public LuaObject getLuaObject(String globalName) {
		return new LuaObject(globals.get(globalName));
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		stack.clear();
		globals = null;
	}

	private LuaValue table(int index) {
		// Only the globals pseudo-index is accepted here; LuaJava accepts any stack index.
		if (index != LUA_GLOBALSINDEX) {
			throw new IllegalArgumentException("only LUA_GLOBALSINDEX is supported: " + index);
		}
		return globals;
	}
}
