/*
 * Stand-in for umeng's RecommendAppActivity, the recommended-apps (ad wall) screen that
 * IndexFragment opens. There is no ad service here: a plain screen built in code that says there
 * is nothing to recommend.
 */
package com.umeng.libs.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class RecommendAppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText("暂无推荐应用");
		setContentView(text);
	}
}
