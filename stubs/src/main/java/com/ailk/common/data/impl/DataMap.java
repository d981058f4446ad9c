/*
 * 替代件：代替 ailk 数据与异常库(com.ailk)中的同名类，仅保留本项目用到的部分；JSON经org.json处理。
 */
package com.ailk.common.data.impl;

import com.ailk.common.data.IData;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 基于HashMap的IData，可由JSON对象文本构造，toString输出JSON
 */
public class DataMap extends HashMap<String, Object> implements IData {

	private static final long serialVersionUID = 1L;

	public DataMap() {
		super();
	}

	public DataMap(String json) {
		super(new JSONObject(json).toMap());
	}

	@Override
	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	@Override
	public String toString() {
		return new JSONObject(this).toString();
	}
}
