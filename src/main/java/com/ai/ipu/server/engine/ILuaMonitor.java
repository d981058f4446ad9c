/*
 * Holds an error message and a stack trace as plain get/set pairs.
 */
package com.ai.ipu.server.engine;

/**
 * Lua执行监视器，index.lua出错时记录错误与堆栈
 */
public interface ILuaMonitor {

	public String getError();

	public void setError(String error);

	public String getTrace();

	public void setTrace(String trace);
}
