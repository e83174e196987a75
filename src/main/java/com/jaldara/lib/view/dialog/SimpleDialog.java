/*
 * Reusable dialog built from a fixed layout; its title, info text, content slot and two bottom
 * buttons are looked up once in the constructor. createOrUpdate resets the title, info and content
 * in one call and can be repeated on the same instance. Buttons are set separately, and their
 * visibility survives later updates. Every button show or hide goes through setButtonVisibility,
 * which keeps the divider visible only while both buttons are visible.
 */
package com.jaldara.lib.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jaldara.lib.R;

/**
 * 一个可反复换标题和内容的对话框: 标题、说明文字或自定的内容 view, 底栏两个按钮.
 * 按返回键时先调 CallBackforBackKey, 再照常关闭.
 */
public class SimpleDialog extends Dialog {

	public interface CallBackforBackKey {
		void extraOperate();
	}

	private TextView titleView;
	private TextView infoView;
	private ViewGroup contentLayout;
	private View mLayoutBottom;
	private Button button1;
	private Button button2;
	private View divider;
	/**
	 * Set by createOrUpdate and setCallBack; when null, the back key gets only the default
	 * handling.
	 */
	private CallBackforBackKey callBack;

	public SimpleDialog(Context context) {
		// The layout is set before the lookups below, since findViewById only sees views in the
		// content view.
		super(context, R.style.FullHeightDialog);
		setContentView(R.layout.mzw_simple_dialog2);
		titleView = (TextView) findViewById(R.id.relativelayout_dialog_titlelayout);
		infoView = (TextView) findViewById(R.id.relativelayout_dialog_infoview);
		contentLayout = (ViewGroup) findViewById(R.id.relativelayout_dialog_infolayout);
		mLayoutBottom = findViewById(R.id.linearlayout_dialog_bottomlayout);
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		divider = findViewById(R.id.mzw_dialog_divider);
	}

	/** 标题和说明文字 */
	public void createOrUpdate(int titleId, int infoId) {
		createOrUpdate(titleId, infoId, null, null);
	}

	/** 标题和内容 view, 返回键时调 callBack */
	public void createOrUpdate(int titleId, View content, CallBackforBackKey callBack) {
		// -1 hides the info text, so only the content view shows.
		createOrUpdate(titleId, -1, content, callBack);
	}

	/**
	 * 换上标题、说明文字(infoId 为 -1 时不显示)、内容 view(可为 null)和返回键回调,
	 * 底栏恢复显示. 按钮的显示与否不变.
	 */
	public void createOrUpdate(int titleId, int infoId, View content, CallBackforBackKey callBack) {
		setTitle(titleId);
		if (infoId != -1) {
			infoView.setText(infoId);
			infoView.setVisibility(View.VISIBLE);
		} else {
			infoView.setVisibility(View.GONE);
		}
		// Old content is always removed, so a call with null content clears whatever an earlier
		// call added.
		contentLayout.removeAllViews();
		if (content != null) {
			// A view can have only one parent, so detaching it first lets the same content view be
			// reused across calls or moved from another layout.
			if (content.getParent() != null) {
				((ViewGroup) content.getParent()).removeView(content);
			}
			contentLayout.addView(content);
			contentLayout.setVisibility(View.VISIBLE);
		} else {
			contentLayout.setVisibility(View.GONE);
		}
		// Replaces any earlier callback, even with null.
		this.callBack = callBack;
		// Brings the bottom bar back even after setBottomViewVisibility(false).
		mLayoutBottom.setVisibility(View.VISIBLE);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Overridden so that titles go to the layout's own title view instead of the window title.
		titleView.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);
	}

	/** 以说明文字代替内容 view */
	public void setInfo(String info) {
		infoView.setText(info);
		infoView.setVisibility(View.VISIBLE);
		// The content view stays attached but hidden, and it reappears only on a createOrUpdate
		// call with content.
		contentLayout.setVisibility(View.GONE);
	}

	public void setInfo(int infoId) {
		setInfo(getContext().getString(infoId));
	}

	public void setButton1(int textId, View.OnClickListener listener) {
		setButton(button1, textId, listener);
	}

	public void setButton2(int textId, View.OnClickListener listener) {
		setButton(button2, textId, listener);
	}

	public void showButton1() {
		setButtonVisibility(button1, View.VISIBLE);
	}

	public void hideButton1() {
		setButtonVisibility(button1, View.GONE);
	}

	public void showButton2() {
		setButtonVisibility(button2, View.VISIBLE);
	}

	public void hideButton2() {
		setButtonVisibility(button2, View.GONE);
	}

	public View getmLayoutBottom() {
		return mLayoutBottom;
	}

	public void setBottomViewVisibility(boolean visible) {
		mLayoutBottom.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setCallBack(CallBackforBackKey callBack) {
		this.callBack = callBack;
	}

	/** 设按钮的文字和点击, 并显示它 */
	private void setButton(Button button, int textId, View.OnClickListener listener) {
		button.setText(textId);
		button.setOnClickListener(listener);
		setButtonVisibility(button, View.VISIBLE);
	}

	/** 两个按钮都显示时才显示中间的分隔线 */
	private void setButtonVisibility(Button button, int visibility) {
		button.setVisibility(visibility);
		// Reads both buttons after the change. For example, hiding button2 while button1 is
		// visible hides the divider, and showing button2 again brings it back.
		boolean both = button1.getVisibility() == View.VISIBLE && button2.getVisibility() == View.VISIBLE;
		divider.setVisibility(both ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The callback runs before the default back handling and cannot stop it.
		if (keyCode == KeyEvent.KEYCODE_BACK && callBack != null) {
			callBack.extraOperate();
		}
		return super.onKeyDown(keyCode, event);
	}
}
