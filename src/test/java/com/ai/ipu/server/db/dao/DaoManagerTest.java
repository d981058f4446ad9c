/*
 * Tests DaoManager.findDao: one DAO per class and connection-name arguments, one shared instance
 * when threads ask at once, and refusal of StatefulDao, whose field is not final, or of arguments
 * no constructor takes. UserDao counts init calls in a static counter.
 */
package com.ai.ipu.server.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ailk.common.BaseException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * DaoManager.findDao
 */
public class DaoManagerTest {

	public static class UserDao implements IBaseDao {
		/**
		 * Static and shared across tests, so the test compares against the count read at its start
		 * rather than zero.
		 */
		static final AtomicInteger INITS = new AtomicInteger();
		final String connName;

		public UserDao(String connName) {
			this.connName = connName;
		}

		@Override
		public void init() throws Exception {
			INITS.incrementAndGet();
		}
	}

	public static class StatefulDao implements IBaseDao {
		String state;

		@Override
		public void init() throws Exception {
		}
	}

	@Test
	public void findDaoKeepsOneDaoPerClassAndConnectionNames() throws Exception {
		int inits = UserDao.INITS.get();
		UserDao crm = DaoManager.findDao(UserDao.class, "crm");
		assertEquals("crm", crm.connName);
		assertSame(crm, DaoManager.findDao(UserDao.class, "crm"));
		assertEquals("base", DaoManager.findDao(UserDao.class, "base").connName);
		// The count rises by three for three findDao calls, one of which returns the already held
		// crm DAO.
		assertEquals(inits + 3, UserDao.INITS.get());
	}

	@Test
	public void threadsAskingForOneNewDaoShareIt() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			for (int i = 0; i < 50; i++) {
				final String connName = "race" + i;
				final CyclicBarrier barrier = new CyclicBarrier(8);
				// The barrier makes all 8 tasks ask for the same new connection name at once; each
				// must get the instance a later lookup returns.
				List<Future<UserDao>> daos = pool.invokeAll(Collections.nCopies(8, (Callable<UserDao>) () -> {
					barrier.await();
					return DaoManager.findDao(UserDao.class, connName);
				}));
				for (Future<UserDao> dao : daos) {
					assertSame(DaoManager.findDao(UserDao.class, connName), dao.get());
				}
			}
		} finally {
			pool.shutdown();
		}
	}

	@Test
	public void findDaoRefusesMutableOrUncreatableDaos() throws Exception {
		try {
			DaoManager.findDao(StatefulDao.class);
			fail();
		} catch (BaseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("存在可修改全局变量"));
		}
		try {
			// UserDao has no constructor taking two Strings, so this call must fail with a message
			// naming the class.
			DaoManager.findDao(UserDao.class, "a", "b");
			fail();
		} catch (BaseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("UserDao"));
		}
	}
}
