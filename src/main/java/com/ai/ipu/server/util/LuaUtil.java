/*
 * Runs Lua scripts through LuaJava and calls their global functions from Java. When isUseTag is
 * "true", class initialization copies .lua resources into the lib folder and loads the native
 * luajava library. loadLuaScript or loadLuaFile creates a state, opens the standard libraries and
 * runs the code; execLua then calls a function in that state, and close closes it. An empty
 * LUA_FACTORY_FLAG would keep one state per thread and return index 0; a non-empty one keeps
 * states in the LuaStateExtendFactory registry by index, and since the flag is the constant
 * "Extend", the registry branch is taken.
 */
package com.ai.ipu.server.util;

import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.file.jar.IJarOperation;
import com.ai.ipu.basic.file.jar.JarRecursion;
import com.ai.ipu.basic.file.jar.JarUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.server.config.MobileConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateExtendFactory;
import org.keplerproject.luajava.LuaStateFactory;

public class LuaUtil {
	protected static transient Logger log = Logger.getLogger(LuaUtil.class);
	/**
	 * Used only when LUA_FACTORY_FLAG is empty; execLua and close then ignore idx and use the
	 * current thread's state.
	 */
	private static ThreadLocal<LuaState> luaStateThreadLocal = new ThreadLocal<LuaState>();
	private static String basePath;//lua根目录
	public static final String LUA_FACTORY_FLAG = "Extend";

	/**
	 * 解压资源
	 */
	static {
		try {
			log.debug("*****init LuaUtil********" + MobileConfig.getValue("isUseTag", "false") + "***************");
			// Both steps run only when isUseTag is "true"; an exception from either stops the rest
			// and is logged at debug level only.
			if ("true".equals(MobileConfig.getValue("isUseTag", "false"))) {
				relocateResources();
				LibraryLoad.loadLib("luajava-1.1");
			}
		}
		catch (Exception e) {
			log.debug(e.getMessage(), e);
		}
	}

	public static String getBasePath() {
		// Cached "lua64" or "lua32", from the same JVM data model that picks the native library
		// build.
		if (basePath == null) {
			String jdkBit = System.getProperty("sun.arch.data.model");
			// 32 or 64
			if ("64".equals(jdkBit)) {
				basePath = "lua64";
			}
			else {
				basePath = "lua32";
			}
		}
		return basePath;
	}

	/**
	 * 执行lua脚本
	 * 
	 * @param lua
	 * @return
	 */
	public static int loadLuaScript(String lua) {
		log.debug("******loadLuaScript***********lua=" + lua);
		LuaState luaState;
		if (StringUtil.isEmpty(LUA_FACTORY_FLAG)) {
			luaState = LuaStateFactory.newLuaState();
			luaStateThreadLocal.set(luaState);
		}
		else {
			luaState = LuaStateExtendFactory.newLuaState();
		}
		luaState.openLibs();
		luaState.LdoString(lua);
		if (StringUtil.isEmpty(LUA_FACTORY_FLAG)) {
			return 0;
		}
		else {
			// The registry index is what callers pass back as idx to execLua and close.
			return LuaStateExtendFactory.insertLuaState(luaState);
		}
	}

	/**
	 * 执行lua脚本
	 * 
	 * @param file
	 * @return
	 */
	public static int loadLuaFile(String file) {
		log.debug("******loadLuaFile***********file=" + file);
		LuaState luaState;
		if (StringUtil.isEmpty(LUA_FACTORY_FLAG)) {
			luaState = LuaStateFactory.newLuaState();
			luaStateThreadLocal.set(luaState);
		}
		else {
			luaState = LuaStateExtendFactory.newLuaState();
		}
		luaState.openLibs();
		// Same flow as loadLuaScript, but the script is read from the given file path.
		luaState.LdoFile(file);
		if (StringUtil.isEmpty(LUA_FACTORY_FLAG)) {
			return 0;
		}
		else {
			return LuaStateExtendFactory.insertLuaState(luaState);
		}
	}

	/**
	 * 调用lua脚本的函数
	 * 
	 * @param funcName
	 * @param idx
	 * @param params
	 * @return
	 * @throws LuaException
	 */
	public static Object execLua(String funcName, int idx, Object... params) throws LuaException {
		log.debug("******execLua***********idx=" + idx + ",params=" + params + ",length="
				+ (params == null ? 0 : params.length));
		LuaState luaState;
		if (StringUtil.isEmpty(LUA_FACTORY_FLAG)) {
			luaState = luaStateThreadLocal.get();
		}
		else {
			luaState = LuaStateExtendFactory.getExistingState(idx);
		}
		log.debug("******execLua********LuaState=" + luaState);
		// 加载方法名称到栈底
		luaState.getField(LuaState.LUA_GLOBALSINDEX, funcName);
		// 给所有参数赋值
		if (params == null) {
			// A null array means no arguments, so the call below passes zero.
			params = new Object[] {};
		}
		for (Object param : params) {
			log.debug("******execLua********param=" + param);
			luaState.pushObjectValue(param);
		}
		// 开始调用
		log.debug("******execLua********before call=");
		// For execLua("add", idx, 1, 2) the stack holds add, 1, 2; call(2, 1) pops them and leaves
		// one result, which setField pops into the global LUA_RESULT so getLuaObject can read it.
		luaState.call(params.length, 1);
		log.debug("******execLua********after call=");
		// 设置返回值名称LUA_RESULT
		luaState.setField(LuaState.LUA_GLOBALSINDEX, "LUA_RESULT");
		// 得到结果
		LuaObject luaObject = luaState.getLuaObject("LUA_RESULT");
		log.debug("******execLua********luaObject=" + luaObject);
		Object result = null;
		if (luaObject != null) {
			// Lua numbers also pass isString, so both 42 and "42" come back through getNumber; nil
			// and tables leave the result null.
			if (luaObject.isString()) {
				if (!luaObject.isNumber()) {
					result = luaObject.getString();
				}
				else {
					result = luaObject.getNumber();
				}
			}
			else if (luaObject.isBoolean()) {
				result = luaObject.getBoolean();
			}
			else if (luaObject.isJavaObject()) {
				result = luaObject.getObject();
			}
		}
		log.debug("******execLua********result=" + result);
		return result;
	}

	public static void close(int idx) {
		log.debug("******close***********idx=" + idx);
		LuaState luaState;
		if (StringUtil.isEmpty(LUA_FACTORY_FLAG)) {
			luaState = luaStateThreadLocal.get();
		}
		else {
			luaState = LuaStateExtendFactory.getExistingState(idx);
		}
		// Closes the state only if found and still open; in per-thread mode the thread-local is
		// also cleared so the thread keeps no closed state.
		if (luaState != null && !luaState.isClosed()) {
			luaState.close();
		}
		if (StringUtil.isEmpty(LUA_FACTORY_FLAG)) {
			luaStateThreadLocal.remove();
		}
	}

	/**
	 * 把JAR包内lua文件夹及文件列表 释放到jar包外lua目录中
	 */
	static void relocateResources() throws Exception {
		// Copies .lua files to {lib}/{basePath}/... in two passes: first from {classes}/lua, then
		// from the running jar's lua64/ or lua32/ entries, or, when the code is not in a jar, from
		// that location's {basePath} folder.
		String classesPath = LibraryLoad.getClassesPath();// /{basedir}/classes
		FileRecursion fileRecursion = new FileRecursion(new BasicFileOperation() {

			@Override
			public void fileDo(File file) throws Exception {
				// 拷贝
				String luaAbsolutePath = file.getAbsolutePath().replace(File.separator, "/");// /{basedir}/classes/lua/...
				String luaName;
				// 这里从classes目录开始的的路径去查找
				if (luaAbsolutePath.contains("/classes/lua64/")) {
					// E.g. "/opt/app/classes/lua64/a/b.lua" gives "a/b.lua", then "lua64/a/b.lua"
					// on a 64-bit JVM and "/opt/app/lib/lua64/a/b.lua"; files under lua, lua32 or
					// lua64 all land in the current basePath folder.
					luaName = luaAbsolutePath.substring(luaAbsolutePath.lastIndexOf("/classes/lua64/") + "/classes/lua64/".length());
				}
				else if (luaAbsolutePath.contains("/classes/lua32/")) {
					luaName = luaAbsolutePath.substring(luaAbsolutePath.lastIndexOf("/classes/lua32/") + "/classes/lua32/".length());
				}
				else {
					luaName = luaAbsolutePath.substring(luaAbsolutePath.lastIndexOf("/classes/lua/") + "/classes/lua/".length());
				}

				//更新文件路径
				luaName = getBasePath() + "/" + luaName;
				String outFilePath = LibraryLoad.getLibPath() + "/" + luaName;

				outFilePath = outFilePath.replace("/", File.separator);
				log.info("lua的输出outFilePath:" + outFilePath);
				if (file.exists()) {
					FileInputStream in = new FileInputStream(file);
					//先创建文件目录
					if (outFilePath.lastIndexOf(File.separator) > 0) {
						// Parent folders are created first so the output stream can open the file.
						String dirPath = outFilePath.substring(0, outFilePath.lastIndexOf(File.separator));
						if (!FileUtil.checkDir(dirPath)) {
							FileUtil.createDir(dirPath);
						}
					}
					FileOutputStream out = new FileOutputStream(outFilePath);
					FileUtil.writeFile(in, out);
				}
			}

			@Override
			public boolean fileFliter(File dir, String name) {
				if (name.endsWith(".lua")) {
					return true;
				}
				return false;
			}
		});
		log.info("lua的源头===" + classesPath + File.separator + "lua");
		fileRecursion.recursion(classesPath + File.separator + "lua");// 递归解压资源

		//解压"{basedir}/classes/{basepath}" 或 "{jarname}/{basepath}"
		final String dirFliter = getBasePath() + "/";
		String jarName = JarUtil.getJarPath(LibraryLoad.currClass);
		log.info("jarName===" + jarName);
		if (jarName.endsWith(".jar")) {
			JarRecursion jarRecursion = new JarRecursion(new IJarOperation() {
				public boolean fileFliter(String name) {
					if (name.endsWith(".lua")) {
						return true;
					}
					return false;
				}

				@Override
				public void fileDo(String filePath) throws Exception {
					//文件路径
					filePath = "/" + filePath;
					// Jar entry names lack a leading "/"; adding it makes getResourceAsStream
					// resolve from the classpath root and gives a path under lib, e.g.
					// "lua64/x.lua" to "/opt/app/lib/lua64/x.lua".
					InputStream in = LuaUtil.class.getResourceAsStream(filePath);
					String luaPath = LibraryLoad.getLibPath() + filePath.replace("/", File.separator);
					log.info("luaPath:" + luaPath);
					if (luaPath.lastIndexOf(File.separator) > 0) {
						//目录路径
						String dirPath = luaPath.substring(0, luaPath.lastIndexOf(File.separator));
						if (!FileUtil.checkDir(dirPath)) {
							FileUtil.createDir(dirPath);
						}
					}
					FileOutputStream out = new FileOutputStream(luaPath);
					FileUtil.writeFile(in, out);
				}

				@Override
				public boolean dirFliter(String dirName) {
					// Only folders whose names start with "lua64/" or "lua32/", per getBasePath,
					// are entered.
					if (dirName.startsWith(dirFliter)) {
						return true;
					}
					return false;
				}
			});
			jarRecursion.recursion(jarName);
		}
		else {
			fileRecursion.recursion(jarName + File.separator + getBasePath());// 递归解压资源
		}
	}

	private static String getFileName(String embeddedFile, String targetFilePath) {
		if (StringUtils.isEmpty(embeddedFile) || StringUtils.isEmpty(targetFilePath)) {
			return null;
		}

		int idxLast = embeddedFile.lastIndexOf("!/");
		int idx = embeddedFile.substring(0, idxLast - 2).lastIndexOf("/");
		String embeddedFileName = embeddedFile.substring(idx + 1, idxLast);
		return targetFilePath + embeddedFileName;
	}
}
