/*
 * 替代件：代替 ailk 数据与异常库(com.ailk)中的同名类，仅保留本项目用到的部分。
 */
package com.ailk.database;

import com.ailk.common.BaseException;

/**
 * 数据库异常
 */
public class DBException extends BaseException {

	private static final long serialVersionUID = 1L;

	public DBException(String message) {
		super(message);
	}
}
