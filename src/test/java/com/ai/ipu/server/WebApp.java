/*
 * Runs the exploded war under target/ipu-server in an embedded Jetty server on a free loopback
 * port, and acts as an HTTP client for it. shared keeps one lazily started instance on the
 * published configuration. Other instances can place a directory of replacement configuration
 * ahead of the web app's classes. clientKey and clientEncrypt build the key and payload a client
 * sends, and login creates a session inside the running web app.
 */
package com.ai.ipu.server;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.server.config.MobileConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * 测试用：在Jetty 9.4中启动mvn打好的展开war(target/ipu-server)，监听127.0.0.1的空闲端口
 */
public class WebApp {
	/**
	 * 客户端自己的DES密钥
	 */
	public static final String CLIENT_DES_KEY = "client01";

	/**
	 * Created on first use by shared, which never stops it, so tests reuse one server.
	 */
	private static WebApp shared;

	private final Server server;
	private final WebAppContext context;
	private final String base;

	/**
	 * 按发布的配置启动的共用实例
	 */
	public static synchronized WebApp shared() throws Exception {
		if (shared == null) {
			shared = new WebApp(null);
		}
		return shared;
	}

	/**
	 * @param extraClasses 排在WEB-INF/classes之前的目录(用于替换配置文件)，可为null
	 */
	public WebApp(File extraClasses) throws Exception {
		// Port 0 lets the OS choose a free port; the real port is read back from the first
		// connector after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		context = new WebAppContext(new File("target/ipu-server").getAbsolutePath(), "/");
		if (extraClasses != null) {
			context.setExtraClasspath(extraClasses.getAbsolutePath() + "/");
		}
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * 客户端：用服务端公钥加密自己的DES密钥，作为请求的key
	 */
	public static String clientKey() throws Exception {
		// The server's RSA public key is read from MobileConfig as Base64-encoded X.509 bytes. RSA
		// with PKCS1 padding then encrypts the fixed client DES key, and the Base64 result is what
		// requests send as key.
		byte[] publicKey = Base64.getDecoder().decode(MobileConfig.getValue("publicKey"));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
		return Base64.getEncoder().encodeToString(cipher.doFinal(CLIENT_DES_KEY.getBytes("UTF-8")));
	}

	/**
	 * 客户端：用自己的DES密钥加密请求数据
	 */
	public static String clientEncrypt(String text) throws Exception {
		return DES.encryptString(DES.getKey(CLIENT_DES_KEY), text);
	}

	/**
	 * 像业务Bean一样在web应用中登录，返回会话ID
	 */
	@SuppressWarnings("unchecked")
	public String login(Map<String, Object> contextData) throws Exception {
		// Classes are loaded through the web app's own loader, so the session lands in the manager
		// the running server uses, not in a copy loaded by the test's loader.
		ClassLoader loader = context.getClassLoader();
		Map<String, Object> data = (Map<String, Object>) loader.loadClass(
				"com.ai.ipu.server.frame.context.impl.DefaultContextData").newInstance();
		data.putAll(contextData);
		Object manager = loader.loadClass("com.ai.ipu.server.frame.session.impl.AbstractSessionManager")
				.getMethod("getInstance").invoke(null);
		return (String) manager.getClass().getMethod("createSession",
				loader.loadClass("com.ai.ipu.server.frame.context.IContextData")).invoke(manager, data);
	}

	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * GET请求，params为成对的参数名与值
	 */
	public String get(String path, String cookie, String... params) throws Exception {
		StringBuilder url = new StringBuilder(base).append(path);
		for (int i = 0; i < params.length; i += 2) {
			// Values are URL-encoded as UTF-8 but names are appended as given; the first pair
			// starts the query with ?, later pairs with &.
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		// Status 400 and above is read from the error stream, so error pages come back as text
		// instead of getInputStream throwing an IOException.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return new String(bytes.toByteArray(), "UTF-8");
	}

	/**
	 * 调用数据接口
	 */
	public String data(String... params) throws Exception {
		return get("/mobiledata", null, params);
	}
}
