/*
 * A class loader for tests that need fresh static state. It searches one given directory first,
 * then each JVM class path entry, with the platform loader as parent, so project classes are
 * loaded anew here rather than shared. Listed resource names can be hidden. config writes an
 * edited server-config.xml into such a directory, and call runs a static method inside the loader.
 */
package com.ai.ipu.server;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * 测试用：在独立的类加载器中运行，类路径最前面是一个目录(放替换的配置)，可隐藏指定的类路径资源
 */
public class Isolated extends URLClassLoader {
	private final Set<String> hidden;

	public Isolated(File first, String... hidden) throws Exception {
		// Putting the directory first means files placed there win over same-named files on the
		// normal class path.
		super(urls(first), ClassLoader.getSystemClassLoader().getParent());
		this.hidden = new HashSet<String>(Arrays.asList(hidden));
	}

	private static URL[] urls(File first) throws Exception {
		List<URL> urls = new ArrayList<URL>();
		urls.add(first.toURI().toURL());
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(path).toURI().toURL());
		}
		return urls.toArray(new URL[urls.size()]);
	}

	@Override
	public URL getResource(String name) {
		// A hidden name yields null, so code looking it up through getResource sees it as missing.
		return hidden.contains(name) ? null : super.getResource(name);
	}

	/**
	 * 以本加载器为线程上下文加载器，调用type在本加载器中的无参静态方法
	 */
	public Object call(Class<?> type, String method, Object... args) throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		thread.setContextClassLoader(this);
		try {
			// Parameter types are the exact runtime classes of args, so the target method must
			// declare those classes, for example String, not a supertype.
			Class<?>[] types = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++) {
				types[i] = args[i].getClass();
			}
			return loadClass(type.getName()).getMethod(method, types).invoke(null, args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so tests see the target's own exception and message.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new Exception(e.getCause());
		} finally {
			thread.setContextClassLoader(old);
		}
	}

	/**
	 * 在dir下写一份server-config.xml：发布的配置，按成对的名称与值替换或增加配置项
	 */
	public static File config(File dir, String... nameValues) throws Exception {
		String xml = new String(Files.readAllBytes(new File("src/main/resources/server-config.xml").toPath()), "UTF-8");
		for (int i = 0; i < nameValues.length; i += 2) {
			String item = "<config name=\"" + nameValues[i] + "\" value=\"" + nameValues[i + 1] + "\"/>";
			String replaced = xml.replaceAll("<config name=\"" + nameValues[i] + "\" value=\"[^\"]*\"/>",
					Matcher.quoteReplacement(item));
			// If no existing entry matched and the exact item is not already present, the item is
			// inserted before the closing configs tag; otherwise the replaced text is kept.
			xml = replaced.equals(xml) && !xml.contains(item) ? xml.replace("</configs>", item + "\n</configs>") : replaced;
		}
		dir.mkdirs();
		Files.write(new File(dir, "server-config.xml").toPath(), xml.getBytes("UTF-8"));
		return dir;
	}

	public static File tempDir() throws Exception {
		File dir = Files.createTempDirectory("ipu").toFile();
		dir.deleteOnExit();
		return dir;
	}
}
