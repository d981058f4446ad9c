/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名类，仅保留本项目用到的部分。
 */
package com.ai.ipu.basic.util;

import org.apache.log4j.Logger;

/**
 * 错误记录：只写日志并正常返回，供finally块中使用
 */
public class IpuUtility {
	private static final transient Logger LOG = Logger.getLogger(IpuUtility.class);

	public static void error(Throwable e) {
		LOG.error(e.getMessage(), e);
	}

	public static void error(String message, Throwable e) {
		LOG.error(message, e);
	}
}
