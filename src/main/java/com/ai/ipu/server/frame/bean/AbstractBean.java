package com.ai.ipu.server.frame.bean;

import org.apache.log4j.Logger;

/**
 * 数据接口Bean的基类，server-data.xml中配置的class需继承本类
 */
public abstract class AbstractBean {
	protected transient Logger log = Logger.getLogger(getClass());
}
