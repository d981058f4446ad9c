/*
 * Supplies Mustache with template text by name. Names ending in .html are read as character
 * streams in the encoding set by the encode key: in boot mode from the classpath under the web
 * root, otherwise from the file system under templateRoot. Any other name is looked up in the
 * in-memory map.
 */
package com.ai.ipu.server.engine.mustache;

import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.util.SpringBootUtil;
import com.samskivert.mustache.Mustache;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

/**
 * mustache模版引擎处理类
 * 
 * 
 */
public class DefaultTemplateLoader implements Mustache.TemplateLoader {

	/**
	 * Templates for non-.html names are looked up here, and the value's toString becomes the
	 * template text.
	 */
	private Map<?, ?> data;

	/**
	 * Only the two-argument constructor sets this, and it is read only for .html names outside
	 * boot mode.
	 */
	private String templateRoot;

	/**
	 * <p>
	 * Description: MustacheTemplateLoader
	 * </p>
	 * 
	 * @param data
	 * @param templateRoot
	 */
	public DefaultTemplateLoader(Map<?, ?> data, String templateRoot) {
		this.data = data;
		this.templateRoot = templateRoot;
	}

	public DefaultTemplateLoader(Map<?, ?> data) {
		this.data = data;
	}

	/**
	 * <p>
	 * Title: getTemplate
	 * </p>
	 * <p>
	 * Description: 获取模板
	 * </p>
	 * 
	 * @param file
	 * @return Reader
	 * @throws Exception
	 */
	@Override
	public Reader getTemplate(String file) throws Exception {
		if (file == null) {
			return new StringReader("");
		}

		if (file.endsWith(".html")) {
			if ("boot".equals(MobileConfig.getValue("productType"))) {
				InputStream is = this.getClass().getClassLoader().getResourceAsStream(SpringBootUtil.getWebRoot() + file);
				return new InputStreamReader(is, MobileConfig.getValue("encode"));
			} else {
				InputStream is = new FileInputStream(templateRoot + file);
				return new InputStreamReader(is, MobileConfig.getValue("encode"));
			}
		} else {
			// A missing map entry yields an empty template rather than an error, just as a null
			// name does.
			return new StringReader(data.get(file) == null ? "" : data.get(file).toString());
		}

	}

}
