/*
 * Base activity that sets the subclass's layout in onCreate and then binds annotated fields.
 * Binding must come after setContentView, because it looks views up by id in that layout.
 */
package com.jaldara.lib.view.activity;

import android.app.Activity;
import android.os.Bundle;

import com.jaldara.lib.view.annotation.parser.impl.AnnotationViewParser;

/**
 * 界面基类: onCreate 里放上 getLayoutId 的布局并绑定注解字段.
 */
public abstract class AbstractActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		new AnnotationViewParser().parse(this);
	}

	protected abstract int getLayoutId();
}
