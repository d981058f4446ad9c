/*
 * Renders Velocity templates with a shared static RuntimeInstance. The constructor parses the
 * named file under TEMPLATE_ROOT into a SimpleNode once. Each render wraps the data map in a
 * context, initializes that node against the engine and writes to the given writer. init
 * configures the shared engine from velocity.properties and skips this once the engine reports it
 * is initialized. add appends another parsed template to the root node.
 */
package com.ai.ipu.server.engine.impl;

import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.engine.AbstractTemplateEngine;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.InternalContextAdapterImpl;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.parser.node.SimpleNode;

/**
 * Velocity 模板实现类.
 */
public class VelocityTemplateEngine extends AbstractTemplateEngine {

    protected static Logger log = Logger.getLogger(VelocityTemplateEngine.class);

    /**
     * One engine serves every instance of this class, so its configuration is global.
     */
    private static RuntimeInstance engine = new RuntimeInstance();

    /**
     * Parsed template tree, kept for the life of this instance and extended by add.
     */
    private SimpleNode node;

    public VelocityTemplateEngine(String templateName) throws Exception {
        super(templateName);

        // The file is read in the encode charset, UTF-8 by default, and the reader is closed even
        // if parsing fails.
        InputStream in = new FileInputStream(TEMPLATE_ROOT + templateName);
        String encode = MobileConfig.getValue("encode", "UTF-8");
        Reader reader = new InputStreamReader(in, encode);

        try {
            node = engine.parse(reader, templateName);
        } finally {
            reader.close();
        }
    }

    /**
     * 做一些初始化
     */
    protected void init(HttpServletRequest request) {
        try {
            // 如果已经初始化了就不再初始化了
            if (engine.isInitialized()) {
                return;
            }

            // Runs the parent init only on the first call, before the engine is configured.
            super.init();

            Properties prop = new Properties();

            // 从类路径加载velocity.properties
            InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("velocity.properties");
            prop.load(in);
            in.close();

            // 强制设置模板根路径
            prop.setProperty("file.resource.loader.path", TEMPLATE_ROOT);

            engine.init(prop);

        } catch (Exception e) {
            // Any failure is only logged, including a missing properties file, which makes
            // prop.load receive null. The engine then stays uninitialized, so a later call tries
            // again.
            log.error(e);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    protected void render(Map<?, ?> data, Writer out) throws Exception {
        InternalContextAdapterImpl ica = new InternalContextAdapterImpl(new VelocityContext((Map) data));
        // node.init is repeated on every render against the fresh context before rendering.
        node.init(ica, engine);
        node.render(ica, out);
    }

    /**
     * 在页面中添加另一个页面的动态内容，请注意位置.
     * @param templateName
     * @throws Exception
     */
    public void add(String templateName) throws Exception {
        InputStream in = new FileInputStream(TEMPLATE_ROOT + templateName);
        String encode = MobileConfig.getValue("encode", "UTF-8");
        Reader reader = new InputStreamReader(in, encode);

        SimpleNode addNode;
        try {
            addNode = engine.parse(reader, templateName);
        } finally {
            reader.close();
        }
        // Adding at index jjtGetNumChildren appends the tree as the last child: a root with 3
        // children gets the new one at index 3. Its output therefore follows the current content
        // on every later render of this instance.
        node.jjtAddChild(addNode, node.jjtGetNumChildren());
    }

}
