/*
 * Central dispatcher for data interfaces and pages, driven by thread-locals that callers fill with
 * the request, response and action names. getBizData looks up the action, verifies the session,
 * invokes the configured bean method by reflection, and then commits or rolls back the context
 * before destroying it. render may first call the page's data action, can merge in context data,
 * and then runs a template engine into the response.
 */
package com.ai.ipu.server.servlet;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.server.config.DataConfig;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.config.PageConfig;
import com.ai.ipu.server.engine.ITemplateEngine;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.context.IContextManager;
import com.ai.ipu.server.frame.context.impl.AbstractContextManager;
import com.ai.ipu.server.frame.handle.IExceptionHandler;
import com.ai.ipu.server.frame.handle.ISecurityHandler;
import com.ai.ipu.server.frame.handle.IServletHandler;
import com.ai.ipu.server.frame.handle.impl.DefaultExceptionHandler;
import com.ai.ipu.server.frame.handle.impl.DefaultSecurityHandler;
import com.ai.ipu.server.frame.handle.impl.DefaultServletHandler;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.util.MobileConstant;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.data.IData;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * ServletManager
 * @Description 保存当前线程的请求信息，调度数据接口与页面渲染
 */
public class ServletManager {
	private static final transient Logger LOG = Logger.getLogger(ServletManager.class);

	/**
	 * 响应编码，取server-config.xml的encode，默认UTF-8
	 */
	public static String encode = MobileConstant.UTF_8;

	/**
	 * Slots are fetched by name from ThreadLocalManager; setResponse must be called on the serving
	 * thread before render or DefaultExceptionHandler.pageError, because both read getResponse.
	 */
	private static ThreadLocal<HttpServletRequest> requestThreadLocal = ThreadLocalManager.getThreadLocal(
			MobileConstant.ThreadLocal.requestThreadLocal, HttpServletRequest.class);
	private static ThreadLocal<HttpServletResponse> responseThreadLocal = ThreadLocalManager.getThreadLocal(
			MobileConstant.ThreadLocal.responseThreadLocal, HttpServletResponse.class);
	private static ThreadLocal<String> dataThreadLocal = ThreadLocalManager.getThreadLocal(
			MobileConstant.ThreadLocal.dataThreadLocal, String.class);
	private static ThreadLocal<String> pageThreadLocal = ThreadLocalManager.getThreadLocal(
			MobileConstant.ThreadLocal.pageThreadLocal, String.class);

	/**
	 * Each handler is created on first use by its synchronized getter and is then shared by all
	 * threads.
	 */
	private static IServletHandler servletHandler;
	private static IExceptionHandler exceptionHandler;
	private static ISecurityHandler securityHandler;

	// 数据接口Bean，每个类一个实例
	private static Map<String, Object> beans = new ConcurrentHashMap<String, Object>();

	static {
		// A failure while reading settings is only logged, which leaves encode at its UTF_8
		// default so the class still loads.
		try {
			encode = MobileConfig.getValue(MobileConstant.MobileConfig.ENCODE, MobileConstant.UTF_8);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	public static HttpServletRequest getRequest() {
		return requestThreadLocal.get();
	}

	public static void setRequest(HttpServletRequest request) {
		requestThreadLocal.set(request);
	}

	public static HttpServletResponse getResponse() {
		return responseThreadLocal.get();
	}

	public static void setResponse(HttpServletResponse response) {
		responseThreadLocal.set(response);
	}

	public static String getDataAction() {
		return dataThreadLocal.get();
	}

	public static void setDataAction(String dataAction) {
		dataThreadLocal.set(dataAction);
	}

	public static void setPageAction(String pageAction) {
		pageThreadLocal.set(pageAction);
	}

	/**
	 * server-config.xml中servletHandler指定的类，默认DefaultServletHandler
	 */
	public static synchronized IServletHandler getServletHandler() throws Exception {
		// If construction throws, the field stays null and the next call tries again.
		if (servletHandler == null) {
			servletHandler = (IServletHandler) newHandler(MobileConstant.MobileConfig.SERVLET_HANDLER,
					DefaultServletHandler.class);
		}
		return servletHandler;
	}

	/**
	 * server-config.xml中exceptionHandler指定的类，默认DefaultExceptionHandler
	 */
	public static synchronized IExceptionHandler getExceptionHandler() throws Exception {
		if (exceptionHandler == null) {
			exceptionHandler = (IExceptionHandler) newHandler(MobileConstant.MobileConfig.EXCEPTION_HANDLER,
					DefaultExceptionHandler.class);
		}
		return exceptionHandler;
	}

	/**
	 * server-config.xml中securityHandler指定的类，默认DefaultSecurityHandler
	 */
	public static synchronized ISecurityHandler getSecurityHandle() throws Exception {
		if (securityHandler == null) {
			securityHandler = (ISecurityHandler) newHandler(MobileConstant.MobileConfig.SECURITY_HANDLER,
					DefaultSecurityHandler.class);
		}
		return securityHandler;
	}

	private static Object newHandler(String configName, Class<?> defaultClass) throws Exception {
		// A configured class name takes priority; the default class's name is used only when the
		// setting is absent.
		return ReflectUtil.newInstance(MobileConfig.getValue(configName, defaultClass.getName()), null, null);
	}

	/**
	 * 调用数据接口：查找server-data.xml中的配置，会话校验后反射调用Bean的方法，
	 * 成功时提交上下文，失败时回滚，最后销毁上下文
	 * @param action
	 * @param param
	 * @return 补齐结果码后的结果
	 * @throws Exception
	 */
	public static Object getBizData(String action, IData param) throws Exception {
		Map<String, String> config = DataConfig.getAction(action);
		if (config == null) {
			MobileUtility.error("数据接口不存在:" + action);
		}
		IServletHandler handler = getServletHandler();
		// The manager is fetched before the try so that the finally block can always destroy the
		// context.
		IContextManager contextManager = AbstractContextManager.getInstance();
		Object result;
		try {
			// beforeBizData sees param before the session is verified.
			handler.beforeBizData(action, param);
			AbstractSessionManager.getInstance().verify(param.getString(MobileConstant.Server.SESSION_ID), param);
			String className = config.get(MobileConstant.DataConfig.ATTR_CLASS);
			// One bean per class name is shared by every request and thread, so per-request state
			// must not live in bean fields; two threads that meet a new class at once may each
			// create one, and the last put wins.
			Object bean = beans.get(className);
			if (bean == null) {
				bean = ReflectUtil.newInstance(className, null, null);
				beans.put(className, bean);
			}
			// The configured method must be public and take exactly one IData parameter; otherwise
			// getMethod throws NoSuchMethodException, and the catch below rolls back.
			Method method = bean.getClass().getMethod(config.get(MobileConstant.DataConfig.ATTR_METHOD), IData.class);
			try {
				result = method.invoke(bean, param);
			} catch (InvocationTargetException e) {
				// Unwraps the bean's own exception so handlers see it directly, so a
				// MobileException keeps its result code; if the cause is an Error, the wrapper is
				// rethrown instead.
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
			// afterBizData runs inside the try, so if it throws, the context is rolled back
			// instead of committed.
			handler.afterBizData(action, param, result);
			contextManager.commit();
		} catch (Exception e) {
			contextManager.rollback();
			throw e;
		} finally {
			contextManager.destroy();
		}
		// transfData runs after destroy and outside the try, so a failure here does not trigger a
		// rollback.
		return handler.transfData(result);
	}

	/**
	 * 把结果输出给客户端
	 * @param out
	 * @throws Exception
	 */
	public static void doResponse(Object out) throws Exception {
		getServletHandler().doResponse(out);
	}

	/**
	 * 渲染页面：页面配置了data时先调用该数据接口，把结果加入页面数据；isContext为true时，
	 * 用当前上下文的数据补充页面数据中没有的键
	 * @param pageAction
	 * @param pageData
	 * @param isContext
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void render(String pageAction, IData pageData, boolean isContext) throws Exception {
		Map<String, String> page = PageConfig.getPageMap().get(pageAction);
		if (page == null) {
			MobileUtility.error("页面不存在:" + pageAction);
		}
		String dataAction = page.get(MobileConstant.PageConfig.ATTR_DATA);
		if (!StringUtil.isEmpty(dataAction)) {
			setDataAction(dataAction);
			// pageData itself is the parameter of the data call. A Map result is merged back into
			// it, overwriting keys of the same name, and any other result is ignored.
			Object data = getBizData(dataAction, pageData);
			if (data instanceof Map) {
				pageData.putAll((Map<String, Object>) data);
			}
		}
		if (isContext) {
			// The session is verified here as well, because a page with no data action has not
			// been verified yet.
			AbstractSessionManager.getInstance().verify(pageData.getString(MobileConstant.Server.SESSION_ID), pageData);
			IContextManager contextManager = AbstractContextManager.getInstance();
			try {
				IContextData contextData = contextManager.getContext().getContextData();
				if (contextData != null) {
					for (Map.Entry<String, Object> entry : contextData.entrySet()) {
						// Page data wins, and context entries only fill keys that are missing; for
						// example, a context USER is copied unless pageData already has USER.
						if (!pageData.containsKey(entry.getKey())) {
							pageData.put(entry.getKey(), entry.getValue());
						}
					}
				}
			} finally {
				// The context is destroyed even if reading it fails, and it is never committed
				// because the page only reads it.
				contextManager.destroy();
			}
		}
		String engine = page.get(MobileConstant.PageConfig.ATTR_ENGINE);
		// A page with an empty engine attribute falls back to the global engine setting.
		if (StringUtil.isEmpty(engine)) {
			engine = MobileConfig.getValue(MobileConstant.MobileConfig.ENGINE);
		}
		ITemplateEngine templateEngine = getServletHandler().getTemplateEngine(engine,
				page.get(MobileConstant.PageConfig.ATTR_TEMPLATE));
		HttpServletResponse response = getResponse();
		// Content type and charset are set before getWriter, because a charset set afterwards no
		// longer affects the writer.
		response.setContentType(MobileConstant.MINE_TYPE_HTML + ";charset=" + encode);
		PrintWriter out = response.getWriter();
		templateEngine.execute(pageData, out);
		out.flush();
	}
}
