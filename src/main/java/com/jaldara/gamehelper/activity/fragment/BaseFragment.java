/*
 * Base class for layered fragments whose view is inflated from getLayoutId; TAG holds the concrete
 * subclass's simple name.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.view.LayoutInflater;

import com.jaldara.lib.view.fragment.AbstractFragmentActivity;
import com.jaldara.lib.view.fragment.AbstractLevelFragment;

/**
 * 首页容器里的分层片段: 布局由 getLayoutId 给出, 注解在 view 建好后绑定.
 */
public abstract class BaseFragment extends AbstractLevelFragment {

	protected String TAG = getClass().getSimpleName();

	public BaseFragment() {
		super();
	}

	public BaseFragment(AbstractLevelFragment previous, int rootId, AbstractFragmentActivity fragmentActivity) {
		super(previous, rootId, fragmentActivity);
	}

	@Override
	protected void initView() {
		// Inflated with no parent, so layout params declared on the XML root are not applied here.
		view = LayoutInflater.from(context).inflate(getLayoutId(), null);
	}

	protected abstract int getLayoutId();
}
