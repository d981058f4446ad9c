/*
 * Keeps login sessions in a cache named SSN_CACHE, keyed by a generated session ID, and keeps
 * per-app sub-contexts in the same cache under "sessionId_appId" keys. createSession stores a new
 * session entity and binds its ID to the current thread. verify binds the incoming session and app
 * IDs to the thread, checks that the session exists and has not idled past the configured timeout,
 * and then refreshes its latest time. The sub-context, update and destroy methods read those
 * thread-local IDs, so verify or createSession must run earlier on the same thread. A single
 * manager instance is built by reflection from the class name given to initManageClass.
 */
package com.ai.ipu.server.frame.session.impl;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.server.cache.CacheFactory;
import com.ai.ipu.server.config.DataConfig;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.session.ISession;
import com.ai.ipu.server.frame.session.ISessionManager;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.data.IData;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * @ClassName: AbstractSessionManager
 * @Description 抽象的会话管理类
 */
public abstract class AbstractSessionManager implements ISessionManager {
    // App会话缓存名称
    protected static final String SSN_CACHE = "SSN_CACHE";

    /**
     * Error code passed along with every message raised through error().
     */
    protected static final String SESSION_ERROR_CODE = "-100";

    // log4j
    private static final transient Logger LOGGER = Logger.getLogger(AbstractSessionManager.class);

    // session ID
    protected ThreadLocal<String> sessionIdThreadLocal = ThreadLocalManager.getThreadLocal("sessionIdThreadLocal",
            String.class);

    // app ID
    protected ThreadLocal<String> appIdThreadLocal = ThreadLocalManager.getThreadLocal("appIdThreadLocal", String.class);

    // 本类实例对象
    private static volatile ISessionManager manager;

    // 会话管理类类名
    private static String sessionManagerClass;

    /**
     * Fallback timeout in seconds, used when "sessionTimeout" is not configured; verify multiplies
     * it by 1000, so 1800 becomes 1,800,000 ms.
     */
    private static final String DEFAULT_SESSION_TIMEOUT = "1800";



    /**
     * @Description 获得本类实例对象
     * @return 当前类的实例
     */
    public static ISessionManager getInstance() throws Exception {
        // Built lazily by reflection from sessionManagerClass, so initManageClass must have been
        // called before the first getInstance.
        if (manager == null) {
            synchronized (AbstractSessionManager.class) {
                if (manager == null) {
                    manager = (ISessionManager) ReflectUtil.newInstance(sessionManagerClass, null, null);
                }
            }
        }
        return manager;
    }

    /**
     * 初始化会话管理类名称
     *
     * @param className
     */
    public static void initManageClass(String className) {
        // Only the first call takes effect; any later class name is ignored.
        if (sessionManagerClass == null) {
            sessionManagerClass = className;
        }
    }

    /**
     * 根据用户认证信息，来创建一个新的session信息<br>
     * 在创建session的时候，同步创建APP的会话缓存对象<br>
     * 同时设置当前的SessionID
     *
     * @param contextData
     * @return
     */
    @Override
    public String createSession(IContextData contextData) {
        // 生成SessionID
        String sessionId = new StringBuilder(getRandomNumber(32))
                .append(System.currentTimeMillis()).toString();

        // The ID above is 32 random decimal digits followed by the current epoch milliseconds, for
        // example 32 digits plus 13 digits, giving 45 characters in all.
        try {
            // 获得session缓存
            ICache cache = getSessionCache();
            // Without a cache the ID is still returned, but nothing is stored and the thread's
            // session ID is not set.
            if (cache == null) {
                MobileUtility.error("SSN_CACHE not found!");
                return sessionId;
            }
            // 构建session实体类
            // 这里允许对象多态
            ISession element = createSessionEntity(contextData);
            // 缓存会话信息
            cache.put(sessionId, element);

            // 制除上下文对象
            ThreadLocalManager.remove("contextThreadLocal");
            // 设置SessionId
            setSessionId(sessionId);
        } catch (Exception e) {
            // Exceptions from the cache or from entity creation are passed to MobileUtility.error
            // rather than rethrown here.
            MobileUtility.error(e);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(new StringBuilder("Create Session [").append(sessionId).append("]").toString());
        }

        return sessionId;
    }

    /**
     * 构造session信息
     * @param contextData
     * @return
     */
    protected ISession createSessionEntity(IContextData contextData) {
        // Subclasses may override this to store another ISession; the default stamps the creation
        // time, which verify later compares against the timeout.
        return new DefaultSession(contextData, System.currentTimeMillis());
    }

    /**
     * 更新会话
     *
     * @param contextData
     */
    @Override
    public void updateSession(IContextData contextData) {
        // Replaces the thread's session entry with a fresh entity, which also resets its latest
        // time to now and keeps the old entry's app IDs; a missing old entry is only logged, and
        // the new entry is stored anyway.
        try {
            ICache cache = getSessionCache();
            String sessionId = getSessionId();

            Object element = cache.get(sessionId);
            if (element == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(new StringBuilder("No Cached Element[").append(sessionId).append("]!").toString());
                }
            }

            // The dirty flag is cleared before caching, so the stored context counts as saved.
            contextData.setDirty(false);
            ISession session = createSessionEntity(contextData);
            if (element != null) {
                for (String appId : ((ISession) element).getAppIds()) {
                    session.addAppId(appId);
                }
            }
            cache.put(sessionId, session);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(new StringBuilder("Session Update [").append(sessionId).append("]!").toString());
            }
        } catch (Exception e) {
            MobileUtility.error(e);
        }
    }

    /**
     * Session会话无效化，也即销毁本次会话 系统退出的时候会用到
     */
    @Override
    public void destorySession() {
        // Relies on the thread's session ID, so it must run on the thread where verify or
        // createSession set it.
        try {
            ICache cache = getSessionCache();
            String sessionId = getSessionId();

            Object element = cache.get(sessionId);
            if (element == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(new StringBuilder("No Cached Element[").append(sessionId).append("]!").toString());
                }
                // Without the session record, the app IDs of its sub-contexts are unknown, so none
                // of them are removed.
                return;
            }

            // 缓存中移除会话
            cache.remove(sessionId);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(new StringBuilder("Session Logout [").append(sessionId).append("]!").toString());
            }

            // 获得所有SubContextData的App Id
            ISession session = (ISession) element;

            // Each app ID recorded by createSubContextData maps to a sub-context key; for example,
            // session "123" and app "A" give "123_A".
            Set<String> appIdSet = session.getAppIds();
            Iterator<String> it = appIdSet.iterator();
            while (it.hasNext()) {
                String subContextId = new StringBuilder(String.valueOf(sessionId)).append("_").append(it.next())
                        .toString();

                // 删除缓存中的会话信息
                cache.remove(subContextId);
            }

        } catch (Exception e) {
            MobileUtility.error(e);
        }
    }

    /**
     * 会话校验
     *
     * @param sessionId
     * @param param
     * @throws Exception
     */
    @Override
    public void verify(String sessionId, IData param) throws Exception {
        // Both IDs are bound to the thread before any check, so later calls in the same request
        // see them even when verification is skipped or fails.
        setSessionId(sessionId);
        if (!StringUtil.isEmpty(param.getString("APP_ID"))) {
            appIdThreadLocal.set(param.getString("APP_ID"));
        }

        // Actions that are not configured for verification stop here, with only the IDs recorded.
        if (!DataConfig.isVerify(ServletManager.getDataAction())) {
            return;
        }

        // Each failed check below calls error with the session error code and then returns.
        if (StringUtil.isEmpty(sessionId)) {
            LOGGER.debug("the sessionId is null");
            error("会话ID为空,请联系管理员");
            return;
        }

        ICache cache = getSessionCache();
        if (cache == null) {
            error("SSN_CACHE not found!");
            return;
        }

        ISession session = (ISession) cache.get(sessionId);
        if (session == null) {
            error("会话对象为空,请重新登录");
            return;
        }

        // 获得CONTEXT对象
        IContextData contextData = null;
        // With an APP_ID, the app's sub-context is read from "sessionId_appId" and may be null if
        // it was never created; otherwise the session's own context is used.
        if (!StringUtil.isEmpty(param.getString("APP_ID"))) {
            String subContextId = new StringBuilder(String.valueOf(getSessionId())).append("_").append(getAppId())
                    .toString();
            contextData = (IContextData) cache.get(subContextId);
        } else {
            contextData = session.getContextData();
        }

        // 平台级别的验证(抽象) 子类实现
        customVerify(sessionId, param, contextData);

        // 平台级别验证之后的逻辑,
        // 获取Session缓存的更新时间
        long cacheUpdateTime = session.getLatestTime();

        // 获取系统时间(ms)
        long sysTime = System.currentTimeMillis();

        // 获取Session超时时间(配置单位为秒)
        long sessionTimeout = Long.parseLong((MobileConfig.getValue("sessionTimeout", DEFAULT_SESSION_TIMEOUT))) * 1000;

        // Idle time counts from creation or from the last successful verify. With the default 1800
        // s, a session touched at t and checked at t+1,800,000 ms has expired, because the
        // comparison is >=.
        if (sysTime - cacheUpdateTime >= sessionTimeout) {
            // 删除本次登陆的session
            cache.remove(sessionId);
            // Only the main session entry is removed here; its sub-context entries stay in the
            // cache.
            error("登陆超时,请重新登录");
        } else {
            // 记录日志
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(new StringBuilder("Update Cached Session [").append(sessionId).append("]")
                        .append(" the system time is [").append(sysTime).append("]").toString());
            }

            // 更新Session缓存时间
            session.setLatestTime(sysTime);
            // Writing the session back stores the new latest time, so each verified request pushes
            // expiry further out.
            cache.put(sessionId, session);
        }

    }

    /**
     * 根据客户端传递的sessionId查询缓存中是否有对应的信息。
     * @param sessionId
     * @return
     * @throws Exception
     */
    @Override
    public boolean checkSession(String sessionId) throws Exception {
        // Tests only whether the entry exists; unlike verify, it does not apply the timeout.
        ICache cache = getSessionCache();
        Object element = cache.get(sessionId);
        if (element != null) {
            return true;
        }
        return false;
    }

    /**
     * 根据另一个上下文创建一个subContext
     *
     * @param contextData
     * @return ContextId 创建SubContext
     */
    @Override
    public String createSubContextData(IContextData contextData) throws Exception {
        String sessionId = getSessionId();
        String appId = getAppId();

        String subContextId = new StringBuilder(String.valueOf(sessionId)).append("_").append(appId).toString();

        ICache cache = getSessionCache();
        if (cache == null) {
            MobileUtility.error("SSN_CACHE not found!");
            return subContextId;
        }
        // 缓存App会话上下文
        cache.put(subContextId, contextData);
        // 制除上下文对象引用
        ThreadLocalManager.remove("contextThreadLocal");

        // Records the app ID on the session so destorySession can later remove this sub-context;
        // the session is re-cached only when addAppId returns true.
        ISession session = (ISession) cache.get(sessionId);
        if (session.addAppId(appId)) {
            cache.put(sessionId, session);
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(new StringBuilder("Session对象已存在").append(appId).toString());
            }
        }

        return subContextId;
    }

    /**
     * 更新当前SubContextData
     *
     * @param contextData
     */
    @Override
    public void updateSubContextData(IContextData contextData) throws Exception {
        // Writes to the same "sessionId_appId" key that createSubContextData fills; a missing
        // previous entry is only logged, and the new one is stored anyway.
        String subContextId = new StringBuilder(String.valueOf(getSessionId())).append("_").append(getAppId())
                .toString();

        ICache cache = getSessionCache();
        // 获得旧的上下文对象
        Object oldContextData = cache.get(subContextId);
        if (oldContextData == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(new StringBuilder("No Cached Sub ContextData[").append(subContextId).append("]!")
                        .toString());
            }
        }
        contextData.setDirty(false);
        cache.put(subContextId, contextData);
    }

    /**
     * 会话校验错误，
     *
     * @param error
     */
    @Override
    public void error(String error) {
        MobileUtility.error(error, SESSION_ERROR_CODE);
    }

    /**
     * 获得session id
     *
     * @return
     */
    @Override
    public String getSessionId() {
        return sessionIdThreadLocal.get();
    }

    /**
     * 设置session id
     *
     * @param sessionId
     */
    public void setSessionId(String sessionId) {
        sessionIdThreadLocal.set(sessionId);
    }

    /**
     * 获得App ID
     *
     * @return
     */
    @Override
    public String getAppId() {
        return appIdThreadLocal.get();
    }

    @Override
    public ICache getSessionCache() throws Exception {
        // Every cache lookup in this class goes through here; a missing SSN_CACHE is reported
        // through MobileUtility.error before the null is returned.
        ICache cache = CacheFactory.getCache(SSN_CACHE);
        if (cache == null) {
            MobileUtility.error("SSN_CACHE not found!");
        }

        return cache;
    }




    /* ************************* 以下为产生SessionId相关的代码*************************/
    private static final String[] NUM = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    /**
     * Bound for nextInt, so each draw falls in 0–9 and is a valid index into NUM.
     */
    private static final int NUMBER_TEN = 10;

    // SessionId属于敏感信息,使用安全随机数生成
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 产生一个len位的数字
     *
     * @param len
     * @return
     */
    public static String getRandomNumber(int len) {
        String randomCode = "";
        for (int i = 0; i < len; i++) {
            // Each digit is drawn independently from SecureRandom; a len of 0 or less yields an
            // empty string.
            int number = RANDOM.nextInt(NUMBER_TEN);
            randomCode = new StringBuilder(randomCode).append(NUM[number]).toString();
        }
        return randomCode;
    }
}
