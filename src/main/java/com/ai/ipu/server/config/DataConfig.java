/*
 * Lazily loaded singleton over the data interface XML. Each action name maps to its attribute map,
 * and isVerify and isEncrypt read a single flag from that entry.
 */
package com.ai.ipu.server.config;

import com.ai.ipu.server.util.MobileConstant;

import java.util.Map;

/**
 * server-data.xml配置读取类
 * <p>
 * 每个&lt;action name class method verify encrypt/&gt;为一个数据接口。
 * </p>
 */
public class DataConfig extends AbstractConfig {

	private static DataConfig config;

	private DataConfig() throws Exception {
	}

	/**
	 * Uses the same synchronized lazy loading as the other config classes, and a failed load is
	 * retried on the next call.
	 */
	private static synchronized DataConfig getInstance() throws Exception {
		if (config == null) {
			config = new DataConfig();
		}
		return config;
	}

	@Override
	protected Map<String, ?> loadConfig() throws Exception {
		return loadXml(MobileConstant.DataConfig.DATA_CONFIG_FILE, MobileConstant.DataConfig.DATA_PATH);
	}

	/**
	 * 获取数据接口的配置属性，接口不存在时为null
	 * @param action
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getAction(String action) throws Exception {
		return (Map<String, String>) getAttrValue(getInstance(), action);
	}

	/**
	 * 接口是否需要会话校验
	 */
	public static boolean isVerify(String action) throws Exception {
		return isTrue(action, MobileConstant.DataConfig.ATTR_VERIFY);
	}

	/**
	 * 接口是否需要加密
	 */
	public static boolean isEncrypt(String action) throws Exception {
		return isTrue(action, MobileConstant.DataConfig.ATTR_ENCRYPT);
	}

	private static boolean isTrue(String action, String attr) throws Exception {
		Map<String, String> item = action == null ? null : getAction(action);
		// Only the exact lowercase string true counts, so a missing action, a missing attribute,
		// TRUE or yes all give false; a null action returns false without loading the file.
		return item != null && "true".equals(item.get(attr));
	}
}
