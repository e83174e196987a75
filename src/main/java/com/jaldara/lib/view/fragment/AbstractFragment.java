/*
 * Base fragment that builds its view once and keeps it for later onCreateView calls, so field
 * bindings and view state survive the fragment leaving and rejoining the screen. dataInited makes
 * initData run only on the first onActivityCreated. findView searches the kept view, which lets
 * AnnotationViewParser bind fields before getView returns it.
 */
package com.jaldara.lib.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldara.lib.view.annotation.ViewInjectable;
import com.jaldara.lib.view.annotation.parser.impl.AnnotationViewParser;

/**
 * 界面片段的基类. view 只在第一次 onCreateView 时由 initView 建好(随后绑定注解),
 * 以后重用; initData 在第一次 onActivityCreated 时运行; release 在 onDestroy 时运行.
 */
public abstract class AbstractFragment extends Fragment implements ViewInjectable {

	protected Context context;

	protected View view;

	protected AbstractFragmentActivity fragmentActivity;

	private boolean dataInited;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The attaching activity also serves as the context; fragmentActivity stays null unless
		// the activity extends AbstractFragmentActivity.
		context = activity;
		if (activity instanceof AbstractFragmentActivity) {
			fragmentActivity = (AbstractFragmentActivity) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			// initView must assign view, because parse resolves ids through findView on it.
			initView();
			new AnnotationViewParser().parse(this);
		} else if (view.getParent() != null) {
			// 重用的 view 先从原来的父 view 上取下
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!dataInited) {
			dataInited = true;
			initData();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// release runs after super.onDestroy; the kept view is not cleared here.
		release();
	}

	@Override
	public View findView(int id) {
		return view.findViewById(id);
	}

	/** 建好 view */
	protected abstract void initView();

	/** view 建好、注解绑定后载入数据 */
	protected abstract void initData();

	/** 片段销毁时释放资源 */
	protected abstract void release();
}
