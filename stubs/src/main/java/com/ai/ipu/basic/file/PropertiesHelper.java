/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名类，仅保留本项目用到的部分。
 */
package com.ai.ipu.basic.file;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 读取类路径下的properties文件
 */
public class PropertiesHelper {

	private Properties properties = new Properties();

	public PropertiesHelper(String classpathFile) throws Exception {
		InputStream in = PropertiesHelper.class.getClassLoader().getResourceAsStream(classpathFile);
		if (in == null) {
			throw new FileNotFoundException(classpathFile);
		}
		try {
			properties.load(in);
		} finally {
			in.close();
		}
	}

	public Map<String, String> getProMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (String name : properties.stringPropertyNames()) {
			map.put(name, properties.getProperty(name));
		}
		return map;
	}
}
