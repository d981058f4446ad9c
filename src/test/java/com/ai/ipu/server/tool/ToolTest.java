/*
 * Builds a throwaway web root and runs a command-line tool's main on it through Isolated. It then
 * checks what the tool wrote: either DES-encrypted copies under encrypt/, or
 * res.version.properties mapping relative paths to MD5 hashes.
 */
package com.ai.ipu.server.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.server.Isolated;
import com.ai.ipu.server.config.MobileConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;

import org.junit.Test;

/**
 * 命令行工具：在临时web根目录上运行，类路径以其WEB-INF/classes开头
 */
public class ToolTest {

	private static void write(File root, String path, String text) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * 一个临时web根目录，fileEncrypt取给定值
	 */
	private static File webRoot(String fileEncrypt) throws Exception {
		File root = Isolated.tempDir();
		Isolated.config(new File(root, "WEB-INF/classes"), "fileEncrypt", fileEncrypt);
		// Each file holds its own path as text, so every hash differs. The set includes WEB-INF,
		// META-INF, a dot file, a CVS folder, a skip folder and an old encrypt/ file, for the
		// tools to keep or leave out.
		for (String path : new String[] { "WEB-INF/x.html", "META-INF/m.txt", "a/b.html", "a/c.js", "a/.hidden",
				"a/CVS/d.js", "skip/e.html", "top.html", "encrypt/old.txt" }) {
			write(root, path, path);
		}
		write(root, "a/server-page.xml", "<pages>\n<action name=\"x\"/>\n</pages>\n");
		return root;
	}

	private static void run(File root, Class<?> tool, String... args) throws Exception {
		// The cast makes the String[] one argument, the one main takes, instead of being spread as
		// varargs.
		new Isolated(new File(root, "WEB-INF/classes")).call(tool, "main", (Object) args);
	}

	private static Properties versions(File root) throws Exception {
		Properties versions = new Properties();
		InputStream in = new FileInputStream(new File(root, "res.version.properties"));
		versions.load(in);
		in.close();
		return versions;
	}

	@Test
	public void fileEncryptToolRestEncryptsConfigAndHtmlUnderEncrypt() throws Exception {
		File root = webRoot("true");
		run(root, FileEncryptToolRest.class, "false");
		// With only the "false" argument, nothing is written under encrypt/a.
		assertFalse(new File(root, "encrypt/a").exists());
		run(root, FileEncryptToolRest.class, "false", "skip");
		String encrypted = new String(Files.readAllBytes(new File(root, "encrypt/a/server-page.xml").toPath()), "UTF-8");
		// The line breaks of "<pages>\n<action name=\"x\"/>\n</pages>\n" must be gone after
		// decryption.
		assertEquals("<pages><action name=\"x\"/></pages>", DES.decryptString(DES.getKey(MobileConfig.getValue("key")), encrypted));
		assertTrue(new File(root, "encrypt/a/b.html").isFile());
		assertTrue(new File(root, "encrypt/top.html").isFile());
		assertFalse(new File(root, "encrypt/a/c.js").exists());
		assertFalse(new File(root, "encrypt/skip").exists());
		assertFalse(new File(root, "encrypt/WEB-INF").exists());
	}

	@Test
	public void versionToolHashesEveryFileItDoesNotLeaveOut() throws Exception {
		File root = webRoot("false");
		run(root, VersionTool.class, "skip", "false");
		Properties versions = versions(root);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(root, "a/c.js").toPath()));
		// %032x keeps leading zeros, so a digest beginning with byte 0x0f still gives 32 lowercase
		// hex digits.
		assertEquals(String.format("%032x", new BigInteger(1, md5)), versions.get("a/c.js"));
		for (String path : new String[] { "top.html", "a/b.html", "a/server-page.xml", "encrypt/old.txt" }) {
			assertTrue(path, versions.containsKey(path));
		}
		// Ten files are written, and the five left out are WEB-INF/x.html, META-INF/m.txt,
		// a/.hidden, a/CVS/d.js and skip/e.html.
		assertEquals(5, versions.size());
	}

	@Test
	public void versionToolMavenTakesTargetDebugAndSkipNames() throws Exception {
		File root = webRoot("true");
		File target = webRoot("true");
		run(root, VersionToolMaven.class, target.getPath(), "false", "skip|a");
		assertEquals(versions(target).keySet().toString(), "[encrypt/old.txt]");
		assertFalse(new File(root, "res.version.properties").exists());
	}

	@Test
	public void versionToolRestLeavesOutConfigAndEncryptedHtml() throws Exception {
		File root = webRoot("true");
		run(root, VersionToolRest.class, "false", "skip");
		// The TreeSet sorts the keys, so the text does not depend on the hash order of Properties.
		assertEquals("[a/c.js, encrypt/old.txt]", new java.util.TreeSet<Object>(versions(root).keySet()).toString());
	}
}
