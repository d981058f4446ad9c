/*
 * Plain mutable holder for one error message and one trace. Both fields start as null, and each
 * setter overwrites the previous value.
 */
package com.ai.ipu.server.engine.impl;

import com.ai.ipu.server.engine.ILuaMonitor;

/**
 * Lua执行监视器实现
 */
public class LuaMonitor implements ILuaMonitor {

	private String error;

	private String trace;

	@Override
	public String getError() {
		return error;
	}

	@Override
	public void setError(String error) {
		this.error = error;
	}

	@Override
	public String getTrace() {
		return trace;
	}

	@Override
	public void setTrace(String trace) {
		this.trace = trace;
	}
}
