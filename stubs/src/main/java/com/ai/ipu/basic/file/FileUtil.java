/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名类，仅保留本项目用到的部分。
 */
package com.ai.ipu.basic.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * 类路径中是否存在该文件
	 */
	public static boolean checkFileInClasspath(String fileName) {
		return FileUtil.class.getClassLoader().getResource(fileName) != null;
	}

	/**
	 * 连接目录与文件名，中间只保留一个分隔符
	 */
	public static String connectFilePath(String dir, String name) {
		boolean dirEnd = dir.endsWith("/") || dir.endsWith("\\");
		boolean nameStart = name.startsWith("/") || name.startsWith("\\");
		if (dirEnd && nameStart) {
			return dir + name.substring(1);
		}
		if (dirEnd || nameStart) {
			return dir + name;
		}
		return dir + File.separator + name;
	}

	/**
	 * 拷贝输入流到输出流，完成后关闭两者
	 */
	public static void writeFile(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[4096];
			int length;
			while ((length = in.read(buf)) != -1) {
				out.write(buf, 0, length);
			}
			out.flush();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} finally {
				out.close();
			}
		}
	}

	public static boolean checkDir(String path) {
		return new File(path).isDirectory();
	}

	public static boolean createDir(String path) {
		return new File(path).mkdirs();
	}
}
