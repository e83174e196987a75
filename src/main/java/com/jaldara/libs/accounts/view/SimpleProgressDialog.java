/*
 * Wait dialog showing one line of text from a string resource. Pressing back first notifies the
 * optional callback, then the normal Dialog key handling runs.
 */
package com.jaldara.libs.accounts.view;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jaldara.libs.accounts.R;

/**
 * 等待框：一行文字，按返回键时通知 callBack
 */
public class SimpleProgressDialog extends Dialog {

	public interface CallBackforBackKey {
		void extraOperate();
	}

	private CallBackforBackKey callBack;

	public SimpleProgressDialog(Context context, int resid) {
		super(context, R.style.MyDialog);
		setContentView(R.layout.mzw_simple_progress_dialog);
		((TextView) findViewById(R.id.mzw_simple_loading_title)).setText(resid);
	}

	public void setCallBack(CallBackforBackKey callBack) {
		this.callBack = callBack;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && callBack != null) {
			callBack.extraOperate();
		}
		// The base handler still runs after the callback, so the callback adds to the default back
		// behavior rather than replacing it.
		return super.onKeyDown(keyCode, event);
	}
}
