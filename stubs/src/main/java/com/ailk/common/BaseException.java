/*
 * 替代件：代替 ailk 数据与异常库(com.ailk)中的同名类，仅保留本项目用到的部分。
 */
package com.ailk.common;

/**
 * 业务异常(非受检)
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseException(Throwable cause) {
		super(cause);
	}

	public BaseException(String message) {
		super(message);
	}
}
