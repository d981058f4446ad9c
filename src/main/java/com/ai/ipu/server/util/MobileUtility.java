/*
 * Logs an error through log4j, then throws a MobileException with a result code. Every overload
 * throws, so nothing after a call to error runs.
 */
package com.ai.ipu.server.util;

import org.apache.log4j.Logger;

/**
 * 错误处理工具：记录日志后抛出带结果码的MobileException
 */
public class MobileUtility {
	private static final transient Logger LOG = Logger.getLogger(MobileUtility.class);

	public static void error(String message) {
		// With no code given, the default MobileConstant.Result.ERROR_CODE is used.
		error(message, MobileConstant.Result.ERROR_CODE);
	}

	public static void error(String message, String code) {
		LOG.error(message);
		throw new MobileException(message, code, null);
	}

	public static void error(String message, Throwable e) {
		LOG.error(message, e);
		throw new MobileException(message, MobileConstant.Result.ERROR_CODE, e);
	}

	/**
	 * 已是MobileException时原样抛出，保留其结果码
	 */
	public static void error(Exception e) {
		if (e instanceof MobileException) {
			throw (MobileException) e;
		}
		// Other exceptions are logged with their stack trace and wrapped under the default error
		// code.
		error(e.getMessage(), e);
	}
}
