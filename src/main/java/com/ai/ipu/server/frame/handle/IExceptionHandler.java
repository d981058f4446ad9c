package com.ai.ipu.server.frame.handle;

/**
 * 异常处理
 */
public interface IExceptionHandler {

	/**
	 * 数据接口出错，返回输出给客户端的结果
	 */
	public Object dataError(Exception e, String action, String data) throws Exception;

	/**
	 * 页面出错，输出错误页面
	 */
	public void pageError(Exception e, String action, String data) throws Exception;
}
