/*
 * Lazily loaded singleton over the count servers XML that exposes each server entry keyed by its
 * name, with its attribute map as the value.
 */
package com.ai.ipu.server.config;

import com.ai.ipu.server.util.MobileConstant;

import java.util.Map;

/**
 * count-servers.xml配置读取类
 * <p>
 * &lt;servers&gt;下每个&lt;server name host port ip weight desc url/&gt;为一台服务器。
 * </p>
 */
public class CountServerConfig extends AbstractConfig {

	private static CountServerConfig config;

	private CountServerConfig() throws Exception {
	}

	/**
	 * Synchronized so that concurrent first calls parse the file only once; if loading throws,
	 * config stays null and the next call tries again.
	 */
	private static synchronized CountServerConfig getInstance() throws Exception {
		if (config == null) {
			config = new CountServerConfig();
		}
		return config;
	}

	@Override
	protected Map<String, ?> loadConfig() throws Exception {
		return loadXml(MobileConstant.CountServerConfig.COUNT_CONFIG_FILE, MobileConstant.CountServerConfig.COUNT_PATH);
	}

	/**
	 * 所有服务器，服务器名对应其配置属性
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getCountServerMap() throws Exception {
		return (Map<String, Object>) getInstance().configMap;
	}
}
