/*
 * Gets the web application's disk directory from the servlet context and appends the platform file
 * separator if it is missing, so relative names can be concatenated.
 */
package com.ai.ipu.server.util;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

/**
 * Servlet工具
 */
public class ServletUtil {

	/**
	 * web应用在磁盘上的目录，以分隔符结尾
	 * @param request
	 * @return
	 */
	public static String getServerBasicPath(HttpServletRequest request) {
		String path = request.getServletContext().getRealPath("/");
		return path.endsWith(File.separator) ? path : path + File.separator;
	}
}
