/*
 * Computes an MD5 digest of each resource file under the web application root and writes the
 * digests as path-to-hash entries into res.version.properties in that root. main reads a debug
 * flag and a "|"-separated list of extra top-level names to skip, and initWebappRoot must succeed
 * before execute runs, because execute and md5File read the static root paths it sets. execute
 * lists the root's top-level entries minus the filtered names, and createVersionFile walks each
 * one with fileOperation, then walks the encrypt folder with encryptFileOperation. All digests
 * collect in the shared static MD5_PRO and are stored once at the end.
 */
package com.ai.ipu.server.tool;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.util.SpringBootUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 计算资源文件的MD5，生成资源版本文件
 */
public class VersionToolRest {
	private static final transient Logger LOG = Logger.getLogger(VersionToolRest.class);
	private static final String MD5_FILE_NAME = "res.version.properties";
	private static final String ENCRYPT_DIR = "encrypt";
	private static String[] DEFAULT_FILTER_DIRS = new String[] { MD5_FILE_NAME, ENCRYPT_DIR, "WEB-INF", "META-INF" };
	/**
	 * Extra top-level names taken from the second command-line argument; execute appends them to
	 * DEFAULT_FILTER_DIRS before listing the root.
	 */
	private static String[] DEFINE_FILTER_DIRS;
	// 过滤文件后缀名
	private static final String[] SUFFIX_FILTERS = new String[] { ".html" };
	// 目录过滤器
	private static final String[] DIR_FILTERS = new String[] { "CVS", ".svn" };
	// 配置文件
	private static final String[] CONFIG_FILE =
			new String[] { "server-page.xml", "server-data.xml", "server-config.xml" };

	private static String WEBAPP_ROOT;
	private static String REPLACE_WEBAPP_ROOT;
	private static String IS_DEBUG;
	private static Properties MD5_PRO = new Properties();

	public static void execute() {
		if (null != DEFINE_FILTER_DIRS) {
			DEFAULT_FILTER_DIRS = StringUtil.mergeStringArray(DEFAULT_FILTER_DIRS, // 基准数组
					DEFINE_FILTER_DIRS);// 需要合并的数组
		}
		final String[] filterPaths = DEFAULT_FILTER_DIRS;
		// Only the root's direct children are filtered here, by exact name; if the root is not a
		// directory, list returns null and transPaths then fails inside the try below, so the
		// failure is only logged.
		String[] targetPaths = new File(WEBAPP_ROOT).list(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				for (String path : filterPaths) {
					if (path.equals(name)) {
						return false;
					}
				}
				return true;
			}
		});

		try {
			createVersionFile(transPaths(targetPaths));
		}
		catch (Exception e) {
			LOG.error("Exception:", e);
		}
	}

	private static boolean initWebappRoot() {
		URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource("");
		if (resourceUrl == null) {
			return false;
		}
		// getPath decodes escapes such as %20; e.g. "file:/opt/app/WEB-INF/classes/" gives
		// "/opt/app/WEB-INF/classes/" and so a root of "/opt/app/", whose trailing "/" the later
		// concatenations rely on.
		String classPath = URI.create(resourceUrl.toString()).getPath();
		if (classPath.indexOf("WEB-INF/classes/") > 0) {
			WEBAPP_ROOT = classPath.replace("WEB-INF/classes/", "");
		}
		else {
			WEBAPP_ROOT = classPath + SpringBootUtil.getWebRoot();
		}
		REPLACE_WEBAPP_ROOT = WEBAPP_ROOT;
		// 判断操作系统
		boolean isWin = System.getProperty("os.name").toLowerCase().indexOf("win") != -1;
		// On Windows getPath yields "/C:/app/" while md5File turns file paths into "C:/app/...",
		// so the leading slash must go for the root to be stripped from keys.
		if (isWin) {
			// 去掉window下目录最前面的"/"
			REPLACE_WEBAPP_ROOT = REPLACE_WEBAPP_ROOT.substring(1);
		}
		return true;
	}

	private static String[] transPaths(String[] resPaths) {
		String[] fullPaths = new String[resPaths.length];
		for (int i = 0; i < resPaths.length; i++) {
			fullPaths[i] = WEBAPP_ROOT + resPaths[i];
		}
		return fullPaths;
	}

	/**
	 * The walks only fill MD5_PRO; the file is written once at the end, and store replaces its
	 * whole content with every entry held so far, including entries from earlier calls in the same
	 * process.
	 */
	public static void createVersionFile(String[] paths) throws Exception {
		BufferedWriter mbw = null;
		try {
			String md5Path = WEBAPP_ROOT + MD5_FILE_NAME;
			File md5File = new File(md5Path);
			if (!md5File.exists()) {
				md5File.createNewFile();
			}
			FileRecursion fileRecursion = new FileRecursion(fileOperation);
			for (String path : paths) {
				fileRecursion.recursion(path);
			}
			fileRecursion = new FileRecursion(encryptFileOperation);
			// The encrypt folder is left out of the root listing but digested here with a filter
			// that keeps every file, so .html and hidden files inside it are included.
			fileRecursion.recursion(WEBAPP_ROOT + ENCRYPT_DIR);
			mbw = new BufferedWriter(new FileWriter(md5File));
			MD5_PRO.store(mbw, "资源文件的版本控制");
		}
		finally {
			if (mbw != null) {
				try {
					mbw.close();
				}
				catch (IOException e) {
					LOG.error("Exception:", e);
				}
			}
		}
	}

	static void md5File(File file) throws Exception {
		// 得到唯一的key值
		String keyPath = file.toString().replace("\\", "/").replace(REPLACE_WEBAPP_ROOT, "");
		String md5 = MD5.hexDigestByFile(file);
		// 将key值放入属性文件
		MD5_PRO.put(keyPath, md5);
	}

	/**
	 * Keeps files except the three config names, names starting with ".", and, when the
	 * fileEncrypt setting is "true", names ending in ".html"; CVS and .svn folders are not
	 * entered. The setting is read once when this object is created; if reading fails it stays
	 * null and .html files are kept.
	 */
	static BasicFileOperation fileOperation = new BasicFileOperation() {

		private String isFileEncrypt;

		{
			try {
				isFileEncrypt = MobileConfig.getValue("fileEncrypt", "false");
			}
			catch (Exception e) {
				LOG.error("Exception:", e);
			}
		}

		@Override
		public void fileDo(File file) throws Exception {
			md5File(file);
		}

		@Override
		public boolean fileFliter(File dir, String name) {
			if ("true".equals(IS_DEBUG)) {
				LOG.debug(dir + File.separator + name);
			}
			for (String filter : CONFIG_FILE) {
				if (name.equals(filter)) {
					return false;
				}
			}
			if ("true".equals(isFileEncrypt)) {
				// 需要做加密操作
				for (String filter : SUFFIX_FILTERS) {
					if (name.endsWith(filter)) {
						return false;
					}
				}
			}
			// 过滤隐藏文件
			if (name.startsWith(".")) {
				return false;
			}
			return true;
		}

		@Override
		public boolean dirFliter(File dir, String name) {
			for (String filter : DIR_FILTERS) {
				if (name.equals(filter)) {
					return false;
				}
			}
			return true;
		}

	};

	static BasicFileOperation encryptFileOperation = new BasicFileOperation() {
		@Override
		public void fileDo(File file) throws Exception {
			md5File(file);
		}

		@Override
		public boolean fileFliter(File dir, String name) {
			return true;
		}

	};

	@NonJavaDoc
	public static void main(String[] args) {
		LOG.debug("VersionToolRest begin.");
		// Expects exactly two arguments, e.g. "true" "upload|temp": the first turns on per-file
		// debug logging, the second is split on "|" (escaped because split takes a regex).
		if (args.length == 2) {
			LOG.debug("args[0] = " + args[0]);
			LOG.debug("args[1] = " + args[1]);
			IS_DEBUG = args[0];
			if (null != args[1]) {
				DEFINE_FILTER_DIRS = args[1].split("\\|");
			}

			if (initWebappRoot()) {
				execute();
			}
		}
		else {
			LOG.error("VersionToolRest param size error.");
		}
	}
}
