package com.ai.ipu.server.db.dao;

/**
 * DAO接口，DAO类由调用者提供，通过DaoManager获取
 */
public interface IBaseDao {

	/**
	 * 每次获取DAO时调用
	 * @throws Exception
	 */
	public void init() throws Exception;
}
