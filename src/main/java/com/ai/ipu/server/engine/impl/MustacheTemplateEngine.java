/*
 * Renders a Mustache template using {% %} tag delimiters, in the charset from the encode setting.
 * The source is read from the classpath under the Spring Boot web root when productType is "boot",
 * and from TEMPLATE_ROOT otherwise. When isUseTag is "true", the HTML is passed through a Lua
 * script and the writer receives the Lua result; otherwise it receives the Mustache output
 * directly. Streams are closed in a finally block, and the Lua handle is closed whenever loading
 * returned a non-negative index.
 */
package com.ai.ipu.server.engine.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.engine.AbstractTemplateEngine;
import com.ai.ipu.server.engine.ILuaMonitor;
import com.ai.ipu.server.engine.mustache.DefaultTemplateLoader;
import com.ai.ipu.server.util.LibraryLoad;
import com.ai.ipu.server.util.LuaUtil;
import com.ai.ipu.server.util.SpringBootUtil;
import com.ailk.common.util.Utility;
import com.samskivert.mustache.Mustache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Mustache 模板实现类.
 */
public class MustacheTemplateEngine extends AbstractTemplateEngine {

    protected static transient Logger log = Logger.getLogger(MustacheTemplateEngine.class);

    /**
     * Custom delimiters, so tags are written as {% name %} instead of the Mustache default.
     */
    private static final String DELIMS = "{% %}";

    /**
     * 需要调用父类构造函数
     */
    public MustacheTemplateEngine(String templateName) throws Exception {
        super(templateName);
        // init is inherited from AbstractTemplateEngine and runs once per engine instance, after
        // the template name is set.
        init();
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void render(Map<?, ?> data, Writer out) throws Exception {

        log.debug("*************start***************");
        // Both are closed in the outer finally, even when compilation or the Lua step throws.
        InputStream in = null;
        Reader reader = null;

        try {
            Mustache.Compiler compiler = null;
            if ("boot".equals(MobileConfig.getValue("productType"))) {
                log.debug("*************boot***************");
                in = this.getClass().getClassLoader().getResourceAsStream(SpringBootUtil.getWebRoot() + templateName);
                String encode = MobileConfig.getValue("encode", "UTF-8");
                reader = new InputStreamReader(in, encode);
                // defaultValue("") renders missing or null variables as empty text instead of
                // failing. Included templates are resolved through DefaultTemplateLoader, which is
                // given the data map.
                compiler = Mustache.compiler().defaultValue("").withLoader(new DefaultTemplateLoader((Map) data)).withDelims(DELIMS);
            } else {
                in = new FileInputStream(TEMPLATE_ROOT + templateName);
                String encode = MobileConfig.getValue("encode", "UTF-8");
                reader = new InputStreamReader(in, encode);
                // Outside boot mode, the loader is also given TEMPLATE_ROOT.
                compiler = Mustache.compiler().defaultValue("").withLoader(new DefaultTemplateLoader((Map) data, TEMPLATE_ROOT)).withDelims(DELIMS);
            }

            // Compiles and executes in one step. result starts as this HTML and is replaced only
            // by the Lua step.
            String html = compiler.compile(reader).execute(data);
            Object result = html;

            log.debug("******MustacheTemplateEngine*******" + MobileConfig.getValue("isUseTag", "false") + "***************");
            if ("true".equals(MobileConfig.getValue("isUseTag", "false"))) {
                String luaBasePath = LibraryLoad.getLibPath() + File.separator;
                ILuaMonitor monitor = new LuaMonitor();
                // -1 marks that no Lua file was loaded, so the finally block below closes nothing.
                int idx = -1;
                try {
                    // Loads index.lua from the Lua base path under the library directory. The
                    // returned index identifies the loaded script for the calls that follow.
                    idx = LuaUtil.loadLuaFile(luaBasePath + LuaUtil.getBasePath() + File.separator + "index.lua");
                    log.debug("******MustacheTemplateEngine*******idx=" + idx);
                    // The monitor is registered before htmlparse, and its getError and getTrace
                    // are read if parsing returns null.
                    LuaUtil.execLua("setMonitor", idx, monitor);
                    log.debug("******MustacheTemplateEngine*******setMonitor monitor=" + monitor);
                    // Passes the same base directory to the script's setPackagePath function.
                    LuaUtil.execLua("setPackagePath", idx, luaBasePath + LuaUtil.getBasePath());
                    log.debug("******MustacheTemplateEngine*******setPackagePath monitor=" + luaBasePath + LuaUtil.getBasePath());
                    result = LuaUtil.execLua("htmlparse", idx, html);
                    log.debug("******MustacheTemplateEngine*******result=" + result);
                    // A non-null result is written instead of the Mustache HTML. A null result
                    // reports the monitor's error and trace through Utility.error, and this branch
                    // writes nothing.
                    if (result != null) {
                        out.append(result.toString());
                        return;
                    } else {
                        Utility.error(monitor.getError() + "\n" + monitor.getTrace());
                        return;
                    }
                } finally {
                    if (idx >= 0) {
                        LuaUtil.close(idx);
                    }
                }
            }
            // Reached only when isUseTag is not "true", because the Lua branch always returns or
            // throws.
            out.append(result.toString());
        } finally {
            // Closing the reader also closes the stream beneath it. The stream is still closed
            // separately below, for the case where the reader was never created.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    IpuUtility.error(e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    IpuUtility.error(e);
                }
            }
        }
    }

}
