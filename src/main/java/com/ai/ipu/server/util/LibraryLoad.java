/*
 * Extracts a native library stored as a classpath resource into a temp file and loads it with
 * System.load, choosing the extension by operating system and a "-64" or "-32" suffix by the JVM
 * data model. It also resolves the folder a class was loaded from (a classes folder, or the folder
 * holding its jar) and derives sibling "lib" and "classes" paths from it, caching each in a static
 * field on first use. addDir appends a folder to the JVM's user library search path through
 * reflection.
 */
package com.ai.ipu.server.util;

import com.ai.ipu.basic.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 用于加载动态链接库，把JAR包中的动态链接库拷贝到临时目录，然后动态加载动态链接库，以供程序调用
 * 
 *
 */
public class LibraryLoad {
	private static final transient Logger LOG = Logger.getLogger(LibraryLoad.class);

	public static final Class<LuaUtil> currClass = LuaUtil.class;
	private static final String separator = "/";
	private static String libPath = null;// 本地lib路径（jar包外）
	private static String classesPath = null;// 本地classes路径
	/**
	 * Chosen once, on the first loadLib call; loadLib is synchronized, so concurrent first calls
	 * share one lock.
	 */
	private static String libExtension = null;// 库文件扩展名，lua使用so、.dll或.jnilib

	/**
	 * 把JAR中的库文件释放到临时文件，然后加载库文件
	 * 
	 * @param libName
	 *            库文件名称,
	 * @return 加载的库文件路径
	 * @throws Exception
	 */
	public synchronized static String loadLib(String libName) throws Exception {
		if (null == libExtension) {
			// 初始化扩展名
			String systemType = System.getProperty("os.name").toLowerCase();
			if (systemType.indexOf("win") != -1) {
				libExtension = ".dll";
			}
			else if (systemType.indexOf("mac") != -1) {
				libExtension = ".jnilib";
			}
			else {
				libExtension = ".so";
			}
		}
		String jdkBit = System.getProperty("sun.arch.data.model");
		// A name given with its extension gets the bitness before it.
		libName = StringUtils.removeEnd(libName, libExtension);
		// 32 or 64
		if ("64".equals(jdkBit)) {
			// The JVM data model picks the build, e.g. "luajava-1.1" (or "luajava-1.1.dll") on a
			// 64-bit JVM becomes the resource "/luajava-1.1-64.dll" on Windows.
			libName = libName + "-64";
		}
		else {
			libName = libName + "-32";
		}
		String libFullName = null;
		if (libName.endsWith(libExtension)) {
			libFullName = separator + libName;
		}
		else {
			libFullName = separator + libName + libExtension;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("lua lib name : " + libFullName);
		}
		InputStream in = currClass.getResourceAsStream(libFullName);
		// The temp name is libName as prefix and the extension as suffix with a generated part
		// between, e.g. "luajava-1.1-64", digits, ".dll", in the system temp folder; each call
		// extracts and loads a new copy.
		final File libFile = File.createTempFile(libName, libExtension);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				libFile.delete();
			}
		});
		libFile.deleteOnExit();
		if (LOG.isDebugEnabled()) {
			LOG.debug("lua lib file : " + libFile.getAbsoluteFile());
		}
		FileOutputStream out = new FileOutputStream(libFile);
		// 拷贝
		FileUtil.writeFile(in, out);
		// 加载
		System.load(libFile.toString());
		if (LOG.isDebugEnabled()) {
			LOG.debug(libFile.toString() + " load success");
		}
		// The returned path is the temp copy that System.load above loaded.
		return libFile.toString();
	}

	/**
	 * 获取指定class文件执行时文件的路径
	 * 
	 * @param clazz
	 *            指定class，必须是类型对象，而不是java.lang.Object
	 * @return
	 */
	public static String getAppPath(Class<?> clazz) {
		if (clazz == null) {
			throw new IllegalArgumentException("class参数不能为空!");
		}
		ClassLoader classLoader = clazz.getClassLoader();
		// 类名称
		String clazzName = clazz.getSimpleName() + ".class";
		// 得到class所在包轨迹
		Package pack = clazz.getPackage();
		// 用于保存包轨迹的路径
		String path = "";
		// 不是JDK中类，才能获得路径，否则抛出异常
		if (pack != null) {
			String packName = pack.getName();
			if (packName.startsWith("java.") || packName.startsWith("javax.")) {
				throw new IllegalArgumentException("JDK系统类不支持索引");
			}
			path += packName.replaceAll("\\.", "/") + "/";
		}
		// 获得路径
		URL url = classLoader.getResource(path + clazzName);
		// E.g. "file:/opt/app/lib/app.jar!/com/x/Foo.class" loses "file:", then
		// "/com/x/Foo.class", leaving "/opt/app/lib/app.jar!", whose trailing "!" cuts it to the
		// jar's folder "/opt/app/lib"; a class from "/opt/app/classes/com/x/Foo.class" gives
		// "/opt/app/classes".
		String realPath = url.getPath();
		// 去掉路径中的"file:"前缀
		int pos = realPath.indexOf("file:");
		if (pos > -1) {
			realPath = realPath.substring(pos + 5);
		}
		pos = realPath.indexOf(path + clazzName);
		realPath = realPath.substring(0, pos - 1);
		if (realPath.endsWith("!")) {
			realPath = realPath.substring(0, realPath.lastIndexOf("/"));
		}
		try {
			// URL paths are percent-encoded, e.g. "%20" for a space, and must be decoded to form a
			// usable File path; a "+" in them is a plus sign, not a space.
			realPath = URLDecoder.decode(realPath.replace("+", "%2B"), "utf-8");
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		return new File(realPath).getAbsolutePath();
	}

	/**
	 * 增加路径进系统库路径中（加载java.library.path)
	 * 
	 * @param path
	 *            要增加到系统库的变量
	 */
	public static void addDir(String path) throws Exception {
		// Reads ClassLoader's private static usr_paths array; a path already present is left
		// alone, otherwise a copy one longer with the path last replaces the array, so it is
		// searched after the existing entries.
		Field field = ClassLoader.class.getDeclaredField("usr_paths");
		// 不让直接控制JVM的设置，采取逃逸方式
		field.setAccessible(true);
		String[] paths = (String[]) field.get(null);
		for (int i = 0; i < paths.length; i++) {
			if (path.equals(paths[i])) {
				return;
			}
		}
		// 复制添加的系统路径
		String[] tmp = new String[paths.length + 1];
		System.arraycopy(paths, 0, tmp, 0, paths.length);
		// 添加你的路径
		tmp[paths.length] = path;
		field.set(null, tmp);
	}

	public static String getLibPath() {
		// E.g. "/opt/app/classes" becomes "/opt/app/lib", while a jar folder such as
		// "/opt/app/lib" is kept as it is.
		if (libPath == null) {
			libPath = getAppPath(currClass);
			if (libPath.endsWith("classes")) {
				libPath = libPath.substring(0, libPath.lastIndexOf("classes")) + "lib";
			}
		}
		return libPath;
	}

	public static String getClassesPath() {
		// Mirror of getLibPath: "/opt/app/lib" becomes "/opt/app/classes".
		if (classesPath == null) {
			classesPath = getAppPath(currClass);
			if (classesPath.endsWith("lib")) {
				classesPath = classesPath.substring(0, classesPath.lastIndexOf("lib")) + "classes";
			}
		}
		return classesPath;
	}
}
