/*
 * Encrypts web resources into a parallel "encrypt" folder under the web root. main reads a debug
 * flag and extra skip names, and initWebappRoot derives WEBAPP_ROOT from the classpath. execute
 * then lists the root's top-level entries, prefixes each with the root and hands them to
 * FileRecursion together with fileOperation. For each file that fileFliter accepts, fileDo reads
 * it as UTF-8 text, DES-encrypts it with the resource key and writes it to the same relative path
 * under encrypt. WEBAPP_ROOT and IS_DEBUG are static state, so initWebappRoot must succeed before
 * execute runs.
 */
package com.ai.ipu.server.tool;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.SpringBootUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.security.Key;

import org.apache.log4j.Logger;

/**
 * 资源文件加密工具类
 */
public class FileEncryptToolRest {
    private static final transient Logger log = Logger.getLogger(FileEncryptToolRest.class);

    private static final String ENCRYPT_PATH = "encrypt";

    /**
     * Top-level names that are never walked; encrypt is among them so earlier output is not
     * encrypted again. It is not final because execute merges DEFINE_FILTER_DIRS into it.
     */
    private static String[] DEFAULT_FILTER_DIRS = { ENCRYPT_PATH, "WEB-INF", "META-INF"};

    private static String[] DEFINE_FILTER_DIRS;

    private static final String[] SUFFIX_FILTERS = { ".html"};

    private static final String[] CONFIG_FILE = { "server-page.xml", "server-data.xml", "server-config.xml"};

    /**
     * Web root ending in a slash, because transPaths and fileDo append names to it directly; only
     * initWebappRoot sets it.
     */
    private static String WEBAPP_ROOT;
    
    private static String IS_DEBUG;
    
    public static void execute() {
                        

        if (DEFINE_FILTER_DIRS != null) {
            DEFAULT_FILTER_DIRS = StringUtil.mergeStringArray(DEFAULT_FILTER_DIRS, DEFINE_FILTER_DIRS);
        }

        final String[] filterPaths = DEFAULT_FILTER_DIRS;
        // A plain file at the top level is kept only if it ends in a SUFFIX_FILTERS suffix, and a
        // directory is kept unless its name is in filterPaths. File.list returns null if
        // WEBAPP_ROOT is not a readable directory; transPaths then throws inside the try below and
        // the error is only logged.
        String[] targetPaths = new File(WEBAPP_ROOT).list(new FilenameFilter() {
            public boolean accept(File file, String name) {
            	file = new File(file,name);
		        if(file.isFile()){
		        	for(String filter : SUFFIX_FILTERS){
		                if(name.endsWith(filter)){
		                    return true;
		                }
		            }
		            return false;
		        }
                for (String path : filterPaths) {
                    if (path.equals(name)) {
                        return false;
                    }
                }
                return true;
            }
        });
        try {
            String[] transPaths = transPaths(targetPaths);
            fileEncrypt(transPaths);
        }
        catch (Exception e) {
            log.error("Exception:", e);
        }
    }

    /**
     * 初始化WebAppRoot路径
     * 
     * @return 是否初始化成功
     */
    public static boolean initWebappRoot() {
        URL url = Thread.currentThread().getContextClassLoader().getResource("");
        if (url == null) {
            return false;
        }
        // Decoding through URI turns escapes such as %20 back into characters. Example:
        // "/opt/app/WEB-INF/classes/" gives WEBAPP_ROOT "/opt/app/".
        String classPath = URI.create(url.toString()).getPath();// {application-classpath}/WEB-INF/classes/
        if (classPath.indexOf("WEB-INF/classes/") > 0) {
            WEBAPP_ROOT = classPath.replace("WEB-INF/classes/", "");
        }
        else{
            WEBAPP_ROOT = classPath + SpringBootUtil.getWebRoot();
        }

        return true;
    }

    /**
     * Relies on the trailing slash of WEBAPP_ROOT, e.g. "/D:/app/" + "pages" gives
     * "/D:/app/pages".
     */
    private static String[] transPaths(String[] resPaths) {
        String[] fullPaths = new String[resPaths.length];
        for (int i = 0, len = resPaths.length; i < len; i++) {
            fullPaths[i] = WEBAPP_ROOT + resPaths[i];
        }
        return fullPaths;
    }

    public static void fileEncrypt(String[] paths) throws Exception {
        FileRecursion fileRecursion = new FileRecursion(fileOperation);
        for (String path : paths) {
            fileRecursion.recursion(path);
        }
    }

    /**
     * The instance initializer runs when the class is loaded, before main sets anything, so the
     * config flag and DES key are read once. If either lookup throws, the error is logged and that
     * field stays null.
     */
    static BasicFileOperation fileOperation = new BasicFileOperation() {
        private String separator = "/";
        private Key resKey;
        private String isFileEncrypt;
        
        {
            try {
                isFileEncrypt = MobileConfig.getValue("fileEncrypt", "false");
                resKey = DES.getKey(ServletManager.getSecurityHandle().getResKey());
            }
            catch (Exception e) {
                log.error("Exception:", e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void fileDo(File file) throws Exception {
            // Makes the path relative to the web root. Backslashes become slashes, then
            // WEBAPP_ROOT without its leading slash is cut out. Example on Windows: WEBAPP_ROOT
            // "/D:/app/" and file "D:\app\pages\a.html" give "pages/a.html" and target
            // "/D:/app/encrypt/pages/a.html".
            String srcFilePath = file.toString().replace("\\", separator).replace(WEBAPP_ROOT.substring(1), "");
            String tarFilePath = WEBAPP_ROOT + ENCRYPT_PATH + separator + srcFilePath;
            // 如果目录不存在则创建新目录
            String dirPath = tarFilePath.substring(0, tarFilePath.lastIndexOf(separator));
            File dirFile = new File(dirPath);
            if (!dirFile.exists()) {
                // mkdirs 创建多级目录
                dirFile.mkdirs();
            }

            BufferedReader reader = null;
            FileOutputStream out = null;
            OutputStreamWriter ops = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                if("true".equals(IS_DEBUG)){
                    log.debug(file.getAbsolutePath());
                    log.debug(tarFilePath);
                }                 
                String line = null;
                StringBuilder sb = new StringBuilder();
                // readLine drops line terminators, so the lines are joined back to back and the
                // encrypted text has no line breaks.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                String result = sb.toString();
                // FileOutputStream truncates an existing target, so a new run replaces earlier
                // encrypted output.
                out = new FileOutputStream(tarFilePath);
                ops = new OutputStreamWriter(out, "UTF-8");
                result = DES.encryptString(resKey, result);
                ops.write(result);
            }
            finally {
                // The writer is closed before its stream so buffered text is flushed. Close errors
                // on these two are reported, not thrown, but a failure closing the reader
                // propagates.
                if (ops != null) {
                    try {
                        ops.close();
                    }
                    catch (IOException e) {
                        IpuUtility.error(e);
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (IOException e) {
                        IpuUtility.error(e);
                    }
                }
                if (reader != null) {
                    reader.close();
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean fileFliter(File dir, String name) {
            // .html files are picked only when the fileEncrypt setting is exactly "true"; the
            // three config XML files are picked at any depth regardless.
            if("true".equals(isFileEncrypt)){
                for (String filter : SUFFIX_FILTERS) {
                    if (name.endsWith(filter)) {
                        return true;
                    }
                }
            }
            for (String filter : CONFIG_FILE) {
                if (name.equals(filter)) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * 唯一入口
     * 
     * @param args
     */
    @NonJavaDoc
    public static void main(String[] args) {
        
        log.debug("FileEncryptToolRest begin.");
        
        // Exactly two arguments: the debug flag, then a |-separated list of extra top-level
        // directories to skip. split takes a regex, hence the escaped bar.
        if(args.length == 2){
            log.debug("args[0] = " + args[0]);
            log.debug("args[1] = " + args[1]);
            //根据入参初始化参数
            IS_DEBUG = args[0];            
            if (args[1] != null) {
                DEFINE_FILTER_DIRS = args[1].split("\\|");
            }
            //初始化路径
            if (FileEncryptToolRest.initWebappRoot()) {
                execute();
            }
            else {
                log.error("FileEncryptToolRest do nothing.");
            }
        }
        else{
            log.error("FileEncryptToolRest param size error.");
        }
    }
}
