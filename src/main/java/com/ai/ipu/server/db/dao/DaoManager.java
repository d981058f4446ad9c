/*
 * Hands out DAO instances cached in a static concurrent map keyed by class name plus connection
 * names. findDao builds the key and, on a miss, creates the instance by reflection with the
 * connection names passed along. It keeps whichever instance reached the map first, then calls
 * init on the DAO for every request, whether cached or new. Instantiation and access failures
 * become DBException, and other failures are wrapped in BaseException.
 */
package com.ai.ipu.server.db.dao;

import com.ai.ipu.basic.reflect.ClassUtil;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.BaseException;
import com.ailk.database.DBException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * DAO管理器
 * <p>
 * 按DAO类名与连接名缓存DAO实例；存在可修改全局变量的DAO类会被拒绝实例化。
 * </p>
 */
public class DaoManager {
    private static final transient Logger LOG = Logger.getLogger(DaoManager.class);
    // 定义dao的缓存map
    private static Map<String, IBaseDao> daos = new ConcurrentHashMap<String, IBaseDao>(100000);

    // 禁用该默认构造器
    private DaoManager() {
    }

    /**
     * 供调用者获取dao对象
     * 先查缓存，缓存中有的话就直接返回dao，否则就new并入缓存
     *
     * @param type
     * @param connNames
     * @return
     * @throws Exception
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static final <Type extends IBaseDao> Type findDao(Class<Type> type, String... connNames) throws Exception {
        //缓存键由类名与连接名组成
        String daoKey = type.getName() + StringUtils.join(connNames);
        // StringUtils.join with no separator concatenates the names. For example, UserDao with "a"
        // and "b" gives a key ending in "UserDaoab", and no names gives just the class name.
        try {
            Type dao = (Type) daos.get(daoKey);
            if (dao == null) {
                // Classes that have modifiable shared fields are reported through
                // MobileUtility.error before any creation is attempted.
                if (ClassUtil.isExistField(type)) {
                    MobileUtility.error(type.getName() + "存在可修改全局变量,无法被实例化");
                }
                dao = (Type) ReflectUtil.newInstance(type, connNames);
                // 并发创建时只保留先入缓存的dao
                IBaseDao cached = daos.putIfAbsent(daoKey, dao);
                dao = cached == null ? dao : (Type) cached;
            }
            // init runs on every lookup, including cache hits, so it must tolerate repeated calls.
            dao.init();
            return dao;
        } catch (InstantiationException e) {
            LOG.error("InstantiationException:", e);
            throw new DBException("daoinstance can not created[" + daoKey + "]");
        } catch (IllegalAccessException e) {
            LOG.error("IllegalAccessException:", e);
            throw new DBException("daoinstance access exception[" + daoKey + "]");
        } catch (Exception e) {
            LOG.error("Exception:", e);
            throw new BaseException(e);
        }
    }
}
