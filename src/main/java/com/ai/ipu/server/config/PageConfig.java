/*
 * Lazily loaded singleton over the page XML that exposes each page entry keyed by its name, each
 * with its attribute map.
 */
package com.ai.ipu.server.config;

import com.ai.ipu.server.util.MobileConstant;

import java.util.Map;

/**
 * server-page.xml配置读取类
 * <p>
 * 每个&lt;action name template engine data desc/&gt;为一个页面。
 * </p>
 */
public class PageConfig extends AbstractConfig {

	private static PageConfig config;

	private PageConfig() throws Exception {
	}

	private static synchronized PageConfig getInstance() throws Exception {
		if (config == null) {
			config = new PageConfig();
		}
		return config;
	}

	@Override
	protected Map<String, ?> loadConfig() throws Exception {
		return loadXml(MobileConstant.PageConfig.PAGE_CONFIG_FILE, MobileConstant.PageConfig.PAGE_PATH);
	}

	/**
	 * 所有页面，页面名对应其配置属性
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Map<String, String>> getPageMap() throws Exception {
		// Returns the map held by the singleton rather than a copy, so a change made by one caller
		// is seen by every later caller.
		return (Map<String, Map<String, String>>) getInstance().configMap;
	}
}
