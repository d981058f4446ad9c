/*
 * Manual drivers that read and write keys through MemCacheFactory groups and clusters.
 */
package com.ai.ipu.server.cache;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.server.cache.intf.IMemCache;

import org.apache.log4j.Logger;

@NonJavaDoc
class TestMemCache {
	private static final Logger LOG = Logger.getLogger(TestMemCache.class);

	public static void main(String[] args) {
		// counter is 2, so each pass reads KEY0 and KEY1.
		int counter = 20 / 10;
		// Repeats the read 10000 times, two seconds apart.
		for (int i = 0; i < 10000; i++) {
			testMemcache(counter);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				LOG.error("InterruptedException", e);
			}
		}
	}

	static void testSpending() {
		new SpendingTest() {
			@Override
			protected int run() {
				int counter = 20 / 10;
				testCluster(counter);
				return counter;
			}
		}.exec();
	}
	
	static void testMemcache(int counter) {

		IMemCache mcache = MemCacheFactory.getCache("session_cache");
		for (int i = 0; i < counter; i++) {
			LOG.debug(mcache.get("KEY" + i));
		}
	}

	static void initCluster(int counter) {
		// Uses the same group names, in the same order, as testCluster, so both get the same
		// cached MemCluster and testCluster can read the keys written here.
		IMemCache cluster = MemCacheFactory.getCluster("session_cache1","session_cache2");
		for (int i = 0; i < counter; i++) {
			cluster.set("KEY" + i, i);
		}
	}

	static void testCluster(int counter) {
		IMemCache cluster = MemCacheFactory.getCluster("session_cache1","session_cache2");
		for (int i = 0; i < counter; i++) {
			LOG.debug(cluster.get("KEY" + i));
		}
	}
}
