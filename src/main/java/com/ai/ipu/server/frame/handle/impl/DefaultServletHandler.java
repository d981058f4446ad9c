/*
 * Finishes a service call on the servlet side. transfData fills in a default result code, result
 * info and record count on the returned data. getTemplateEngine picks a template engine by type
 * name, and doResponse writes either a raw stream or a string body to the current response. String
 * bodies are encrypted when DataConfig marks the current data action, and the length header is
 * computed from the final text in the servlet encoding.
 */
package com.ai.ipu.server.frame.handle.impl;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.server.config.DataConfig;
import com.ai.ipu.server.engine.ITemplateEngine;
import com.ai.ipu.server.engine.impl.BeetlTemplateEngine;
import com.ai.ipu.server.engine.impl.MustacheTemplateEngine;
import com.ai.ipu.server.engine.impl.VelocityTemplateEngine;
import com.ai.ipu.server.frame.handle.IServletHandler;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DataMap;

import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * @Description: 服务请求返回
 */
public class DefaultServletHandler implements IServletHandler {
    private static final transient Logger LOG = Logger.getLogger(DefaultServletHandler.class);

    /**
     * These are the keys the client reads: a record count, a result code where SUCCESS_CODE "0"
     * marks success, and a result message.
     */
    private static final String X_RECORDNUM = "X_RECORDNUM";
    private static final String X_RESULTCODE = "X_RESULTCODE";
    private static final String X_RESULTINFO = "X_RESULTINFO";
    private static final String SUCCESS_CODE = "0";

    /**
     * 补齐返回数据的结果码、结果信息和记录数
     */
    @Override
    public Object transfData(Object obj) throws Exception {
        // A null result becomes an empty map so the client still receives the fields, giving
        // X_RESULTCODE "0", X_RESULTINFO "NULL" and X_RECORDNUM 0.
        if (obj == null) {
            obj = new DataMap();
        }

        if (obj instanceof IData) {
            IData data = (IData) obj;
            String msg = data.isEmpty() ? "NULL" : "OK";
            int count = data.isEmpty() ? 0 : 1;
            
            // Fields already set by business code are kept and only missing ones get defaults, so
            // a handler can report its own code and message.
            if(data.get(DefaultServletHandler.X_RESULTCODE) == null){
            	data.put(DefaultServletHandler.X_RESULTCODE, DefaultServletHandler.SUCCESS_CODE);
            }
            if(data.get(DefaultServletHandler.X_RESULTINFO) == null){
            	data.put(DefaultServletHandler.X_RESULTINFO, msg);
            }
            if(data.get(DefaultServletHandler.X_RECORDNUM) == null){
            	data.put(DefaultServletHandler.X_RECORDNUM, count);
            }
        } else if (obj instanceof IDataset) {
            IDataset dataset = (IDataset) obj;
            // For a list, the fields go on its first row. An empty list first gets one empty row,
            // and because size is read after that add, an empty result reports X_RECORDNUM 1.
            if (dataset.size() == 0) {
                dataset.add(new DataMap());
            }
            IData data = (IData) dataset.get(0);
            if(data.get(DefaultServletHandler.X_RESULTCODE) == null){
            	data.put(DefaultServletHandler.X_RESULTCODE, DefaultServletHandler.SUCCESS_CODE);
            }
            if(data.get(DefaultServletHandler.X_RESULTINFO) == null){
            	data.put(DefaultServletHandler.X_RESULTINFO, "OK");
            }
            if(data.get(DefaultServletHandler.X_RECORDNUM) == null){
            	data.put(DefaultServletHandler.X_RECORDNUM, dataset.size());
            }
        }
        // Objects that are neither IData nor IDataset are returned unchanged.
        return obj;
    }

    /**
     * 获取模版引擎
     * @param engineType
     * @param templateFile
     * @return
     * @throws Exception
     */
    @Override
    public ITemplateEngine getTemplateEngine(String engineType, String templateFile) throws Exception {
        ITemplateEngine templateEngine = null;

        // Type names are matched exactly and case-sensitively, and "mustable" selects the Mustache
        // engine. For any other name the error handler is called and templateEngine stays null.
        if ("mustable".equals(engineType)) {
            templateEngine = new MustacheTemplateEngine(templateFile);
        } else if ("beetl".equals(engineType)) {
            templateEngine = new BeetlTemplateEngine(templateFile);
        } else if ("velocity".equals(engineType)) {
            templateEngine = new VelocityTemplateEngine(templateFile);
        } else {
            MobileUtility.error("没有匹配的模板引擎");
        }

        return templateEngine;
    }

    /**
     * response输出处理
     */
    @Override
    public void doResponse(Object out) throws Exception {
        // A stream is copied through a 1024-byte buffer until read returns -1. Both streams are
        // closed in finally, even after a copy failure has been reported.
        if (out instanceof InputStream) {
            InputStream in = (InputStream) out;
            ServletOutputStream stream = null;

            try {
                int length = 0;
                byte[] buf = new byte[1024];
                stream = ServletManager.getResponse().getOutputStream();
                while ((length = in.read(buf)) != -1) {
                    stream.write(buf, 0, length);
                }
                stream.flush();
            } catch (Exception e) {
                MobileUtility.error("下载文件失败!", e);
            } finally {
                in.close();
                if (stream != null)
                    stream.close();
            }
        } else {
            // Null and empty output are both sent as the literal text null, without encryption;
            // only non-empty text goes through responseEncrypt.
            String outstr = out == null ? "" : out.toString();

            HttpServletResponse response = ServletManager.getResponse();
	        String dataAction = ServletManager.getDataAction();
            if (!StringUtil.isEmpty(outstr)) {
                if(DataConfig.isEncrypt(dataAction)){
                	outstr = ServletManager.getSecurityHandle().responseEncrypt(outstr);
                }
            } else {
                outstr = "null";
            }

            response.setHeader("content-type", "text/html; charset=" + ServletManager.encode);
            // Content-Length counts bytes of the final, possibly encrypted, text in
            // ServletManager.encode rather than characters. For example, two Chinese characters
            // encoded as UTF-8 count as 6.
            response.setHeader("Content-Length", String.valueOf(outstr.getBytes(ServletManager.encode).length));

            if (LOG.isDebugEnabled()){
                LOG.debug(">>> doResponse outstr: " + outstr);
            }
            
            response.getWriter().print(outstr);
            response.getWriter().flush();
        }
    }

    /**
     * Both hooks are empty, so nothing runs before or after business data unless a subclass
     * overrides them.
     */
    @Override
    @NonJavaDoc
    public void beforeBizData(String action, IData param) throws Exception {
    }

    @Override
    @NonJavaDoc
    public void afterBizData(String action, IData param, Object obj) throws Exception {
    }

}
