/*
 * Unchecked exception that carries a string result code alongside its message and cause;
 * DefaultExceptionHandler copies that code into error results.
 */
package com.ai.ipu.server.util;

/**
 * 带结果码的业务异常，由MobileUtility.error抛出，异常处理器把结果码返回给客户端
 */
public class MobileException extends RuntimeException {

	private static final long serialVersionUID = 8064542345727427342L;

	private String code;

	public MobileException(String message, String code, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
