/*
 * Tests CacheFactory, MemCacheFactory and the session cache backends against local memcached and
 * Redis. Tests needing another cache setting run a public static body through Isolated, with an
 * edited server-config.xml or memcache files, so static factories start fresh in that loader.
 * sessionsWork is the flow those bodies share: it logs in, verifies, creates a sub-context,
 * destroys the session and returns the cache it used, which each body then checks by type and
 * contents.
 */
package com.ai.ipu.server.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.jvm.JCache;
import com.ai.ipu.cache.redis.RedisCache;
import com.ai.ipu.cache.wadeMem.WadeMemCache;
import com.ai.ipu.server.Isolated;
import com.ai.ipu.server.cache.impl.MCacheXML;
import com.ai.ipu.server.cache.intf.IMemCache;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.context.impl.DefaultContextData;
import com.ai.ipu.server.frame.session.ISession;
import com.ai.ipu.server.frame.session.ISessionManager;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.frame.session.impl.DefaultSessionManager;
import com.ai.ipu.server.servlet.ServletManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * 缓存：按配置选择的后端，连接.ci/run启动的本机memcached与Redis
 */
public class CacheTest {

	@Test
	public void jvmCacheIsOnePerName() throws Exception {
		// Asserts that jvmTest yields a JCache, that repeat lookups of one name return the
		// identical instance, and that another name gets its own.
		ICache cache = CacheFactory.getCache("jvmTest");
		assertTrue(cache instanceof JCache);
		assertSame(cache, CacheFactory.getCache("jvmTest"));
		assertTrue(cache != CacheFactory.getCache("jvmTest2"));
	}

	@Test
	public void threadsAskingForOneNewCacheShareIt() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			for (int i = 0; i < 50; i++) {
				final String name = "race" + i;
				// Each round uses a new name and a barrier of 8, so all 8 tasks ask for the
				// not-yet-created cache at once. Every result must be the instance a later lookup
				// returns.
				final CyclicBarrier barrier = new CyclicBarrier(8);
				List<Future<ICache>> caches = pool.invokeAll(Collections.nCopies(8, (Callable<ICache>) () -> {
					barrier.await();
					return CacheFactory.getCache(name);
				}));
				for (Future<ICache> cache : caches) {
					assertSame(CacheFactory.getCache(name), cache.get());
				}
			}
		} finally {
			pool.shutdown();
		}
	}

	/**
	 * 会话流程：登录、校验、子上下文、注销，返回会话在缓存中的值
	 */
	public static ICache sessionsWork() throws Exception {
		// Names the manager class before getInstance is asked for it.
		AbstractSessionManager.initManageClass(DefaultSessionManager.class.getName());
		ISessionManager sessions = AbstractSessionManager.getInstance();
		IContextData data = new DefaultContextData();
		data.put("USER_NAME", "cached");
		String sessionId = sessions.createSession(data);
		// verify is checked as a createSubContextData request. With APP_ID app, the following
		// createSubContextData returns the session id plus _app.
		ServletManager.setDataAction("createSubContextData");
		IData param = new DataMap();
		param.put("APP_ID", "app");
		sessions.verify(sessionId, param);
		assertEquals(sessionId + "_app", sessions.createSubContextData(new DefaultContextData()));
		ICache cache = sessions.getSessionCache();
		ISession session = (ISession) cache.get(sessionId);
		assertEquals("cached", session.getContextData().get("USER_NAME"));
		assertTrue(session.getAppIds().contains("app"));
		// After destorySession, both the session entry and its sub-context entry must be gone from
		// the same cache.
		sessions.destorySession();
		assertNull(cache.get(sessionId));
		assertNull(cache.get(sessionId + "_app"));
		return cache;
	}

	@Test
	public void memCacheUsesTheGroupOfMemcacheProperties() throws Exception {
		// cache=mem must give an MCacheXML; memGroup checks that it writes through to the
		// SSN_CACHE memcache group.
		new Isolated(Isolated.config(Isolated.tempDir(), "cache", "mem")).call(CacheTest.class, "memGroup");
	}

	public static void memGroup() throws Exception {
		ICache cache = sessionsWork();
		assertTrue(cache instanceof MCacheXML);
		cache.put("memKey", "v");
		// Reading the key through MemCacheFactory's SSN_CACHE group shows the session cache stores
		// into that group, and clear below must empty it there too.
		assertEquals("v", MemCacheFactory.getCache("SSN_CACHE").get("memKey"));
		assertTrue(cache.remove("memKey"));
		cache.put("memKey", "w");
		cache.clear();
		assertNull(MemCacheFactory.getCache("SSN_CACHE").get("memKey"));
	}

	@Test
	public void memCacheXmlAloneUsesTheStandInOnMemcached() throws Exception {
		File dir = Isolated.config(Isolated.tempDir(), "cache", "mem");
		// A memcache.xml naming SSN_CACHE is written and memcache.properties is hidden, so only
		// the XML describes the group; memXml then expects a WadeMemCache.
		Files.write(new File(dir, "memcache.xml").toPath(),
				"<memcache><cache name=\"SSN_CACHE\" servers=\"127.0.0.1:11211\"/></memcache>".getBytes("UTF-8"));
		new Isolated(dir, "memcache.properties").call(CacheTest.class, "memXml");
	}

	public static void memXml() throws Exception {
		ICache cache = sessionsWork();
		assertTrue(cache instanceof WadeMemCache);
		cache.put("xmlKey", "x");
		assertEquals("x", new WadeMemCache("SSN_CACHE").get("xmlKey"));
	}

	@Test
	public void redisCacheKeepsSessionsOnRedis() throws Exception {
		new Isolated(Isolated.config(Isolated.tempDir(), "cache", "redis")).call(CacheTest.class, "redis");
	}

	public static void redis() throws Exception {
		assertTrue(sessionsWork() instanceof RedisCache);
	}

	@Test
	public void memCacheFactoryKeepsGroupsAndClusters() throws Exception {
		assertNotNull(MemCacheFactory.getCache("session_cache"));
		assertNull(MemCacheFactory.getCache("noSuchGroup"));
		// Clusters are kept per ordered list of group names: the same order gives the same object,
		// reversed order a different one.
		IMemCache cluster = MemCacheFactory.getCluster("session_cache1", "session_cache2");
		assertSame(cluster, MemCacheFactory.getCluster("session_cache1", "session_cache2"));
		assertTrue(cluster != MemCacheFactory.getCluster("session_cache2", "session_cache1"));
	}

	@Test
	public void groupWithoutClusterIsLeftOut() throws Exception {
		File dir = Isolated.tempDir();
		// A group that has settings but no cluster entry must not become a cache.
		Files.write(new File(dir, "memcache.properties").toPath(), "memcache.broken.max_conn=5\n".getBytes("UTF-8"));
		new Isolated(dir).call(CacheTest.class, "noBrokenGroup");
	}

	public static void noBrokenGroup() {
		assertNull(MemCacheFactory.getCache("broken"));
	}

	@Test
	public void clusterGetAnswersFromTheFirstGroupHoldingTheKey() throws Exception {
		// Binding port 0 and closing the socket finds a free port for a second memcached process,
		// started with UDP off.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Process second = new ProcessBuilder("memcached", "-l", "127.0.0.1", "-p", String.valueOf(port), "-U", "0",
				"-u", "root").start();
		try {
			// Polls up to 50 times, 100 ms apart (about 5 seconds), until the new memcached
			// accepts connections.
			for (int i = 0; i < 50 && !listening(port); i++) {
				Thread.sleep(100);
			}
			File dir = Isolated.tempDir();
			// Group first is the server on 11211 and group second is the new one, so the two hold
			// separate values for one key.
			Files.write(new File(dir, "memcache.properties").toPath(), ("memcache.first.cluster=127.0.0.1:11211\n"
					+ "memcache.second.cluster=127.0.0.1:" + port + "\n").getBytes("UTF-8"));
			new Isolated(dir).call(CacheTest.class, "clusterOrder");
		} finally {
			second.destroy();
		}
	}

	private static boolean listening(int port) {
		try {
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void clusterOrder() {
		IMemCache first = MemCacheFactory.getCache("first");
		IMemCache second = MemCacheFactory.getCache("second");
		IMemCache cluster = MemCacheFactory.getCluster("first", "second");
		first.set("orderKey", "one");
		second.set("orderKey", "two");
		// Cluster get answers from the first group in listed order that holds the key; after first
		// loses it, second answers. Delete through the cluster clears every group.
		assertEquals("one", cluster.get("orderKey"));
		first.delete("orderKey");
		assertEquals("two", cluster.get("orderKey"));
		cluster.set("orderKey", "both");
		cluster.delete("orderKey");
		assertNull(first.get("orderKey"));
		assertNull(second.get("orderKey"));
	}

	@Test
	public void testMemCacheLogsTheSessionCacheKeys() throws Exception {
		// KEY0 and KEY1 are stored in session_cache first. testMemcache(2) must then log their
		// values in order, captured by a temporary appender removed in finally.
		MemCacheFactory.getCache("session_cache").set("KEY0", "v0");
		MemCacheFactory.getCache("session_cache").set("KEY1", "v1");
		final List<Object> logged = new ArrayList<Object>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				logged.add(event.getMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(TestMemCache.class).addAppender(appender);
		try {
			TestMemCache.testMemcache(2);
		} finally {
			Logger.getLogger(TestMemCache.class).removeAppender(appender);
		}
		assertEquals("[v0, v1]", logged.toString());
	}
}
