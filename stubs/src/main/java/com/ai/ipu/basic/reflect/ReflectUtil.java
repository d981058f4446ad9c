/*
 * 替代件：代替 ipu 基础工具库(com.ai.ipu.basic)中的同名类，仅保留本项目用到的部分。
 */
package com.ai.ipu.basic.reflect;

import java.lang.reflect.Constructor;

/**
 * 反射创建对象
 */
public class ReflectUtil {

	/**
	 * 按类名与构造参数类型创建对象，types为空时使用无参构造
	 */
	public static Object newInstance(String className, Class<?>[] types, Object[] args) throws Exception {
		Class<?> clazz = Class.forName(className);
		if (types == null) {
			return clazz.newInstance();
		}
		return clazz.getConstructor(types).newInstance(args);
	}

	/**
	 * 使用能接受这些参数的构造函数创建对象
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(Class<T> type, Object... args) throws Exception {
		for (Constructor<?> constructor : type.getConstructors()) {
			if (accepts(constructor, args)) {
				return (T) constructor.newInstance(constructor.isVarArgs() ? new Object[] { args } : args);
			}
		}
		throw new InstantiationException("no constructor of " + type.getName() + " takes the arguments");
	}

	private static boolean accepts(Constructor<?> constructor, Object[] args) {
		Class<?>[] types = constructor.getParameterTypes();
		if (constructor.isVarArgs() && types.length == 1) {
			return types[0].isInstance(args);
		}
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] != null && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
