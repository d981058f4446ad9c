/*
 * Lazily loaded singleton for name/value settings. loadConfig flattens each config element of the
 * settings XML into one map from its name attribute to its value attribute, and getValue reads
 * that map, with an optional default.
 */
package com.ai.ipu.server.config;

import com.ai.ipu.server.util.MobileConstant;

import java.util.HashMap;
import java.util.Map;

/**
 * server-config.xml配置读取类
 * <p>
 * 每个&lt;config name value/&gt;为一个配置项。
 * </p>
 */
public class MobileConfig extends AbstractConfig {

	private static MobileConfig config;

	private MobileConfig() throws Exception {
	}

	private static synchronized MobileConfig getInstance() throws Exception {
		if (config == null) {
			config = new MobileConfig();
		}
		return config;
	}

	@Override
	protected Map<String, ?> loadConfig() throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		for (Map<String, String> item : loadXml(MobileConstant.MobileConfig.MOBILE_CONFIG_FILE,
				MobileConstant.MobileConfig.CONFIG_PATH).values()) {
			// An element without a value attribute stores null, and getValue treats that the same
			// as a setting that is absent.
			values.put(item.get(MobileConstant.MobileConfig.ATTR_NAME), item.get(MobileConstant.MobileConfig.ATTR_VALUE));
		}
		return values;
	}

	/**
	 * 获取配置值，未配置时为null
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static String getValue(String name) throws Exception {
		return getInstance().getAttrValue(name);
	}

	/**
	 * 获取配置值，未配置时返回默认值
	 * @param name
	 * @param defaultValue
	 * @return
	 * @throws Exception
	 */
	public static String getValue(String name, String defaultValue) throws Exception {
		String value = getValue(name);
		// The default replaces only null, so an empty value attribute comes back as an empty
		// string.
		return value == null ? defaultValue : value;
	}
}
