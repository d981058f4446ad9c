/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名类，仅保留本项目用到的部分。
 */
package com.ai.ipu.basic.cipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5摘要
 */
public class MD5 {

	/**
	 * 文件内容的小写十六进制MD5
	 */
	public static String hexDigestByFile(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[4096];
			int length;
			while ((length = in.read(buf)) != -1) {
				digest.update(buf, 0, length);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
