package com.ai.ipu.server.engine;

import java.io.Writer;
import java.util.Map;

/**
 * 模板引擎接口
 */
public interface ITemplateEngine {

	/**
	 * 用页面数据渲染模板，输出到out
	 * @param data
	 * @param out
	 * @throws Exception
	 */
	public void execute(Map<?, ?> data, Writer out) throws Exception;
}
