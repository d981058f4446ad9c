/*
 * Prints JVM memory use before and after a subclass's run(), plus the elapsed time of pre-GC-free
 * work, as a rough cost measure. exec calls pre, forces a GC, samples, calls run, and samples
 * again.
 */
package com.ai.ipu.server.cache;

import com.ai.ipu.basic.doc.NonJavaDoc;

import java.text.NumberFormat;

@NonJavaDoc
public abstract class SpendingTest {
	private static NumberFormat nf = NumberFormat.getPercentInstance();
	private static int size = 1;

	public void exec() {
		pre();
		System.gc();
		Runtime runtime = Runtime.getRuntime();
		long start = System.currentTimeMillis();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		// Bytes are shown in KB; for total 2097152 and free 524288 this prints used 1536, total
		// 2048, free 512 and 25%.
		println("运行前内存使用情况:(k) 耗用:" + (total - free) / 1024 / size + "\t总计:" + total
				/ 1024 / size + "\t空闲:" + free / 1024 / size + "\t"
				+ nf.format((double) free / total));
		run();
		total = runtime.totalMemory();
		free = runtime.freeMemory();
		long end = System.currentTimeMillis();
		println("运行后内存使用情况:(k) 耗用:" + (total - free) / 1024 / size + "\t总计:" + total
				/ 1024 / size + "\t空闲:" + free / 1024 / size + "\t"
				+ nf.format((double) free / total));
		println("时间耗费情况(秒):" + ((double) (end - start)) / 1000);
	}

	static void println(String arg) {
		System.out.println(arg);
	}

	protected void pre() {
	}

	protected abstract int run();
}
