package com.ai.ipu.server.frame.context.impl;

/**
 * 默认的上下文管理器
 */
public class DefaultContextManager extends AbstractContextManager {
}
