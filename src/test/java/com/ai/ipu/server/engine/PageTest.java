/*
 * Tests page rendering over HTTP against the shared WebApp's /mobile path, and by running template
 * engines directly inside Isolated loaders with edited configuration and temporary templates. For
 * direct runs, request builds a proxy request whose servlet context reports a chosen web root, and
 * ServletManager.setRequest makes it current before an engine is built. Isolated bodies return a
 * string that the outer test compares.
 */
package com.ai.ipu.server.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.server.Isolated;
import com.ai.ipu.server.WebApp;
import com.ai.ipu.server.engine.impl.BeetlTemplateEngine;
import com.ai.ipu.server.engine.impl.MustacheTemplateEngine;
import com.ai.ipu.server.engine.impl.VelocityTemplateEngine;
import com.ai.ipu.server.servlet.ServletManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * 页面：经HTTP调用展开war中的MobileUiServlet，Lua标签与Spring Boot模式直接运行引擎
 */
public class PageTest {

	private static String page(String cookie, String... params) throws Exception {
		return WebApp.shared().get("/mobile", cookie, params);
	}

	/**
	 * 只回答getServletContext的请求，其web应用目录为webRoot
	 */
	static HttpServletRequest request(final String webRoot) {
		ClassLoader loader = PageTest.class.getClassLoader();
		// getRealPath returns the web root and every other context method returns test-server;
		// every request method returns the context, so only getServletContext is usable.
		final Object context = Proxy.newProxyInstance(loader, new Class<?>[] { ServletContext.class },
				(proxy, method, args) -> "getRealPath".equals(method.getName()) ? webRoot : "test-server");
		return (HttpServletRequest) Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> context);
	}

	private static String render(ITemplateEngine engine, String name, Object value) throws Exception {
		IData data = new DataMap();
		data.put(name, value);
		StringWriter out = new StringWriter();
		engine.execute(data, out);
		return out.toString();
	}

	@Test
	public void indexPageRendersMustacheWithItsDataActionAndPartials() throws Exception {
		// NOTE carries the clientVersion placeholder, which must render as 1.0.0 inside the
		// paragraph.
		String html = page(null, "data", "{\"title\":\"首页\",\"NOTE\":\"v{%clientVersion%}\"}");
		assertTrue(html, html.contains("<h1>首页</h1>"));
		assertTrue(html, html.contains("客户端版本：1.0.0"));
		assertTrue(html, html.contains("<p>v1.0.0</p>"));
	}

	@Test
	public void cookiesFillOnlyKeysTheDataLacks() throws Exception {
		// The first call has no data, so title comes from the cookie; in the second, the data
		// title D wins over cookie C.
		assertTrue(page("title=%u4E2D%20A", "action", "Index").contains("<h1>中 A</h1>"));
		assertTrue(page("title=C", "action", "Index", "data", "{\"title\":\"D\"}").contains("<h1>D</h1>"));
	}

	@Test
	public void encodedAndEncryptedDataAreOpened() throws Exception {
		String json = "{\"name\":\"编码\"}";
		// isEncode=true sends URL-encoded JSON. key plus data sends the JSON DES-encrypted with
		// the client key, whose RSA-wrapped form goes in key. Both must render the same name.
		assertTrue(page(null, "action", "BeetlPage", "isEncode", "true", "data", URLEncoder.encode(json, "UTF-8"))
				.contains("名称：编码"));
		assertTrue(page(null, "action", "VelocityPage", "key", WebApp.clientKey(), "data", WebApp.clientEncrypt(json))
				.contains("名称：编码"));
	}

	@Test
	public void unknownPageGivesAReadableErrorPage() throws Exception {
		String html = page(null, "action", "NoPage");
		assertTrue(html, html.contains("页面[NoPage]出错") && html.contains("页面不存在:NoPage"));
	}

	@Test
	public void contextFillsKeysThePageDataLacks() throws Exception {
		// login stores title in a session inside the running web app; with isContext and
		// SESSION_ID, the page takes title from that session because the data lacks it.
		String sessionId = WebApp.shared().login(Collections.<String, Object>singletonMap("title", "会话标题"));
		String html = page(null, "action", "Index", "isContext", "true", "data", "{\"SESSION_ID\":\"" + sessionId + "\"}");
		assertTrue(html, html.contains("<h1>会话标题</h1>"));
	}

	@Test
	public void velocityAddAppendsASecondTemplate() throws Exception {
		File root = Isolated.tempDir();
		// a.vm parses c.vm, b.vm is added after it, and bad.vm starts with a stray #end followed
		// by 20000 characters. The expected result is A1C then B1, then one parse exception for
		// building from bad.vm and one for adding it.
		Files.write(new File(root, "a.vm").toPath(), "A$x#parse(\"c.vm\")".getBytes("UTF-8"));
		Files.write(new File(root, "b.vm").toPath(), "B$x".getBytes("UTF-8"));
		Files.write(new File(root, "c.vm").toPath(), "C".getBytes("UTF-8"));
		Files.write(new File(root, "bad.vm").toPath(), ("#end\n" + String.join("", Collections.nCopies(20000, "x"))).getBytes("UTF-8"));
		assertEquals("A1CB1|TemplateParseException|TemplateParseException",
				new Isolated(root).call(PageTest.class, "renderAdded", root.getAbsolutePath() + File.separator));
	}

	public static String renderAdded(String webRoot) throws Exception {
		ServletManager.setRequest(request(webRoot));
		// 先有别的引擎设置过模板根路径，Velocity仍要按velocity.properties初始化
		new MustacheTemplateEngine("b.vm");
		VelocityTemplateEngine engine = new VelocityTemplateEngine("a.vm");
		engine.add("b.vm");
		String html = render(engine, "x", 1);
		// 解析出错的模板文件也要关闭
		try {
			new VelocityTemplateEngine("bad.vm");
		} catch (Exception e) {
			html += "|" + e.getClass().getSimpleName();
		}
		try {
			engine.add("bad.vm");
		} catch (Exception e) {
			html += "|" + e.getClass().getSimpleName();
		}
		// Lists this process's open descriptors under /proc/self/fd and appends |open for any
		// still pointing at bad.vm, which would break the expected string.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			html += fd.getCanonicalPath().endsWith("bad.vm") ? "|open" : "";
		}
		return html;
	}

	@Test
	public void tagPassRunsThePageThroughIndexLua() throws Exception {
		// isUseTag=true enables the tag pass; head.html from src/main/webapp with title L must
		// render exactly the heading and a newline.
		assertEquals("<h1>L</h1>\n", new Isolated(Isolated.config(Isolated.tempDir(), "isUseTag", "true"))
				.call(PageTest.class, "renderWithTags"));
	}

	public static String renderWithTags() throws Exception {
		ServletManager.setRequest(request(new File("src/main/webapp").getAbsolutePath() + File.separator));
		return render(new MustacheTemplateEngine("template/head.html"), "title", "L");
	}

	/**
	 * 类路径上的index.lua出错：LuaUtil.class与出错的lua/index.lua放在独立类路径的classes目录中，由它释放到lib
	 */
	@Test
	public void luaFailureReachesThePageWithTheMonitorsError() throws Exception {
		// The edited config, a copy of LuaUtil.class and a lua/index.lua whose return html is
		// replaced by a Lua error call share one classes directory, so LuaUtil loaded from there
		// uses that script.
		File classes = Isolated.config(new File(Isolated.tempDir(), "classes"), "isUseTag", "true");
		String util = "com/ai/ipu/server/util/LuaUtil.class";
		new File(classes, util).getParentFile().mkdirs();
		Files.copy(new File("target/classes", util).toPath(), new File(classes, util).toPath());
		String lua = new String(Files.readAllBytes(new File("src/main/resources/lua/index.lua").toPath()), "UTF-8");
		new File(classes, "lua").mkdir();
		Files.write(new File(classes, "lua/index.lua").toPath(),
				lua.replace("return html", "error(\"bad tag\")").getBytes("UTF-8"));
		try {
			new Isolated(classes).call(PageTest.class, "renderWithTags");
			fail();
		} catch (Exception e) {
			String message = e.getMessage();
			// The message's first line must end with the Lua error text, it must name no Java
			// exception, and it must include the Lua traceback.
			assertTrue(message, message.split("\n")[0].endsWith("bad tag") && !message.contains("Exception")
					&& message.contains("traceback"));
		}
	}

	@Test
	public void bootModeReadsTemplatesFromTheClassPath() throws Exception {
		// productType=boot must make both engines read templates from the class path under
		// static/; the Mustache partial is named relative to static/ too.
		File classes = Isolated.config(Isolated.tempDir(), "productType", "boot");
		File templates = new File(classes, "static/t");
		templates.mkdirs();
		Files.write(new File(templates, "boot.html").toPath(), "{%> t/part.html %}-{%name%}".getBytes("UTF-8"));
		Files.write(new File(templates, "part.html").toPath(), "P".getBytes("UTF-8"));
		Files.write(new File(templates, "boot.btl").toPath(), "B${name}".getBytes("UTF-8"));
		assertEquals("P-b|Bb", new Isolated(classes).call(PageTest.class, "renderBoot"));
	}

	public static String renderBoot() throws Exception {
		return render(new MustacheTemplateEngine("t/boot.html"), "name", "b") + "|"
				+ render(new BeetlTemplateEngine("t/boot.btl"), "name", "b");
	}
}
