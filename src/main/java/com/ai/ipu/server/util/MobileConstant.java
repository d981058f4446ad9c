/*
 * Collects the string constants shared across the mobile server: charset names, element and
 * attribute names for several configuration files, action and method names of a common bean,
 * result codes, request and session keys, and thread-local identifiers. They are grouped into
 * nested interfaces, so callers qualify them, as in MobileConstant.Result.SUCCESS_CODE. Nothing
 * here holds mutable state or needs calls in any order. The one exception to compile-time
 * constants is LINE_SEPARATOR, which is read once when the interface is initialized.
 */
package com.ai.ipu.server.util;

/**
 * Every field of an interface is implicitly public, static and final. Any class that implements
 * this interface can use the top-level names without qualifying them, but nested members still
 * need their interface name.
 */
public interface MobileConstant {

    public static final String GBK = "GBK";
    public static final String UTF_8 = "UTF-8";
    public static final String ISO_8859_1 = "ISO-8859-1";
    /**
     * This holds only the bare media type. It carries no charset parameter, so an encoding has to
     * be set separately if one is wanted.
     */
    public static final String MINE_TYPE_HTML = "text/html";
    public static final String TRANSACTION_MODE_JNDI = "jndi";

    /**
     * Unlike the other fields, this is not a compile-time constant. It reads the line.separator
     * system property during interface initialization, which gives "\n" on Unix-like systems and
     * "\r\n" on Windows. A later change to the property is not seen.
     */
    public static final String LINE_SEPARATOR = System.getProperties().getProperty("line.separator");

    public static final String IS_APP = "isApp";
    public static final String MOBILE = "Mobile";
    public static final String HEAD = "head";

    /**
     * 服务端适配层配置文件路径
     */
    public interface AdapterConfig {
		public static final String PATH_ADAPTER = "adapter";
		public static final String PATH_NAME = "name";
		public static final String PATH_DESC = "desc";
		public static final String PATH_SWITCH = "switch";
		/**
		 * These two values are two-step paths, request then field and response then field. The
		 * other entries in this group are single names.
		 */
		public static final String PATH_REQUEST = "request/field";
		public static final String PATH_RESPONSE = "response/field";
		public static final String PATH_DEFAULT = "default";
		public static final String ATTR_INPUT = "input";
		public static final String ATTR_OUTPUT = "output";
		public static final String ATTR_TYPE = "type";
	}

    /**
     * ipu内部调拨配置文件路径
     */
    public interface CountServerConfig {
        public static final String COUNT_CONFIG_FILE = "count-servers.xml";

        public static final String ROOT_PATH = "servers";
        public static final String COUNT_PATH = "server";

        public static final String ATTR_STRATEGY = "strategy";

        /**
         * The value "name" is declared as ATTR_NAME in four nested interfaces. A class that
         * implements more than one of them cannot use the simple name ATTR_NAME without an
         * ambiguity error, so qualify it with its interface.
         */
        public static final String ATTR_NAME = "name";
        public static final String ATTR_HOST = "host";
        public static final String ATTR_PORT = "port";
        public static final String ATTR_IP = "ip";
        public static final String ATTR_WEIGHT = "weight";
        public static final String ATTR_DESC = "desc";

        public static final String COUNT_SERVER_TAG = "count_servers";
        public static final String ATTR_URL = "url";
    }

    /**
     * 数据层配置文件路径
     */
    public interface DataConfig {
        public static final String DATA_CONFIG_FILE = "server-data.xml";

        /**
         * This is the same string as PageConfig.PAGE_PATH. The two constants are separate and
         * belong to different files, server-data.xml and server-page.xml.
         */
        public static final String DATA_PATH = "action";

        public static final String ATTR_NAME = "name";
        public static final String ATTR_CLASS = "class";
        public static final String ATTR_METHOD = "method";
        public static final String ATTR_VERIFY = "verify";
        public static final String ATTR_ERROR_METHOD = "errorMethod";
        public static final String ATTR_ENCRYPT = "encrypt";
    }

    /**
     * ipu服务端调用数据层所需方法
     */
    public interface IpuCommonBean {
        /**
         * The class is named as a string. The compiler does not check it, so renaming or moving
         * that class does not flag this value.
         */
        public static final String CLASS = "com.ai.ipu.server.frame.bean.IpuCommonBean";
        /**
         * Each ACTION and METHOD pair below currently holds the same string. They are still
         * separate constants, so editing one does not change its partner.
         */
        public static final String RES_ACTION = "getResKey";
        public static final String RES_METHOD = "getResKey";
        public static final String VSRSION_ACTION = "getVersion";
        public static final String VSRSION_METHOD = "getVersion";
        public static final String PLUGIN_DOWNLOAD_ACTION = "dynamicPluginDownload";
        public static final String PLUGIN_DOWNLOAD_METHOD = "dynamicPluginDownload";
        public static final String SERVER_PAGE_ACTION = "getServerPage";
        public static final String SERVER_PAGE_METHOD = "getServerPage";
        public static final String COUNT_SERVER_ACTION = "getCountServers";
        public static final String COUNT_SERVER_METHOD = "getCountServers";
    }

    /**
     * 服务端配置文件路径
     */
    public interface MobileConfig {
        public static final String MOBILE_CONFIG_FILE = "server-config.xml";

        public static final String CONFIG_PATH = "config";

        public static final String ATTR_NAME = "name";
        public static final String ATTR_VALUE = "value";
        public static final String ATTR_VISIBLE = "visible";

        public static final String RESOURCE_VERSION = "resourceVersion";
        
        public static final String CLIENT_VERSION = "clientVersion";
        public static final String IS_FORCE_UPDATE = "isForceUpdate";

        public static final String PRODUCT_MODE = "productMode";

        public static final String SESSION_TIMEOUT = "sessionTimeout";
        public static final String INDEX_PAGE = "indexPage";
        public static final String FILE_ENCRYPT = "fileEncrypt";
        public static final String IS_USE_TAG = "isUseTag";
        public static final String SERVLET_HANDLER = "servletHandler";

        public static final String CONTEXT_MANAGER = "contextManager";
        public static final String SESSION_MANAGER = "sessionManager";
        public static final String EXCEPTION_HANDLER = "exceptionHandler";
        public static final String SECURITY_HANDLER = "securityHandler";

        /**
         * These hold only the names of the settings, "privateKey" and "publicKey". They contain no
         * key material.
         */
        public static final String PRIVATE_KEY = "privateKey";
        public static final String PUBLIC_KEY = "publicKey";

        public static final String CACHE = "cache";
        public static final String CACHE_MEM = "mem";
        public static final String CACHE_JVM = "jvm";
        public static final String CACHE_REDIS = "redis";

        public static final String KEY = "key";
        public static final String ENCODE = "encode";
        
        public static final String PRODUCT_TYPE = "productType";

        public static final String ENGINE = "engine";
        
        public static final String MUSTABLE = "mustable";
        
        public static final String BEETL = "beetl";
        public static final String VELOCITY = "velocity";

    }

    /**
     * 服务端mwji端口文件路径
     */
    public interface MwjiConfig {

        public static final String MWJI_CONFIG_FILE = "mwji.properties";

        public static final String DEFAULT = "default";
        /**
         * These two values begin with a dot, so they form a full key only when appended to a
         * prefix: DEFAULT + HTTP_ADDR gives "default.http.addr". The Hessian keys below have no
         * leading dot and are complete as they stand.
         */
        public static final String HTTP_ADDR = ".http.addr";
        public static final String HTTP_SVC = ".http.svc";
        public static final String HESSIAN_ADDR = "hessian.addr";
        public static final String HESSIAN_SVC = "hessian.svc";

    }

    /**
     * 页面层配置文件
     */
    public interface PageConfig {
        public static final String PAGE_CONFIG_FILE = "server-page.xml";

        public static final String PAGE_PATH = "action";

        public static final String ATTR_NAME = "name";
        public static final String ATTR_TEMPLATE = "template";
        public static final String ATTR_DATA = "data";
        public static final String ATTR_ENGINE = "engine";
        public static final String ATTR_DESC = "desc";
    }

    /**
     * 服务端接口返回码
     */
    public interface Result {

        /**
         * The codes are strings, so compare them with equals rather than as numbers. "-100" is a
         * different code from "-1" even though both start with the same characters.
         */
        public static final String SUCCESS_CODE = "0";
        public static final String ERROR_CODE = "-1";
        public static final String SESSION_ERROR_CODE = "-100";
    }

    /**
     * 服务端 常量
     */
    public interface Server {

        public static final String ACTION = "action";
        public static final String DATA = "data";
        /**
         * This has the same value as MobileConfig.KEY, "key". Which constant is meant depends on
         * the interface named at the call site.
         */
        public static final String KEY = "key";
        public static final String IS_CONTEXT = "isContext";
        public static final String IS_ENCODE = "isEncode";

        public static final String X_RECORDNUM = "X_RECORDNUM";
        public static final String X_RESULTCODE = "X_RESULTCODE";
        public static final String X_RESULTINFO = "X_RESULTINFO";
        public static final String X_RESULTCAUSE = "X_RESULTCAUSE";

        public static final String SSN_CACHE = "SSN_CACHE";
        public static final String SESSION_ID = "SESSION_ID";
        /**
         * This is a one-character string, not a char, so it concatenates with other strings
         * without any conversion.
         */
        public static final String SESSION_UNDERLINE = "_";
        public static final String APP_ID = "APP_ID";
        public static final String LATEST_TIME = "LATEST_TIME";
    }

    /**
     * 线程内部变量的标识符
     */
    public interface ThreadLocal {
        /**
         * Inside MobileConstant, and in any class that imports this nested interface, the simple
         * name ThreadLocal refers to this interface and not to java.lang.ThreadLocal. The JDK
         * class then has to be written fully qualified. Each value is a plain string equal to its
         * own field name.
         */
        public static final String isReleaseConnWithSelect = "isReleaseConnWithSelect";
        
        public static final String contextThreadLocal = "contextThreadLocal";
        public static final String sessionIdThreadLocal = "sessionIdThreadLocal";
        public static final String appIdThreadLocal = "appIdThreadLocal";
        public static final String secretKeyThreadLocal = "secretKeyThreadLocal";
        public static final String requestThreadLocal = "requestThreadLocal";
        public static final String responseThreadLocal = "responseThreadLocal";

        public static final String pageThreadLocal = "pageThreadLocal";
        public static final String dataThreadLocal = "dataThreadLocal";
    }

}
