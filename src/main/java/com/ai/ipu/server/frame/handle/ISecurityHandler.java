package com.ai.ipu.server.frame.handle;

/**
 * 加解密处理
 */
public interface ISecurityHandler {

	/**
	 * 资源文件的密钥
	 */
	public String getResKey() throws Exception;

	/**
	 * 解密请求数据，并记住本次请求的密钥
	 */
	public String requestDecrypt(String key, String data) throws Exception;

	/**
	 * 用本次请求的密钥加密响应
	 */
	public String responseEncrypt(String data) throws Exception;
}
