/*
 * Handles page requests. doPost binds the request and response, reads action, data, key, isContext
 * and isEncode, builds a DataMap and asks ServletManager.render to produce the page. The data is
 * URL-decoded first when isEncode is "true", then decrypted when a key is present. Cookies then
 * supply any keys the data lacks. Errors go to the exception handler's pageError, and thread-local
 * values are cleared in finally for every request.
 */
package com.ai.ipu.server.servlet;

import com.ai.ipu.basic.string.EscapeUnescape;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.server.config.MobileConfig;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * MobileUiServlet
 * @Description UI控制Servlet
 */
public class MobileUiServlet extends HttpServlet {

	private static final long serialVersionUID = -266973962209891790L;
	
	protected static transient Logger log = Logger.getLogger(MobileUiServlet.class);

	/**
	 * 初始化方法
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * get请求，返回到doPost(request, response)方法
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET requests are handled exactly like POST.
		doPost(request, response);
	}

	/**
	 * 处理post请求
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		/* 将request,response设到ServletManager上下文中 */
		ServletManager.setRequest(request);
		ServletManager.setResponse(response);
		
		String pageAction = request.getParameter("action");
		String data = request.getParameter("data");
		String key = request.getParameter("key");
		String is_context = request.getParameter("isContext");
		String isEncode = request.getParameter("isEncode");
		
		// 记录开始时间
		long startTime = System.currentTimeMillis();

		try {

			/* 将PageAction设置到上下文中 */
			ServletManager.setPageAction(pageAction);

			// isEncode为true时，对请求过来的数据进行URL解码
			if (data != null && !"{}".equals(data) && "true".equals(isEncode)) {
				// An empty object "{}" is not decoded; decoding uses the configured encoding,
				// which defaults to UTF-8, and happens before decryption.
				data = URLDecoder.decode(data, MobileConfig.getValue("encode", "UTF-8"));
			}

			/* 获取isContext参数 */
			boolean isContext = false;
			// Only the exact string "true" enables context mode; a missing or different value
			// means false.
			if ("true".equals(is_context)) {
				isContext = true;
			}

			/* 对提交过来的参数进行解密 */
			if (key != null) {
				// Unlike the data servlet, decryption here depends only on whether a key was sent.
				data = ServletManager.getSecurityHandle().requestDecrypt(key, data);
			}

			if (pageAction == null) {
				// With no action, the configured index page is rendered.
				pageAction = MobileConfig.getValue("indexPage");
			}

			if (log.isDebugEnabled()) {
				log.debug(">>> 进入MobileUiServlet post");
				log.debug(new StringBuilder(">>> pageAction: ").append(pageAction).toString());
				log.debug(new StringBuilder(">>> data: ").append(data).toString());
				log.debug(new StringBuilder(">>> isContext: ").append(isContext).toString());
			}
			
			IData pageData = null;
			if (data == null) {
				pageData = new DataMap();
			} else {
				pageData = new DataMap(data);
			}
			
			Cookie[] cookies = request.getCookies();
			if(cookies != null){
				for(Cookie cookie : cookies){
					String cookieName = cookie.getName();
					// Request data takes precedence over cookies: a cookie is added, unescaped,
					// only when its name is not already a key. For example, data {"A":"1"} with
					// cookie A=2 keeps "1".
					if(!pageData.containsKey(cookieName)){
						String cookieValue = EscapeUnescape.unescape(cookie.getValue());
						pageData.put(cookieName, cookieValue);
					}					
				}
			}

			
			/* 处理请求并渲染页面 */
			ServletManager.render(pageAction, pageData, isContext);

		} catch (Exception e) {
			log.error(new StringBuilder("[[[[[").append(pageAction).append("]]]]]] pageAction error").toString(), e);
			try {
				// Nothing is written in finally here, so the response after an error is left to
				// pageError.
				ServletManager.getExceptionHandler().pageError(e, pageAction, data);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		} finally {
			ThreadLocalManager.removes();
		}
		
		if(log.isDebugEnabled()){
			// Converts elapsed milliseconds to seconds; for example, 800 ms is logged as 0.8s.
			double time = (System.currentTimeMillis()-startTime)/(double)1000;
			log.debug(new StringBuilder("mobile servlet invoke finish, use time: ").append(time).append("s").toString());
		}
	}

}
