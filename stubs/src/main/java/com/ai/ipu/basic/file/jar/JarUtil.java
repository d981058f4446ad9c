/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名类，仅保留本项目用到的部分。
 */
package com.ai.ipu.basic.file.jar;

import java.io.File;

/**
 * jar包工具类
 */
public class JarUtil {

	/**
	 * 类所在的jar文件或classes目录
	 */
	public static String getJarPath(Class<?> clazz) throws Exception {
		return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
	}
}
