/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名类，仅保留本项目用到的部分。
 */
package com.ai.ipu.basic.file.jar;

import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 遍历jar包中的文件条目
 */
public class JarRecursion {

	private IJarOperation operation;

	public JarRecursion(IJarOperation operation) {
		this.operation = operation;
	}

	/**
	 * 目录(到最后一个'/'为止)通过dirFliter、文件名通过fileFliter的条目交给fileDo
	 */
	public void recursion(String jarPath) throws Exception {
		JarFile jar = new JarFile(jarPath);
		try {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				String path = entry.getName();
				int idx = path.lastIndexOf('/');
				String dir = path.substring(0, idx + 1);
				if (operation.dirFliter(dir) && operation.fileFliter(path.substring(idx + 1))) {
					operation.fileDo(path);
				}
			}
		} finally {
			jar.close();
		}
	}
}
