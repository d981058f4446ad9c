/*
 * Provides a shared base for context managers. It keeps a lazily built, process-wide instance
 * whose class is named once through initManageClass, and a per-thread IContext held in a named
 * ThreadLocal. getContext builds the thread's context on first use from data in the session cache.
 * commit, rollback and destroy act on that thread's context only if one exists. initManageClass
 * has to run before the first getInstance, because the instance is built from the stored class
 * name.
 */
package com.ai.ipu.server.frame.context.impl;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.server.frame.context.IContext;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.context.IContextManager;
import com.ai.ipu.server.frame.session.ISession;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.util.MobileUtility;

import org.apache.log4j.Logger;

public abstract class AbstractContextManager implements IContextManager {
	private static final transient Logger LOGGER = Logger.getLogger(AbstractContextManager.class);
	
	/**
	 * 当前线程本地
	 */
	protected ThreadLocal<IContext> contextThreadLocal = ThreadLocalManager.getThreadLocal("contextThreadLocal",
			IContext.class);
	/**
	 * volatile makes the instance written inside the lock visible to threads that read it in the
	 * unlocked first check.
	 */
	private static volatile IContextManager manager;
	private static String contextManagerClass;
	/**
	 * @return the manager
	 */
	public static IContextManager getInstance() throws Exception {
		// The null check is repeated inside the lock, so two threads arriving together get one
		// instance.
		if (null == manager) {
			synchronized (AbstractContextManager.class) {
				if (null == manager) {
					manager = (IContextManager) ReflectUtil.newInstance(contextManagerClass,null,null);
				}
			}
		}
		return manager;
	}

	/**
	 * 
	 * @param classname
	 */
	public static void initManageClass(String classname) {
		// Only the first call records a class name; later calls are ignored, so the first
		// registration wins.
		if (null == contextManagerClass) {
			contextManagerClass = classname;
		}
	}

	/**                                                 
	 * 创建上下文IContext
	 * @return
	 */
	@Override
	public IContext createContext(IContextData contextData) {
		return new Context<>(contextData);
	}

	/**
	 * 获得当前线程下的IContext,如果没有，会自动创建。
	 */
	@Override
	public IContext<IContextData> getContext(){
		// A context already stored on this thread is reused, so the session lookup below runs only
		// while the thread has none.
		IContext<IContextData> context = contextThreadLocal.get();
		if (context == null) {
			try{
				ICache cache = AbstractSessionManager.getInstance().getSessionCache();
				IContextData contextData = null;
				String sessionId = AbstractSessionManager.getInstance().getSessionId();
				String appId = AbstractSessionManager.getInstance().getAppId();
				ISession session = null;
				//有appID的时候从缓存加载子contextData，否则父contextData
				if(StringUtil.isEmpty(sessionId) == false){
					session = (ISession) cache.get(sessionId);
				}
				// There are three cases. A cached session with no appId supplies its own context
				// data. A non-empty sessionId plus an appId reads the sub-context stored under
				// sessionId_appId; for example, session abc and app 7 give the key abc_7. Any
				// other case leaves contextData null, and the context is built with null data.
				if (session != null && StringUtil.isEmpty(appId)) {                                    //从session获取context data
					contextData = session.getContextData();
				} else if(StringUtil.isEmpty(sessionId) == false && StringUtil.isEmpty(appId) == false){//从缓存加载子context data
					String subContextId = sessionId + "_" + appId;
					contextData = (IContextData) cache.get(subContextId);
				}
				
				context = createContext(contextData);
				// Storing the context means later calls on this thread, including commit, rollback
				// and destroy, all act on this same object.
				contextThreadLocal.set(context);
			}catch(Exception e){
				// When a lookup fails nothing is stored, so the next call on this thread tries the
				// lookup again.
				MobileUtility.error(e);
			}
		}
		return context;
	}

	/**
	 * 事务提交
	 * @throws Exception
	 */
	@Override
	public final void commit() throws Exception {
		String threadId = String.valueOf(Thread.currentThread().getId());

		// With no context on this thread, commit does nothing beyond a debug log; rollback and
		// destroy follow the same pattern.
		if (contextThreadLocal.get() != null) {	
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("commit database Context" + "[" + threadId + "]" + " successed");
			}
			
			contextThreadLocal.get().commit();
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("context[" + threadId + "]" + " is null when commit database");
			}
		}
	}

	/**
	 * 事务回滚
	 * @throws Exception
	 */
	@Override
	public final void rollback() throws Exception {
		String threadId = String.valueOf(Thread.currentThread().getId());

		if (contextThreadLocal.get() != null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("rollback database Context" + "[" +  threadId + "]" + " ...");
			}
			contextThreadLocal.get().rollback();
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("context[" + threadId + "]" + " is null when rollback database");
			}
		}
	}

	/**
	 * 销毁当前线程下的IContext 
	 * @throws Exception
	 */
	@Override
	public final void destroy() throws Exception {
		String threadId = String.valueOf(Thread.currentThread().getId());

		// The thread-local entry itself is not cleared here; only the context's own destroy runs.
		if (contextThreadLocal.get() != null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("destroy database Context" + "[" + threadId + "]" + " ...");
			}
			//释放操作由具体的context实现
			contextThreadLocal.get().destroy();
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("context[" + threadId + "]" + " is null when destroy database");
			}
		}
	}
}
