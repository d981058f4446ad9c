/*
 * Hybrid decryption per request. requestDecrypt RSA-decrypts the Base64 key with the configured
 * private key to get a DES key string, stores the derived DES key in a thread-local and
 * DES-decrypts the data. responseEncrypt then reuses that thread-local key for the reply, so
 * requestDecrypt must run first on the same thread.
 */
package com.ai.ipu.server.frame.handle.impl;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.frame.handle.ISecurityHandler;
import com.ai.ipu.server.util.MobileConstant;
import com.ai.ipu.server.util.MobileUtility;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * @Description: 默认的加解密处理
 * <p>
 * 客户端用服务端RSA公钥(publicKey)加密自己的DES密钥作为key(Base64)，用该DES密钥加密data；
 * 服务端用私钥(privateKey)解出DES密钥，解密请求并用它加密本次响应。
 * </p>
 */
public class DefaultSecurityHandler implements ISecurityHandler {

    private static final String RSA = "RSA/ECB/PKCS1Padding";

    private ThreadLocal<Key> secretKeyThreadLocal = ThreadLocalManager.getThreadLocal(
            MobileConstant.ThreadLocal.secretKeyThreadLocal, Key.class);

    @Override
    public String getResKey() throws Exception {
        return MobileConfig.getValue(MobileConstant.MobileConfig.KEY);
    }

    @Override
    public String requestDecrypt(String key, String data) throws Exception {
        if (key == null) {
            MobileUtility.error("请求未带密钥");
        }
        // The private key setting is read on every call and must hold a Base64-encoded PKCS#8 RSA
        // key.
        byte[] privateKey = Base64.getDecoder().decode(MobileConfig.getValue(MobileConstant.MobileConfig.PRIVATE_KEY));
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
        String desKey = new String(cipher.doFinal(Base64.getDecoder().decode(key)), MobileConstant.UTF_8);
        Key secretKey = DES.getKey(desKey);
        // The key is stored before the data is handled, so even a request with null data leaves a
        // key for encrypting the response.
        secretKeyThreadLocal.set(secretKey);
        return data == null ? null : DES.decryptString(secretKey, data);
    }

    @Override
    public String responseEncrypt(String data) throws Exception {
        Key secretKey = secretKeyThreadLocal.get();
        if (secretKey == null) {
            MobileUtility.error("本次请求没有密钥，无法加密返回信息");
        }
        return DES.encryptString(secretKey, data);
    }
}
