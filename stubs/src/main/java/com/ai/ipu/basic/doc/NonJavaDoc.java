/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名注解，仅保留本项目用到的部分。
 */
package com.ai.ipu.basic.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记不需要生成文档的类型、方法和字段
 */
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD })
public @interface NonJavaDoc {
}
