/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名类，仅保留本项目用到的部分。
 * 格式：密钥取字符串UTF-8字节的前8个字节，DES/ECB/PKCS5Padding，密文为Base64文本。
 */
package com.ai.ipu.basic.cipher;

import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密
 */
public class DES {
	private static final String ALGORITHM = "DES";
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
	private static final String ENCODE = "UTF-8";

	/**
	 * 由字符串生成DES密钥(至少8个字节)
	 */
	public static Key getKey(String key) throws Exception {
		DESKeySpec spec = new DESKeySpec(key.getBytes(ENCODE));
		return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec);
	}

	public static String encryptString(Key key, String data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(ENCODE)));
	}

	public static String decryptString(Key key, String data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.getDecoder().decode(data)), ENCODE);
	}
}
