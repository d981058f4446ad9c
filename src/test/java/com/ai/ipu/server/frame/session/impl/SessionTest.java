/*
 * Tests sessions and contexts using DefaultSessionManager and DefaultContextManager, registered
 * once before all tests. Each test acts as one request: helpers log in, build SESSION_ID and
 * APP_ID params, and verify as a createSubContextData call, returning the MobileException code or
 * null. After each test the context is destroyed and thread-local values are removed. One test
 * goes over HTTP to the shared WebApp.
 */
package com.ai.ipu.server.frame.session.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.server.WebApp;
import com.ai.ipu.server.frame.context.IContext;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.context.IContextManager;
import com.ai.ipu.server.frame.context.impl.AbstractContextManager;
import com.ai.ipu.server.frame.context.impl.DefaultContextData;
import com.ai.ipu.server.frame.context.impl.DefaultContextManager;
import com.ai.ipu.server.frame.session.ISession;
import com.ai.ipu.server.frame.session.ISessionManager;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.MobileException;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 会话与上下文：经MobileDataServlet登记的管理器类
 */
public class SessionTest {
	/**
	 * 1800 seconds in milliseconds; a latest time exactly this far back is expected to count as
	 * expired.
	 */
	private static final long TIMEOUT = 1800 * 1000L;

	private static ISessionManager sessions;
	private static IContextManager contexts;

	@BeforeClass
	public static void managers() throws Exception {
		AbstractContextManager.initManageClass(DefaultContextManager.class.getName());
		AbstractSessionManager.initManageClass(DefaultSessionManager.class.getName());
		sessions = AbstractSessionManager.getInstance();
		contexts = AbstractContextManager.getInstance();
	}

	@After
	public void endRequest() throws Exception {
		contexts.destroy();
		// Clears thread-bound values such as the session id that createSession binds, which
		// createSessionStoresTheSessionAndBindsItsId reads back.
		com.ai.ipu.basic.thread.ThreadLocalManager.removes();
	}

	/**
	 * 登录：上下文数据中有USER_NAME
	 */
	static String login(String userName) {
		IContextData data = new DefaultContextData();
		data.put("USER_NAME", userName);
		return sessions.createSession(data);
	}

	static IData param(String sessionId, String appId) {
		IData param = new DataMap();
		param.put("SESSION_ID", sessionId);
		if (appId != null) {
			param.put("APP_ID", appId);
		}
		return param;
	}

	private static ISession session(String sessionId) throws Exception {
		return (ISession) sessions.getSessionCache().get(sessionId);
	}

	/**
	 * 以createSubContextData(verify="true")的请求校验会话，返回错误码，通过时为null
	 */
	private static String verify(String sessionId, String appId) throws Exception {
		// The data action makes verify treat the call as a createSubContextData request; param
		// repeats the id as SESSION_ID.
		ServletManager.setDataAction("createSubContextData");
		try {
			sessions.verify(sessionId, param(sessionId, appId));
			return null;
		} catch (MobileException e) {
			return e.getCode();
		}
	}

	@Test
	public void createSessionStoresTheSessionAndBindsItsId() throws Exception {
		String sessionId = login("u1");
		// Session ids are expected to be 45 characters long.
		assertEquals(45, sessionId.length());
		assertEquals(sessionId, sessions.getSessionId());
		assertEquals("u1", session(sessionId).getContextData().get("USER_NAME"));
		assertTrue(sessions.checkSession(sessionId));
		assertFalse(sessions.checkSession("nope"));
	}

	@Test
	public void verifyOverHttpChecksTheSessionAndCreatesSubContexts() throws Exception {
		WebApp app = WebApp.shared();
		// A call with no data gives result code -100; an unknown SESSION_ID gives the login-again
		// message as X_RESULTINFO.
		assertEquals("-100", new JSONObject(app.data("action", "createSubContextData")).get("X_RESULTCODE"));
		assertEquals("会话对象为空,请重新登录", new JSONObject(app.data("action", "createSubContextData", "data",
				"{\"SESSION_ID\":\"unknown\",\"APP_ID\":\"a1\"}")).get("X_RESULTINFO"));
		// login runs inside the web app's class loader, so the session is in the server's cache;
		// the sub-context id must be the session id plus _a1.
		String sessionId = app.login(new DataMap());
		JSONObject result = new JSONObject(app.data("action", "createSubContextData", "data",
				"{\"SESSION_ID\":\"" + sessionId + "\",\"APP_ID\":\"a1\"}"));
		assertEquals("0", result.get("X_RESULTCODE"));
		assertEquals(sessionId + "_a1", result.get("SUB_CONTEXT_ID"));
	}

	@Test
	public void verifyExpiresAtTheTimeoutAndOtherwiseMovesTheLatestTime() throws Exception {
		String live = login("u2");
		// One minute before the timeout the session still verifies, and verify moves its latest
		// time to about now.
		session(live).setLatestTime(System.currentTimeMillis() - TIMEOUT + 60000);
		assertNull(verify(live, null));
		assertTrue(System.currentTimeMillis() - session(live).getLatestTime() < 60000);

		String expired = login("u3");
		// Exactly at the timeout, verify fails with -100 and removes the session; a null id also
		// gives -100.
		session(expired).setLatestTime(System.currentTimeMillis() - TIMEOUT);
		assertEquals("-100", verify(expired, null));
		assertNull(session(expired));
		assertEquals("-100", verify(null, null));
	}

	@Test
	public void subContextsAreRecordedOnceAndRemovedWithTheSessionAfterItsUpdate() throws Exception {
		String sessionId = login("u4");
		ICache cache = sessions.getSessionCache();
		verify(sessionId, "app");
		assertEquals(sessionId + "_app", sessions.createSubContextData(new DefaultContextData()));
		// A second createSubContextData for the same app must not record the app id again.
		sessions.createSubContextData(new DefaultContextData());
		assertEquals(1, session(sessionId).getAppIds().size());
		IContextData sub = new DefaultContextData();
		sub.put("K", "v");
		// The sub-context update lands under the session id plus _app; updateSession then replaces
		// USER_NAME and leaves the stored data not dirty.
		sessions.updateSubContextData(sub);
		assertEquals("v", ((IData) cache.get(sessionId + "_app")).get("K"));
		IContextData data = new DefaultContextData();
		data.put("USER_NAME", "u4b");
		sessions.updateSession(data);
		assertEquals("u4b", session(sessionId).getContextData().get("USER_NAME"));
		assertFalse(session(sessionId).getContextData().isDirty());

		// destorySession removes both the session and its sub-context entry.
		sessions.destorySession();
		assertNull(cache.get(sessionId));
		assertNull(cache.get(sessionId + "_app"));
	}

	@Test
	public void contextCommitWritesChangesBackAndRollbackDropsThem() throws Exception {
		String sessionId = login("u6");
		verify(sessionId, null);
		IContext<IContextData> context = contexts.getContext();
		assertSame(context, contexts.getContext());
		assertEquals("u6", context.getContextData().get("USER_NAME"));
		context.getContextData().put("STEP", "1");
		// commit writes STEP=1 into the cached session; rollback then drops STEP=2 from both the
		// cache and the live context data.
		contexts.commit();
		context.getContextData().put("STEP", "2");
		contexts.rollback();
		assertEquals("1", session(sessionId).getContextData().get("STEP"));
		assertEquals("1", context.getContextData().get("STEP"));

		// After destroy, getContext builds a new context instead of returning the old one.
		contexts.destroy();
		assertTrue(context != contexts.getContext());
	}

	@Test
	public void contextWithAppIdIsTheSubContext() throws Exception {
		String sessionId = login("u7");
		// With APP_ID app7 verified, getContext returns the sub-context, and commit writes to the
		// session id plus _app7 while the main session keeps USER_NAME.
		verify(sessionId, "app7");
		IContextData sub = new DefaultContextData();
		sub.put("APP", "7");
		sessions.createSubContextData(sub);
		IContext<IContextData> context = contexts.getContext();
		assertEquals("7", context.getContextData().get("APP"));
		context.getContextData().put("APP", "8");
		contexts.commit();
		assertEquals("8", ((IData) sessions.getSessionCache().get(sessionId + "_app7")).get("APP"));
		assertEquals("u7", session(sessionId).getContextData().get("USER_NAME"));
	}
}
