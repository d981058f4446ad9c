/*
 * Exposes request handlers that each return a small result map to the client: the resource key
 * from the security handle, version settings read from configuration with defaults, the page and
 * count-server configuration maps, and a new sub-context id for a live session. One handler
 * instead returns an open file stream for a path under the server's base directory.
 */
package com.ai.ipu.server.frame.bean;

import com.ai.ipu.server.config.CountServerConfig;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.config.PageConfig;
import com.ai.ipu.server.frame.context.impl.DefaultContextData;
import com.ai.ipu.server.frame.session.ISessionManager;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.MobileUtility;
import com.ai.ipu.server.util.ServletUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IpuCommonBean extends AbstractBean {

	/**
	 * 获得密钥
	 */
	public IData getResKey(IData param) throws Exception {
		IData key = new DataMap();
		key.put("KEY", ServletManager.getSecurityHandle().getResKey());
		return key;
	}

	/**
	 * 获得客户端版本信息
	 */
	public IData getVersion(IData param) throws Exception {
		IData version = new DataMap();
		// Each setting falls back to a default when unset; for example, clientVersion becomes
		// "1.0" and isForceUpdate becomes "true". The values stay strings.
		String clientVersion = MobileConfig.getValue("clientVersion", "1.0");
		version.put("clientVersion", clientVersion);
		String isForceUpdate = MobileConfig.getValue("isForceUpdate", "true");
		version.put("isForceUpdate", isForceUpdate);
		String productMode = MobileConfig.getValue("productMode", "false");
		version.put("productMode", productMode);
		// 插件化资源版本
		String resourceVersion = MobileConfig.getValue("resourceVersion", "");
		version.put("resourceVersion", resourceVersion);
		return version;
	}

	/**
	 * 插件下载
	 */
	public InputStream dynamicPluginDownload(IData param) throws Exception {
		String filePath = param.getString("FILE_PATH");

		filePath = ServletUtil.getServerBasicPath(ServletManager.getRequest()) + filePath;

		File file = new File(filePath);

		// 只允许下载服务端基础目录下的文件
		String basePath = new File(String.valueOf(ServletUtil.getServerBasicPath(ServletManager.getRequest())))
				.getCanonicalPath();
		// Canonical paths resolve .. segments, so a FILE_PATH that climbs out of the base
		// directory fails this prefix test. The added separator keeps a sibling directory such as
		// base2 from matching base.
		if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
			MobileUtility.error("文件不存在:" + filePath);
		}

		if (!file.isFile()) {
			MobileUtility.error("文件不存在:" + filePath);
		}

		// The stream is left open for the caller. An InputStream passed to
		// DefaultServletHandler.doResponse is copied to the response and closed there.
		return new FileInputStream(file);
	}

	/**
	 * 获取PAGE配置
	 */
	public IData getServerPage(IData param) throws Exception {

		IData result = new DataMap();
		// Each page configuration entry is copied into the result under its own key, so the client
		// receives one flat map.
		Map<String, ?> pageMap = PageConfig.getPageMap();
		Set<String> keySet = pageMap.keySet();
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = pageMap.get(key);
			result.put(key, value);
		}
		return result;
	}
	
	/**
	 * 获取系统状态
	 */
	public IData getCountServers(IData param) throws Exception {

		IData result = new DataMap();
		Map<String,Object> countMap = CountServerConfig.getCountServerMap();
		// The whole count-server map is nested under a single key rather than merged into the
		// result.
		result.put("count_servers", countMap);
		return result;
	}
	
	/**
	 * 创建子上下文，返回SUB_CONTEXT_ID给前台。
	 */
	public IData createSubContextData(IData param) throws Exception {

		IData result = new DataMap();
		
		ISessionManager sessionManager = AbstractSessionManager.getInstance();
		String sessionId = sessionManager.getSessionId();
		String subContextId = "";
		// A sub-context is created only when checkSession accepts the current session id.
		// Otherwise the session manager's error handler is called and SUB_CONTEXT_ID is left as an
		// empty string.
		if (sessionManager.checkSession(sessionId)) {		
			subContextId = sessionManager.createSubContextData(new DefaultContextData());
		} else {
			sessionManager.error("登陆超时,请重新登录");
		}
		
		result.put("SUB_CONTEXT_ID",subContextId);
		
		return result;
	}
}
