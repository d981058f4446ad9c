package com.ai.ipu.server.util;

/**
 * Spring Boot下的工具
 */
public class SpringBootUtil {

	private static final String WEB_ROOT = "static/";

	/**
	 * Spring Boot下web根目录在类路径中的文件夹，以"/"结尾
	 * @return
	 */
	public static String getWebRoot() {
		return WEB_ROOT;
	}
}
