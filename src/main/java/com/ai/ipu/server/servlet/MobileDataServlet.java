/*
 * Handles data requests by routing them through ServletManager. init registers the context-manager
 * and session-manager class names from configuration. doPost binds the request and response,
 * records the "action", decrypts "data" when required, parses it into a DataMap and hands it to
 * ServletManager.getBizData. Any exception is turned into a result by the exception handler. The
 * result is always written in finally, and thread-local values are then cleared so nothing carries
 * over to the next request served on the same thread.
 */
package com.ai.ipu.server.servlet;

import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.server.config.DataConfig;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.frame.context.impl.AbstractContextManager;
import com.ai.ipu.server.frame.context.impl.DefaultContextManager;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.frame.session.impl.DefaultSessionManager;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * MobileDataServlet
 * @Description 数据校验控制servlet
 */
public class MobileDataServlet extends HttpServlet {

	private static final long serialVersionUID = 2702412158760664510L;
	// log4j
	protected static transient Logger log = Logger.getLogger(MobileDataServlet.class);

	/**
	 * 初始化方法
	 * javax.servlet.ServletConfig
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// 读取上下文管理器类名、会话管理器类名
			String ctxClassName = MobileConfig.getValue("contextManager", DefaultContextManager.class.getName());
			// The Default managers are passed as fallbacks to getValue; the checks below catch a
			// configured value that is blank.
			String sesClassName = MobileConfig.getValue("sessionManager", DefaultSessionManager.class.getName());
			if (ctxClassName == null || "".equals(ctxClassName)) {
				MobileUtility.error("需要指定ContextManager类");
			}
			if (sesClassName == null || "".equals(sesClassName)) {
				MobileUtility.error("需要指定SessionManager类");
			}
			// 初始化上下文管理器类名
			AbstractContextManager.initManageClass(ctxClassName);
			// 初始化会话管理器类名
			AbstractSessionManager.initManageClass(sesClassName);
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the servlet still starts.
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * get请求，转发给doPost()
	 * javax.servlet.http.HttpServletRequest
	 * javax.servlet.http.HttpServletResponse
	 * javax.servlet.ServletException
	 * java.io.IOException
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {		
		// GET requests are handled exactly like POST.
		doPost(request, response);
	}

	/**
	 * 处理提交过来的请求
	 * javax.servlet.http.HttpServletRequest
	 * javax.servlet.http.HttpServletResponse
	 * javax.servlet.ServletException
	 * java.io.IOException
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		/* 将request,response设到ServletManager上下文中 */
		ServletManager.setRequest(request);
		// Bound first so the ServletManager calls below, including the response writing in
		// finally, can reach them.
		ServletManager.setResponse(response);
		// 请求的接口，接口ID
		String dataAction = request.getParameter("action");
		// 提交的参数
		String data = request.getParameter("data");		
		// 密钥
		String key = request.getParameter("key");

		// 记录开始时间
		long startTime = System.currentTimeMillis();

		// Holds whatever is written in finally: the business result, the handler's error result,
		// or an error message.
		Object result = null;
		try {

			/* 将DataAction设置到上下文中 */
			ServletManager.setDataAction(dataAction);

			/* 对提交过来的参数进行解密 */
			if ("true".equals(MobileConfig.getValue("productMode"))
					|| (key != null && DataConfig.isEncrypt(dataAction))) {
				// In product mode, decryption always happens; otherwise it happens only when a key
				// is sent and the action is configured as encrypted.
				data = ServletManager.getSecurityHandle().requestDecrypt(key, data);
			}
			if (log.isDebugEnabled()) {
				log.debug(">>> 进入MobileDataServlet post");
				log.debug(new StringBuilder(">>> dataAction: ").append(dataAction).toString());
				log.debug(new StringBuilder(">>> data: ").append(data).toString());
			}

			// 构建请求参数
			IData param = (data == null) ? new DataMap() : new DataMap(data);
			/* 处理请求数据 */
			result = ServletManager.getBizData(dataAction, param);
		} catch (Exception e) {
			log.error(new StringBuilder("[[[[[").append(dataAction).append("]]]]]] dataAction error").toString(), e);
			try {
				// The handler turns the exception into a response result; if the handler throws as
				// well, its message becomes the result.
				result = ServletManager.getExceptionHandler().dataError(e, dataAction, data);
			} catch (Exception ex) {
				result = ex.getMessage();
				log.error(ex.getMessage(), ex);
			}
		} finally {
			try {
				/* 输出响应结果 */
				ServletManager.doResponse(result);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// If writing the result fails, a plain-text message is written directly, with
				// Content-Length counted in bytes of ServletManager.encode, because multi-byte
				// characters make the byte length differ from the character count.
				String outError = new StringBuilder("返回信息加密异常：").append(e.getMessage()).toString();
				response.setHeader("content-type",
						new StringBuilder("text/html; charset=").append(ServletManager.encode).toString());
				response.setHeader("Content-Length",
						new StringBuilder().append(outError.getBytes(ServletManager.encode).length).toString());
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder(">>> doResponse outstr: ").append(outError).toString());
				}
				response.getWriter().print(outError);
				response.getWriter().flush();
			} finally {
				// 请求结束搭配doResponse，清除ThreadLocalManager中放入的变量
				ThreadLocalManager.removes();
			}
		}

		if(log.isDebugEnabled()){
			// Converts elapsed milliseconds to seconds; for example, 1250 ms is logged as 1.25s.
			double time = (System.currentTimeMillis()-startTime)/(double)1000;
			log.debug(new StringBuilder("mobiledata servlet invoke finish, use time: ").append(time).append("s").toString());
		}
	}
}
