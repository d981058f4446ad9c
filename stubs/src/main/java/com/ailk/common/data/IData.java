/*
 * 替代件：代替 ailk 数据与异常库(com.ailk)中的同名接口，仅保留本项目用到的部分。
 */
package com.ailk.common.data;

import java.util.Map;

/**
 * 键值数据
 */
public interface IData extends Map<String, Object> {

	public String getString(String name);
}
