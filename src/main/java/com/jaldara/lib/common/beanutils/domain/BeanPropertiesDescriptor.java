/*
 * Caches a class's writable fields by name so a parser can fill beans by property name. The
 * constructor collects the fields once, updateBean selects the target object, and each push
 * converts text or an array of values to the field's type and writes it. Callers use isProperties
 * and isArray to decide whether a name is a property and whether to collect repeated values before
 * pushing.
 */
package com.jaldara.lib.common.beanutils.domain;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个 Bean 类的属性：按属性名把文本或数组按属性的类型写入当前的 Bean
 */
public class BeanPropertiesDescriptor {

	private final Map<String, Field> fields = new HashMap<String, Field>();
	/**
	 * Target of push; it is null until updateBean is called, and push does nothing while it is
	 * null.
	 */
	private Object bean;

	/**
	 * @param withSuper 是否连父类的属性一起
	 */
	public BeanPropertiesDescriptor(Class<?> clazz, boolean withSuper) {
		// With withSuper false the loop runs once, for clazz only; otherwise it climbs the
		// hierarchy up to, but not including, Object.
		for (Class<?> c = clazz; c != null && c != Object.class; c = withSuper ? c.getSuperclass() : null) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				// Static and final fields are never written; a name found first in a subclass
				// keeps that field and hides a superclass field of the same name.
				if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || fields.containsKey(field.getName())) {
					continue;
				}
				// Allows private fields to be written.
				field.setAccessible(true);
				fields.put(field.getName(), field);
			}
		}
	}

	/** 之后的 push 写入这个 Bean */
	public void updateBean(Object bean) {
		this.bean = bean;
	}

	public boolean isProperties(String name) {
		return fields.containsKey(name);
	}

	public boolean isArray(String name) {
		// Call only for names where isProperties is true; for any other name fields.get returns
		// null.
		Class<?> type = fields.get(name).getType();
		return type.isArray() || List.class.isAssignableFrom(type);
	}

	/**
	 * 写入属性；value 是文本或数组(Object[])
	 */
	public void push(String name, Object value) {
		Field field = fields.get(name);
		if (field == null || bean == null) {
			return;
		}
		try {
			Class<?> type = field.getType();
			// An array value becomes a typed array of converted items, e.g. {"3","4"} into an
			// int[] field gives int[]{3,4}; any other field type, such as a List, gets the items
			// unconverted in a new ArrayList.
			if (value instanceof Object[]) {
				Object[] items = (Object[]) value;
				if (type.isArray()) {
					Class<?> component = type.getComponentType();
					Object array = java.lang.reflect.Array.newInstance(component, items.length);
					for (int i = 0; i < items.length; i++) {
						java.lang.reflect.Array.set(array, i, convert(component, String.valueOf(items[i])));
					}
					field.set(bean, array);
				} else {
					field.set(bean, new ArrayList<Object>(Arrays.asList(items)));
				}
			} else {
				field.set(bean, convert(type, (String) value));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Object convert(Class<?> type, String text) {
		if (type == String.class || type == Object.class) {
			return text;
		}
		// Empty text gives primitives false or zero (an int with "" goes through "0" and becomes
		// 0); wrapper types get null.
		if (text == null || text.length() == 0) {
			return type.isPrimitive() ? (type == boolean.class ? Boolean.FALSE : convert(type, "0")) : null;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		}
		if (type == boolean.class || type == Boolean.class) {
			// True for "1" or for "true" in any case; anything else is false.
			return "1".equals(text) || Boolean.parseBoolean(text);
		}
		if (type == float.class || type == Float.class) {
			return Float.valueOf(text);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(text);
		}
		if (type == short.class || type == Short.class) {
			return Short.valueOf(text);
		}
		// Any other type receives the raw text.
		return text;
	}
}
