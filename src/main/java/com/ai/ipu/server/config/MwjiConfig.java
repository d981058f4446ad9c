/*
 * Exposes values from mwji.properties through static getters. loadConfig reads the file with
 * PropertiesHelper into a map, and each getter fetches one key from the lazily created singleton.
 * The HTTP keys are prefixed with a system code, while the Hessian keys are fixed.
 */
package com.ai.ipu.server.config;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.file.PropertiesHelper;

import java.util.Map;

/**
 * mwji.properties配置文件的读取工具类，继承自 AbstractConfig
 * 可以通过系统编码获取mwji对外提供的http地址信息，以及hessian地址信息
 */
public class MwjiConfig extends AbstractConfig {

    private static final String MWJI_CONFIG_FILE = "mwji.properties";

    private static MwjiConfig config = null;

    private MwjiConfig() throws Exception {
    }

    @NonJavaDoc
    protected static MwjiConfig getInstance() throws Exception {
        if (config == null) {
            config = new MwjiConfig();
        }
        return config;
    }

    /**
     * 加载配置
     *
     * @return
     * @throws Exception
     */
    @Override
    @NonJavaDoc
    protected Map<String, ?> loadConfig() throws Exception {

        return new PropertiesHelper(MWJI_CONFIG_FILE).getProMap();
    }

    /**
     * mwji提供的http地址接口
     *
     * @param syscode mwji.properties配置文件中key的前缀
     * @return
     * @throws Exception
     */
    public static String getHttpAddr(String syscode) throws Exception {
        // The key is the system code plus ".http.addr", so syscode "crm" reads "crm.http.addr".
        return getInstance().getAttrValue(syscode + ".http.addr");
    }

    public static String getHttpSvc(String syscode) throws Exception {
        // Same prefixing as getHttpAddr, with the ".http.svc" suffix.
        return getInstance().getAttrValue(syscode + ".http.svc");
    }

    /**
     * mwji提供的HESSIAN地址接口
     *
     * @return
     * @throws Exception
     */
    public static String getHessianAddr() throws Exception {
        // Takes no system code, so a single Hessian address is read for every caller.
        return getInstance().getAttrValue("hessian.addr");
    }

    public static String getHessianSvc() throws Exception {
        return getInstance().getAttrValue("hessian.svc");
    }

}
