/*
 * Holds a lazily created AdapterConfig singleton and answers per-service questions: request and
 * response field adapters, a description, an on/off switch and a default response. Every public
 * lookup goes through getInstance and then AbstractConfig.getAttrValue, using the service name as
 * the attribute key. When that value is a Map, it is read by a node path such as "request/field",
 * "desc", "switch" or "default". Past its null checks, getInstance resolves the classpath root and
 * walks its adapter subdirectory with FileRecursion. This class is the walk's callback, and its
 * filters admit every directory and only names ending in ".xml".
 */
package com.ai.ipu.server.config;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.file.IFileOperation;
import com.ai.ipu.server.util.MobileUtility;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@NonJavaDoc
@SuppressWarnings("unchecked")
public class AdapterConfig extends AbstractConfig implements IFileOperation {
    protected static transient Logger log = Logger.getLogger(AbstractConfig.class);

    static {
        // Static initialization builds the singleton as soon as the class loads. A failure is only
        // logged, so later calls to getInstance see whatever state that attempt left.
        try {
            AdapterConfig.getInstance();
        }
        catch (Exception e) {
            log.error(e);
        }
    }

    private static String baseClassPath = null;

    /**
     * Singleton instance. Once assigned, every later getInstance call returns it without repeating
     * the directory checks or the walk.
     */
    private static AdapterConfig config;

    protected AdapterConfig() throws Exception {
    }

    /**
     * 加载配置，此处返回空的配置集
     * @return
     * @throws Exception
     */
    protected Map<String, ?> loadConfig() throws Exception {
        return new HashMap<String, Object>();
    }

    /**
     * 获取单例，首次调用时扫描adapter目录下的配置文件
     * @return
     * @throws Exception
     */
    protected static AdapterConfig getInstance() throws Exception {
        if (config == null) {
            config = new AdapterConfig();
            //判断classpath是否为空
            if (baseClassPath == null) {
                MobileUtility.error("classPath is null: " + baseClassPath);
                return null;
            }
            // 获取类加载的根路径
            URL url = AdapterConfig.class.getClassLoader().getResource("");
            // getResource("") asks the class loader for the classpath root. Only when that yields
            // nothing is baseClassPath tried as a resource path, with its slashes turned into the
            // platform separator.
            if (url == null) {
                baseClassPath = baseClassPath.replace("/", File.separator);
                url = AdapterConfig.class.getClassLoader().getResource(baseClassPath);
                if (url == null) {
                    MobileUtility.error("not found the specified root directory: " + baseClassPath);
                    return null;
                }
            }
            // The URL is turned into a File through its URI. A root that is missing or is not a
            // directory ends the lookup with null.
            File file = new File(url.toURI());
            if (!file.exists() || !file.isDirectory()) {
                return null;
            }
            baseClassPath = file.getAbsolutePath();
            String root = FileUtil.connectFilePath(baseClassPath, "adapter");
            // FileRecursion receives this singleton as its callback, so the filters and the
            // fileDo, dirDo and beforeDirDo hooks below decide what the walk does.
            FileRecursion fr = new FileRecursion(config);
            fr.recursion(root);
        }
        return config;
    }

    /**
    * 获取指定节点的适配器集合
    * @param attrName
    * @param nodeName
    * @return
    * @throws Exception
    */
    private static List<AdapterItem> getAdapter(String attrName, String nodeName) throws Exception {
        // Only a Map entry is read by node path. The cast checks only that the value is a List;
        // the element types are not checked until the items are used.
        AdapterConfig instance = getInstance();
        Object obj = AbstractConfig.getAttrValue(instance, attrName);
        if (obj != null && obj instanceof Map) {
            return (List<AdapterItem>) ((Map<String, ?>) obj).get(nodeName);
        }
        return null;
    }

    private static String getValue(String attrName, String nodeName) throws Exception {
        AdapterConfig instance = getInstance();
        Object obj = AbstractConfig.getAttrValue(instance, attrName);
        if (obj != null && obj instanceof Map) {
            // The cast fails with ClassCastException if the node holds anything other than a
            // String.
            return (String) ((Map<String, ?>) obj).get(nodeName);
        }
        return null;
    }

    /**
     * 获取指定服务的请求参数适配器集合
     * @param service
     * @return
     * @throws Exception
     */
    public static List<AdapterItem> getRequestAdapter(String service) throws Exception {
        // Returns null when the service is unknown or its entry is not a Map.
        return getAdapter(service, "request/field");
    }

    /**
     * 获取指定服务的响应参数适配器集合
     * @param service
     * @return
     * @throws Exception
     */
    public static List<AdapterItem> getResponseAdapter(String service) throws Exception {
        return getAdapter(service, "response/field");
    }

    /**
     * 获取服务的描述
     * @param service
     * @return
     * @throws Exception
     */
    public static String getDesc(String service) throws Exception {
        String resStr = getValue(service, "desc");
        // A missing description becomes an empty string, so callers never get null.
        return resStr == null ? "" : resStr;
    }

    /**
     * 判断指定服务是否存在
     * @param service
     * @return
     * @throws Exception
     */
    public static boolean isExist(String service) throws Exception {
        AdapterConfig instance = getInstance();
        Object obj = AbstractConfig.getAttrValue(instance, service);
        // Any non-null entry counts as present, whatever its type.
        if (obj != null) {
            return true;
        }
        return false;
    }

    /**
    * 获取服务的开关是否打开，默认是打开的true
    * @param service
    * @return
    * @throws Exception
    */
    public static boolean isSwitch(String service) throws Exception {
        String resStr = getValue(service, "switch");
        // A missing switch value means on. A present value is on only when it is exactly "true",
        // so "TRUE" or "yes" turn the service off.
        if (resStr == null) {
            return true;
        }
        return "true".equals(resStr);
    }

    /**
    * 获取服务的默认响应字符串
    * @param service
    * @return
    * @throws Exception
    */
    public static String getDefault(String service) throws Exception {
        String def = getValue(service, "default");
        // A missing default becomes an empty string rather than null.
        return def == null ? "" : def;
    }

    /**
     * fileDo 递归扫描时对每个配置文件执行的方法，此处为空实现
     * @param file: 配置文件对象
     */
    @Override
    public void fileDo(File file) throws Exception {
    }

    /**
     * dirDo 递归扫描时对每个目录执行的方法，此处为空实现
     * @param dir: 配置文件目录对象
     */
    @Override
    public void dirDo(File dir) throws Exception {
    }

    /**
     * fileFliter 递归扫描文件的过滤器，只接受xml文件
     * @param dir
     * @param name
     * @return
     */
    @Override
    public boolean fileFliter(File dir, String name) {
        // The match is case-sensitive, so a name such as a.XML is skipped.
        if (name.endsWith(".xml")) {
            return true;
        }
        return false;
    }

    /**
     * dirFliter 递归扫描目录的过滤器，接受所有目录
     * @param dir
     * @param name
     * @return
     */
    @Override
    public boolean dirFliter(File dir, String name) {
        return true;
    }

    /**
     * beforeDirDo 每个目录处理前的预处理方法，此处为空实现
     * @param dir
     */
    @Override
    public void beforeDirDo(File dir) throws Exception {
    }

    /**
     * 一个适配转换项，封装每个标签的输入、输出与类型属性，类型默认为string
     */
    public static class AdapterItem {
        private String input;
        private String output;
        private String type;

        public AdapterItem(String input, String output, String type) {
            // A missing input or output falls back to the other. For example, new
            // AdapterItem(null, "name", "") gives input "name", output "name" and type "string".
            // If both are null or empty, they stay that way.
            this.input = input == null || "".equals(input) ? output : input;
            this.output = output == null || "".equals(output) ? input : output;
            this.type = type == null || "".equals(type) ? "string" : type;
        }

        public String getInput() {
            return input;
        }

        public String getOutput() {
            return output;
        }

        public String getType() {
            return type;
        }

        public String toString() {
            // Joins the three values with "@", for example "name@name@string".
            return input + "@" + output + "@" + type;
        }
    }
}
