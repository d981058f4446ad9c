/*
 * Base for the configuration singletons. The constructor calls the subclass's loadConfig once and
 * keeps the map it returns, and the getters read that map. loadXml is the shared loader: it parses
 * an XML file from the classpath and turns each element with the given tag into a map of its
 * attributes, keyed by that element's name attribute.
 */
package com.ai.ipu.server.config;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 配置基类
 * <p>
 * 构造时调用loadConfig加载配置并保存，配置文件均从类路径读取。
 * </p>
 */
public abstract class AbstractConfig {

	protected Map<String, ?> configMap;

	protected AbstractConfig() throws Exception {
		// An overridable method is called during construction, so subclass instance fields are not
		// yet initialized when loadConfig runs.
		configMap = loadConfig();
	}

	/**
	 * 加载配置
	 * @return
	 * @throws Exception
	 */
	protected abstract Map<String, ?> loadConfig() throws Exception;

	/**
	 * 获取配置项的字符串值
	 * @param name
	 * @return
	 */
	public String getAttrValue(String name) {
		Object value = configMap.get(name);
		return value == null ? null : value.toString();
	}

	/**
	 * 获取配置项的原始值
	 * @param config
	 * @param name
	 * @return
	 */
	public static Object getAttrValue(AbstractConfig config, String name) {
		return config.configMap.get(name);
	}

	/**
	 * 读取类路径下xml文件中所有指定标签的属性
	 * @param file
	 * @param tagName
	 * @return 标签的name属性对应该标签的属性Map，按文件中的顺序
	 * @throws Exception
	 */
	protected static Map<String, Map<String, String>> loadXml(String file, String tagName) throws Exception {
		InputStream in = AbstractConfig.class.getClassLoader().getResourceAsStream(file);
		if (in == null) {
			throw new FileNotFoundException(file);
		}
		Map<String, Map<String, String>> items = new LinkedHashMap<String, Map<String, String>>();
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName(tagName);
			for (int i = 0; i < nodes.getLength(); i++) {
				NamedNodeMap attrs = ((Element) nodes.item(i)).getAttributes();
				Map<String, String> item = new HashMap<String, String>();
				for (int j = 0; j < attrs.getLength(); j++) {
					Node attr = attrs.item(j);
					item.put(attr.getNodeName(), attr.getNodeValue());
				}
				// Elements that share a name keep only the last one's attributes, at the first
				// one's position in the LinkedHashMap; an element with no name attribute is stored
				// under a null key.
				items.put(item.get("name"), item);
			}
		} finally {
			in.close();
		}
		return items;
	}
}
