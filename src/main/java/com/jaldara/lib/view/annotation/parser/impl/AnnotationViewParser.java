/*
 * Binds fields marked with ViewInject by reflection: each field gets the view found for its id,
 * then optional text, visibility and a click handler that calls a named method on the target.
 * Views come from ViewInjectable.findView when the target implements it, otherwise from
 * Activity.findViewById, otherwise the target is treated as a support Fragment and searched
 * through its root view. Binding has to run after the layout exists, or the fields receive null.
 */
package com.jaldara.lib.view.annotation.parser.impl;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.jaldara.lib.view.annotation.ViewInject;
import com.jaldara.lib.view.annotation.ViewInjectable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 绑定带 ViewInject 的字段. view 取自 ViewInjectable.findView、Activity 或 Fragment 的 view.
 */
public class AnnotationViewParser {

	/** 只绑定 target 本类声明的字段 */
	public void parse(Object target) {
		parseClass(target, target.getClass());
	}

	/** 也绑定父类的字段, 一直到简单类名为 stopClassName 的那个父类(含) */
	public void parse(Object target, String stopClassName) {
		// Walks upward from the concrete class. If no class has the given simple name, it stops
		// before Object and binds every superclass's fields.
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			parseClass(target, c);
			if (c.getSimpleName().equals(stopClassName)) {
				break;
			}
		}
	}

	private void parseClass(Object target, Class<?> cls) {
		for (Field field : cls.getDeclaredFields()) {
			ViewInject inject = field.getAnnotation(ViewInject.class);
			if (inject == null) {
				continue;
			}
			View view = findView(target, inject.id());
			try {
				field.setAccessible(true);
				// The field is set even when view is null, so a missing id clears an earlier value
				// rather than keeping it.
				field.set(target, view);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			if (view == null) {
				continue;
			}
			// textId applies only to TextView and its subclasses such as Button; other views
			// ignore it.
			if (inject.textId() != -1 && view instanceof TextView) {
				((TextView) view).setText(inject.textId());
			}
			if (inject.visible() != -1) {
				view.setVisibility(inject.visible());
			}
			if (inject.clickMethod().length() > 0) {
				// The method is looked up at bind time, so a misspelled name throws
				// IllegalArgumentException during parse, not on the first click. The search starts
				// from the target's runtime class, not cls.
				view.setOnClickListener(new MethodClick(target, findMethod(target.getClass(), inject.clickMethod())));
			}
		}
	}

	private View findView(Object target, int id) {
		if (target instanceof ViewInjectable) {
			return ((ViewInjectable) target).findView(id);
		}
		if (target instanceof Activity) {
			return ((Activity) target).findViewById(id);
		}
		// A Fragment whose view has not been created yet gives null for every id.
		View root = ((Fragment) target).getView();
		return root == null ? null : root.findViewById(id);
	}

	/** 在本类和父类中找参数为一个 View 的方法 */
	private Method findMethod(Class<?> cls, String name) {
		// Only an exact (View) signature matches. The nearest declaring class going upward wins,
		// so a subclass method hides one with the same name in a superclass.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, View.class);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// 再找父类
			}
		}
		throw new IllegalArgumentException("no method " + name + "(View) in " + cls.getName());
	}

	private static class MethodClick implements View.OnClickListener {
		private final Object target;
		private final Method method;

		MethodClick(Object target, Method method) {
			this.target = target;
			this.method = method;
		}

		@Override
		public void onClick(View v) {
			try {
				// Exceptions from the invoked method arrive wrapped in InvocationTargetException
				// and are rethrown unchecked.
				method.invoke(target, v);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
