/*
 * Hooks around a request: beforeBizData and afterBizData wrap the business call, transfData
 * converts its result, getTemplateEngine picks an engine for a page, and doResponse writes the
 * output.
 */
package com.ai.ipu.server.frame.handle;

import com.ai.ipu.server.engine.ITemplateEngine;
import com.ailk.common.data.IData;

/**
 * 服务请求处理：结果转换、模板引擎、响应输出以及业务调用前后的钩子
 */
public interface IServletHandler {

	public Object transfData(Object obj) throws Exception;

	public ITemplateEngine getTemplateEngine(String engineType, String templateFile) throws Exception;

	public void doResponse(Object out) throws Exception;

	public void beforeBizData(String action, IData param) throws Exception;

	public void afterBizData(String action, IData param, Object obj) throws Exception;
}
