/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名接口，仅保留本项目用到的部分。
 */
package com.ai.ipu.basic.file.jar;

/**
 * 遍历jar包时对条目的操作
 */
public interface IJarOperation {

	public boolean fileFliter(String name);

	public boolean dirFliter(String dirName);

	public void fileDo(String entry) throws Exception;
}
