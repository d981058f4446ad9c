/*
 * 替代件：代替 ailk 数据与异常库(com.ailk)中的同名类，仅保留本项目用到的部分。
 */
package com.ailk.common.util;

import com.ailk.common.BaseException;

/**
 * 通用工具
 */
public class Utility {

	/**
	 * 抛出带该信息的BaseException
	 */
	public static void error(String message) {
		throw new BaseException(message);
	}
}
