/*
 * Builds res.version.properties, mapping each web resource's path relative to the base directory
 * to the MD5 of its contents. The static block fixes BASE_PATH from the classpath and derives the
 * prefix that md5File strips from keys. main passes skip names and a debug flag to execute, which
 * lists the base directory's top-level entries. createVersionFile walks those entries with
 * fileOperation and then the encrypt folder with encryptFileOperation. Both passes add to one
 * static Properties, which is written out once at the end.
 */
package com.ai.ipu.server.tool;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.server.config.MobileConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

public class VersionTool {

    private static final transient Logger LOG = Logger.getLogger(VersionTool.class);

    private static final String MD5_FILE_NAME = "res.version.properties";

    private static final String ENCRYPT_DIR = "encrypt";

    /**
     * Top-level names left out of the first pass: encrypt is hashed in its own pass, and the
     * version file itself is skipped.
     */
    private static String[] DEFAULT_FILTER_FILES = {MD5_FILE_NAME, ENCRYPT_DIR, "WEB-INF", "META-INF"};

    private static String BASE_PATH;
    
    /**
     * Shared by both passes and never cleared.
     */
    private static Properties pro = new Properties();
    
    private static String replace;
    
    private static String isDebug;
    
    static { 
        // Runs at class load, so BASE_PATH comes from the classpath before main runs. If the
        // classloader has no root resource, getBasePath throws a NullPointerException.
        replace = getBasePath();
        // 需求：打包时，路径需要去掉/，即：/D:/ 改为D:/
        boolean isWin = System.getProperty("os.name").toLowerCase().indexOf("win") != -1;
        if(isWin){
            replace = replace.substring(1);
        }
    }
    
    public static void execute(String[] paths) {
        if (paths != null) {
            DEFAULT_FILTER_FILES = StringUtil.mergeStringArray(DEFAULT_FILTER_FILES, paths);
        }

        final String[] filterFiles = DEFAULT_FILTER_FILES;
        // Keeps every top-level entry whose name is not in filterFiles. If the base path is not a
        // directory, list returns null and transPaths fails inside the try, where the error is
        // only logged.
        String[] targetPaths = new File(getBasePath()).list(new FilenameFilter() {
            public boolean accept(File file, String name) {
                for (String path : filterFiles) {
                    if (path.equals(name)) {
                        return false;
                    }
                }
                return true;
            }
        });
        try {
            createVersionFile(transPaths(targetPaths));
        }
        catch (Exception e) {
            LOG.error("Exception:", e);
        }
    }

    /**
     * Cached after the first call. Example: "/opt/app/WEB-INF/classes/" becomes "/opt/app/".
     */
    private static String getBasePath() {
        if (BASE_PATH == null) {
            URL url = Thread.currentThread().getContextClassLoader().getResource("");
            String classPath = URI.create(url.toString()).getPath();//{application-classpath}/WEB-INF/classes/
            BASE_PATH = classPath.replace("WEB-INF/classes/", ""); 
        }
        return BASE_PATH;
    }

    private static String[] transPaths(String[] resPaths) {
        String[] fullPaths = new String[resPaths.length];
        for (int i = 0, len = resPaths.length; i < len; i++) {
           fullPaths[i] = getBasePath() + resPaths[i];
        }
        return fullPaths;
    }

    public static void createVersionFile(String[] paths) throws Exception {
        BufferedWriter mbw = null;
        try {
            String md5Path = getBasePath() + MD5_FILE_NAME;

            File md5File = new File(md5Path);
            if (!md5File.exists()) {
                md5File.createNewFile();
            }

            FileRecursion fileRecursion = new FileRecursion(fileOperation);
            for (String path : paths) {
                fileRecursion.recursion(path);
            }

            // Second pass with no filtering, so encrypted copies get keys such as
            // "encrypt/pages/a.html" beside the plain resources.
            fileRecursion = new FileRecursion(encryptFileOperation);
            fileRecursion.recursion(getBasePath() + ENCRYPT_DIR);

            mbw = new BufferedWriter(new FileWriter(md5File));
            pro.store(mbw,"资源文件的版本控制");
        }
        finally {
            if (mbw != null) {
                try {
                    mbw.close();
                }
                catch (IOException e) {
                    LOG.error("Exception:", e);
                }
            }
        }

    }

    static void md5File(File file) throws Exception {
        // Example on Windows: with replace "D:/app/", file "D:\app\js\a.js" gets key "js/a.js". A
        // repeated key overwrites the earlier digest.
        String keyPath = file.toString().replace("\\", "/").replace(replace, "");
        String md5 = MD5.hexDigestByFile(file);
        pro.put(keyPath,md5);
    }
    
    static BasicFileOperation fileOperation = new BasicFileOperation() {
        private String[] dirFilters = { "CVS", ".svn"};
        private String[] suffixFilters = { ".html"};
        private String fileEncrypt;
        { 
            try{
                fileEncrypt = MobileConfig.getValue("fileEncrypt","false");//默认不加密
            }catch(Exception e){
                LOG.error("Exception:", e);
            }
        }
        /**
         * {@inheritDoc}
         */
        public void fileDo(File file) throws Exception {
            md5File(file);
        }

        /**
         * {@inheritDoc}
         */
        public boolean fileFliter(File dir, String name) {
        	if ("true".equals(isDebug)) {
        		LOG.debug(dir + File.separator + name);
        	}
            // When fileEncrypt is "true", .html files are skipped here, because their encrypted
            // copies are hashed in the encrypt pass. Names starting with a dot are always skipped.
            if("true".equals(fileEncrypt)){
                for (String filter : suffixFilters) {
                    if (name.endsWith(filter)) {
                        return false;
                    }
                }
            }
            if (name.startsWith(".")) {
                return false;
            }
            return true;
        }

        /**
         * {@inheritDoc}
         */
        public boolean dirFliter(File dir, String name) {
            // Directories named CVS or .svn are not descended into.
            for (String filter : dirFilters) {
                if (name.equals(filter)) {
                    return false;
                }
            }
            return true;
        }
    };

    /**
     * 对加密目录下的所有文件计算MD5
     */
    static BasicFileOperation encryptFileOperation = new BasicFileOperation() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void fileDo(File file) throws Exception {
            md5File(file);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean fileFliter(File dir, String name) {
            return true;
        }
    };
    
    /**
     * 唯一入口
     * 
     * @param args
     */
    @NonJavaDoc
    public static void main(String[] args) {
        String[] paths = null;
        // args[0] is a |-separated list of extra top-level names to skip and args[1] is the debug
        // flag. With fewer than two arguments nothing runs.
        if (args != null && args.length > 1) {
            paths = args[0].split("\\|");
            isDebug = args[1];
            execute(paths);
        }        
    }
}
