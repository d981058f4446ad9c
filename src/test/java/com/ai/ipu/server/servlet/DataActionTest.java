/*
 * Calls the web app's data endpoint with name, value parameter pairs and checks its answers. Most
 * answers are JSON whose X_RESULTCODE is "0" on success and "-1" on failure. A file download and a
 * DES-encrypted answer are read as raw text, so those tests skip the JSON helper. Encrypted
 * requests use WebApp.clientKey and clientEncrypt, and their answers decrypt under the key from
 * CLIENT_DES_KEY. The productMode test starts and stops its own app.
 */
package com.ai.ipu.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.server.Isolated;
import com.ai.ipu.server.WebApp;
import com.ai.ipu.server.config.MobileConfig;

import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;

/**
 * 数据接口：经HTTP调用展开war中的MobileDataServlet
 */
public class DataActionTest {
	private static JSONObject data(String... params) throws Exception {
		return new JSONObject(WebApp.shared().data(params));
	}

	@Test
	public void getVersionAnswersTheConfiguredClientVersion() throws Exception {
		JSONObject result = data("action", "getVersion");
		// Codes and flags are compared as the strings "0" and "false", so the answer must carry
		// them as JSON strings, not numbers or booleans.
		assertEquals("0", result.get("X_RESULTCODE"));
		assertEquals(MobileConfig.getValue("clientVersion"), result.get("clientVersion"));
		assertEquals(MobileConfig.getValue("resourceVersion"), result.get("resourceVersion"));
		assertEquals("false", result.get("productMode"));
	}

	@Test
	public void getServerPageAndGetCountServersAnswerTheirFiles() throws Exception {
		JSONObject pages = data("action", "getServerPage");
		assertEquals("template/beetl.html", pages.getJSONObject("BeetlPage").get("template"));
		assertEquals("velocity", pages.getJSONObject("VelocityPage").get("engine"));
		JSONObject servers = data("action", "getCountServers", "data", "{}").getJSONObject("count_servers");
		assertEquals("127.0.0.1", servers.getJSONObject("local").get("ip"));
	}

	@Test
	public void dynamicPluginDownloadSendsOnlyFilesInsideTheWebApp() throws Exception {
		// The download answer is the file's own text, not JSON, so it is compared raw with the
		// file read from src/main/webapp.
		String file = new String(Files.readAllBytes(new File("src/main/webapp/template/head.html").toPath()), "UTF-8");
		assertEquals(file, WebApp.shared().data("action", "dynamicPluginDownload", "data", "{\"FILE_PATH\":\"template/head.html\"}"));
		// Each rejected path doubles as the assertion message: one climbs out of the web root with
		// "..", one is a directory and one does not exist.
		for (String path : new String[] { "../../pom.xml", "template", "template/none.html" }) {
			JSONObject result = data("action", "dynamicPluginDownload", "data", "{\"FILE_PATH\":\"" + path + "\"}");
			assertEquals(path, "-1", result.get("X_RESULTCODE"));
			assertTrue(path, result.getString("X_RESULTINFO").startsWith("文件不存在"));
		}
	}

	@Test
	public void unknownActionAndBadDataGiveErrorResults() throws Exception {
		JSONObject result = data("action", "noSuchAction");
		assertEquals("-1", result.get("X_RESULTCODE"));
		assertEquals("数据接口不存在:noSuchAction", result.get("X_RESULTINFO"));
		assertEquals("-1", data("action", "getVersion", "data", "not json").get("X_RESULTCODE"));
	}

	@Test
	public void getResKeyComesBackEncryptedWithTheClientsKey() throws Exception {
		String answer = WebApp.shared().data("action", "getResKey", "key", WebApp.clientKey(), "data", WebApp.clientEncrypt("{}"));
		// The answer is Base64 DES ciphertext, and decrypting it must yield JSON whose KEY equals
		// the configured key.
		JSONObject result = new JSONObject(DES.decryptString(DES.getKey(WebApp.CLIENT_DES_KEY), answer));
		assertEquals(MobileConfig.getValue("key"), result.get("KEY"));
		assertEquals("0", result.get("X_RESULTCODE"));
	}

	@Test
	public void encryptedActionWithoutKeyGetsAReadableMessage() throws Exception {
		String answer = WebApp.shared().data("action", "getResKey");
		// The text must hold no "Exception", so an exception class name or stack trace in the
		// message fails the test.
		assertTrue(answer, answer.startsWith("返回信息加密异常："));
		assertTrue(answer, !answer.contains("Exception"));
	}

	@Test
	public void productModeDecryptsEveryRequest() throws Exception {
		WebApp app = new WebApp(Isolated.config(Isolated.tempDir(), "productMode", "true"));
		try {
			JSONObject plain = new JSONObject(app.data("action", "getVersion", "data", "{}"));
			assertEquals("-1", plain.get("X_RESULTCODE"));
			JSONObject result = new JSONObject(app.data("action", "getVersion", "key", WebApp.clientKey(), "data", WebApp.clientEncrypt("{}")));
			assertEquals("true", result.get("productMode"));
			assertEquals("0", result.get("X_RESULTCODE"));
		} finally {
			// Stopping in finally releases this second app even when an assertion above fails.
			app.stop();
		}
	}
}
