/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名接口，仅保留本项目用到的部分。
 */
package com.ai.ipu.basic.file;

import java.io.File;

/**
 * 目录递归时对文件和目录的操作
 */
public interface IFileOperation {

	public void fileDo(File file) throws Exception;

	public void dirDo(File dir) throws Exception;

	public void beforeDirDo(File dir) throws Exception;

	public boolean fileFliter(File dir, String name);

	public boolean dirFliter(File dir, String name);
}
