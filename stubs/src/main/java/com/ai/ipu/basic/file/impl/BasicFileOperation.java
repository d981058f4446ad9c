/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名类，仅保留本项目用到的部分。
 */
package com.ai.ipu.basic.file.impl;

import com.ai.ipu.basic.file.IFileOperation;

import java.io.File;

/**
 * 默认的文件操作：过滤器全部接受，目录操作为空，文件操作由子类实现
 */
public abstract class BasicFileOperation implements IFileOperation {

	@Override
	public void dirDo(File dir) throws Exception {
	}

	@Override
	public void beforeDirDo(File dir) throws Exception {
	}

	@Override
	public boolean fileFliter(File dir, String name) {
		return true;
	}

	@Override
	public boolean dirFliter(File dir, String name) {
		return true;
	}
}
