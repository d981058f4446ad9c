/*
 * Base for template engines. The constructor records the template name and runs the init hook with
 * the current thread's request, and execute simply delegates to render. The default hook fills the
 * shared static template root and server type once, from the first request it sees while
 * SERVER_TYPE is still null.
 */
package com.ai.ipu.server.engine;

import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.ServletUtil;

import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 模板引擎基类
 * <p>
 * 构造时保存模板名，再调用初始化钩子init(HttpServletRequest)。
 * </p>
 */
public abstract class AbstractTemplateEngine implements ITemplateEngine {

	/**
	 * 模板根路径，即web应用目录，以分隔符结尾
	 */
	protected static String TEMPLATE_ROOT;

	/**
	 * 服务器类型，初始化后不为空
	 */
	protected static String SERVER_TYPE;

	protected String templateName;

	public AbstractTemplateEngine(String templateName) throws Exception {
		this.templateName = templateName;
		init(ServletManager.getRequest());
	}

	/**
	 * 初始化钩子，子类可覆盖
	 * @param request
	 */
	protected void init(HttpServletRequest request) {
		init();
	}

	/**
	 * 设置模板根路径与服务器类型，整个应用只做一次；没有请求时(如Spring Boot下直接调用)不设置
	 */
	protected void init() {
		HttpServletRequest request = ServletManager.getRequest();
		// If there is no request, both values stay unset, and a later engine that does have a
		// request still fills them because SERVER_TYPE remains null.
		if (SERVER_TYPE == null && request != null) {
			TEMPLATE_ROOT = ServletUtil.getServerBasicPath(request);
			SERVER_TYPE = request.getServletContext().getServerInfo();
		}
	}

	@Override
	public void execute(Map<?, ?> data, Writer out) throws Exception {
		render(data, out);
	}

	/**
	 * 渲染模板
	 * @param data
	 * @param out
	 * @throws Exception
	 */
	protected abstract void render(Map<?, ?> data, Writer out) throws Exception;
}
