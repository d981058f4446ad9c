/*
 * Renders a template with Beetl. Each call builds a fresh GroupTemplate from the default
 * configuration and loads the template from the classpath under the Spring Boot web root when
 * productType is "boot", otherwise from the web application. It binds the data map plus the
 * current servlet request and response, then appends the rendered text to the writer.
 */
package com.ai.ipu.server.engine.impl;

import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.engine.AbstractTemplateEngine;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.SpringBootUtil;

import java.io.Writer;
import java.util.Map;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.ClasspathResourceLoader;
import org.beetl.core.resource.WebAppResourceLoader;

/**
 * Beetl模板实现类.
 */
public class BeetlTemplateEngine extends AbstractTemplateEngine {

    public BeetlTemplateEngine(String templateName) throws Exception {
        super(templateName);
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void render(Map<?, ?> data, Writer out) throws Exception {
        Configuration cfg = Configuration.defaultConfiguration();
        GroupTemplate gt = new GroupTemplate(cfg);
        Template template;
        // The leading slash and the web root are prefixed only in boot mode. The other branch
        // passes templateName unchanged to WebAppResourceLoader.
        if ("boot".equals(MobileConfig.getValue("productType"))) {
            template = gt.getTemplate("/" + SpringBootUtil.getWebRoot() + templateName, new ClasspathResourceLoader());
        } else {
            template = gt.getTemplate(templateName, new WebAppResourceLoader());
        }
        template.binding((Map) data);
        // request and response are bound after the data map, which makes the servlet objects
        // available to templates under these two names.
        template.binding("request", ServletManager.getRequest());
        template.binding("response", ServletManager.getResponse());
        out.append(template.render());
    }
}
