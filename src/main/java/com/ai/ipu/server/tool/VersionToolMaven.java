/*
 * Builds res.version.properties for a web root given on the command line, mapping each resource's
 * relative path to the MD5 of its contents. main stores the target path, calls init to derive the
 * key prefix, then calls execute. execute lists the target's top-level entries, and
 * createVersionFile hashes them with fileOperation and the encrypt folder with
 * encryptFileOperation. It then stores the shared Properties into the version file under the
 * target. BASE_PATH is cached on first use, so TARGET_PATH must be set before anything calls
 * getBasePath.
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

public class VersionToolMaven {

    private static final transient Logger LOG = Logger.getLogger(VersionToolMaven.class);

    private static final String MD5_FILE_NAME = "res.version.properties";

    private static final String ENCRYPT_DIR = "encrypt";

    /**
     * Top-level names left out of the first pass: encrypt is hashed in its own pass, and the
     * version file itself is skipped.
     */
    private static String[] DEFAULT_FILTER_FILES = {MD5_FILE_NAME, ENCRYPT_DIR, "WEB-INF", "META-INF"};

    private static String BASE_PATH;
    
    /**
     * Set only by main; when present it takes precedence over the classpath in getBasePath.
     */
    private static String TARGET_PATH;
    
    private static Properties pro = new Properties();
    
    private static String replace;
    
    private static String isDebug;
    
    /**
     * Must run after TARGET_PATH is set. Called earlier, it would cache the classpath base, and
     * keys would be cut against the wrong prefix.
     */
    private static void init(){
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
        // Keeps every top-level entry whose name is not in filterFiles. If the target is not a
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

    private static String getBasePath() {
        // The target path given to main, else derived from the classpath root. A null resource URL
        // throws a NullPointerException.
        if (BASE_PATH == null && TARGET_PATH != null) {
            // File.toURI gives an absolute path with a leading slash and, for an existing
            // directory, a trailing slash. Example: "target/app" with working directory "/home/b"
            // gives "/home/b/target/app/"; on Windows "C:\b\t" gives "/C:/b/t/", and init then
            // drops the leading slash.
            BASE_PATH = new File(TARGET_PATH).toURI().getPath();//{target}/
        }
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
            // "encrypt/pages/a.html".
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
        // Example: with replace "/home/b/target/app/", file "/home/b/target/app/js/a.js" gets key
        // "js/a.js". A repeated key overwrites the earlier digest.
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
            // When fileEncrypt is "true", .html files are skipped, because their encrypted copies
            // are hashed in the encrypt pass. Dot-prefixed names are always skipped.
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

    static {
        // Logged because a relative TARGET_PATH is resolved against this working directory.
        String path = System.getProperty("user.dir");
        LOG.debug("&&&&&&&&&&&&&&System.getProperty(\"user.dir\")=" + path);
    }
    
    /**
     * 唯一入口
     * 
     * @param args
     */
    @NonJavaDoc
    public static void main(String[] args) {
    	LOG.debug("VersionToolMaven begin ...");
    	LOG.debug("VersionToolMaven param length ..." + args.length);
    	// Exactly three args: the target web root that is hashed and gets the version file, the
    	// debug flag, and a |-separated list of skip names.
    	if (args.length == 3) {

    		LOG.debug("args[0] = " + args[0]);
    		LOG.debug("args[1] = " + args[1]);
    		LOG.debug("args[2] = " + args[2]);
    		// 根据入参初始化参数
    		TARGET_PATH = args[0];
    		init();
    		String[] paths = null;
    		isDebug = args[1];
    		// The names are split on a regex-escaped bar and merged into DEFAULT_FILTER_FILES by
    		// execute; if paths stays null, no names are added.
    		if (args[2] != null) {
    			paths = args[2].split("\\|");
    		}
    		execute(paths);
    	} else {
    		LOG.debug("VersionToolMaven param error ...");
    	}
    }
}
