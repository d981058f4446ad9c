package com.ai.ipu.server.frame.bean;

/**
 * 数据接口Bean的基类，server-data.xml中配置的class需继承本类
 */
public abstract class AbstractBean {
}
