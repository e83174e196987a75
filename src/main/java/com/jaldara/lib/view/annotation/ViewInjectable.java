package com.jaldara.lib.view.annotation;

import android.view.View;

/**
 * 自己给出按 id 找 view 的方法, 供 AnnotationViewParser 绑定字段.
 */
public interface ViewInjectable {
	View findView(int id);
}
