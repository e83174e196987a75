package com.jaldara.lib.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 由 AnnotationViewParser 绑定的 view 字段: 按 id 找 view; textId 为文字资源,
 * visible 为可见性, clickMethod 为点击时调用的方法名(参数为一个 View). 未设的项不处理.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
	int id();

	int textId() default -1;

	int visible() default -1;

	String clickMethod() default "";
}
