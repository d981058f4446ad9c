/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名类，仅保留本项目用到的部分。
 */
package com.ai.ipu.basic.file;

import java.io.File;

/**
 * 递归目录，把通过过滤器的文件和目录交给IFileOperation处理
 */
public class FileRecursion {

	private IFileOperation operation;

	public FileRecursion(IFileOperation operation) {
		this.operation = operation;
	}

	/**
	 * 递归处理路径：文件直接处理，目录逐层遍历；路径不存在时不做任何事
	 * @param path
	 * @throws Exception
	 */
	public void recursion(String path) throws Exception {
		File file = new File(path);
		if (file.isFile()) {
			if (operation.fileFliter(file.getParentFile(), file.getName())) {
				operation.fileDo(file);
			}
		} else if (file.isDirectory()) {
			walk(file);
		}
	}

	private void walk(File dir) throws Exception {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				if (operation.dirFliter(dir, child.getName())) {
					operation.beforeDirDo(child);
					walk(child);
					operation.dirDo(child);
				}
			} else if (operation.fileFliter(dir, child.getName())) {
				operation.fileDo(child);
			}
		}
	}
}
