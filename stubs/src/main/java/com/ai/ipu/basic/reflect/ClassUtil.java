/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名类，仅保留本项目用到的部分。
 */
package com.ai.ipu.basic.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 类检查工具
 */
public class ClassUtil {

	/**
	 * 类是否声明了非final的字段(缓存的对象被所有线程共享)
	 */
	public static boolean isExistField(Class<?> clazz) {
		for (Field field : clazz.getDeclaredFields()) {
			if (!Modifier.isFinal(field.getModifiers()) && !field.isSynthetic()) {
				return true;
			}
		}
		return false;
	}
}
