/*
 * Tests LibraryLoad's path lookup and native loading, and LuaUtil's resource copy and Lua calls.
 * The native test needs gcc on the path: it builds a shared library in a temp dir, loads it
 * through loadTiny run by an Isolated made on that dir, and compares the loaded file with the
 * built one. The path tests expect target/classes and target/lib under the working directory.
 */
package com.ai.ipu.server.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.server.Isolated;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/**
 * LibraryLoad与LuaUtil
 */
public class LuaLibraryTest {

	@Test
	public void loadLibCopiesTheClassPathLibraryAndLoadsIt() throws Exception {
		File dir = Isolated.tempDir();
		File source = new File(dir, "tiny.c");
		Files.write(source.toPath(), "int tiny(void) { return 1; }\n".getBytes("UTF-8"));
		// sun.arch.data.model is "32" or "64", giving for example tiny-64.so, the name
		// loadLib("tiny") is expected to find.
		String name = "tiny-" + System.getProperty("sun.arch.data.model") + ".so";
		Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", new File(dir, name).getPath(), source.getPath())
				.inheritIO().start();
		assertEquals(0, gcc.waitFor());
		String loaded = (String) new Isolated(dir).call(LuaLibraryTest.class, "loadTiny");
		assertArrayEquals(Files.readAllBytes(new File(dir, name).toPath()), Files.readAllBytes(new File(loaded).toPath()));
	}

	/**
	 * Public and static so Isolated can call it by name.
	 */
	public static String loadTiny() throws Exception {
		return LibraryLoad.loadLib("tiny");
	}

	@Test
	public void pathsAreTheClassesFolderAndTheLibFolderBesideIt() throws Exception {
		String classes = new File("target/classes").getAbsolutePath();
		assertEquals(classes, LibraryLoad.getAppPath(LuaUtil.class));
		assertEquals(classes, LibraryLoad.getClassesPath());
		assertEquals(new File("target/lib").getAbsolutePath(), LibraryLoad.getLibPath());
		String jar = JSONObject.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		assertEquals(new File(jar).getParent(), LibraryLoad.getAppPath(JSONObject.class));
	}

	@Test
	public void relocateResourcesCopiesTheLuaScripts() throws Exception {
		File copy = new File(LibraryLoad.getLibPath(), LuaUtil.getBasePath() + "/index.lua");
		// Deleting first proves that relocateResources writes the copy.
		copy.delete();
		LuaUtil.relocateResources();
		assertArrayEquals(Files.readAllBytes(new File("target/classes/lua/index.lua").toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void execLuaReturnsStringsNumbersBooleansJavaObjectsOrNull() throws Exception {
		int idx = LuaUtil.loadLuaScript("function same(x) return x end function half() return 1.5 end "
				+ "function yes() return true end function table() return {} end");
		assertEquals("text", LuaUtil.execLua("same", idx, "text"));
		// The Lua number comes back as a Double, so it equals the boxed 1.5.
		assertEquals(1.5, LuaUtil.execLua("half", idx));
		assertEquals(Boolean.TRUE, LuaUtil.execLua("yes", idx));
		StringBuilder object = new StringBuilder();
		assertSame(object, LuaUtil.execLua("same", idx, object));
		assertNull(LuaUtil.execLua("table", idx));
		// A second close of the same index must not throw, and a later load gets a different
		// index.
		LuaUtil.close(idx);
		LuaUtil.close(idx);
		assertTrue(LuaUtil.loadLuaScript("x = 1") != idx);
	}
}
