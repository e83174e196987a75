/*
 * Base for fragments stacked in one container. Each keeps the fragment shown before it and the id
 * of its container. It refreshes its host view whenever it becomes visible: on resume while not
 * hidden, or when it is unhidden.
 */
package com.jaldara.lib.view.fragment;

/**
 * 分层的界面片段: 记着进入它之前的片段(previous)和它所在的容器(rootId),
 * 由 AbstractFragmentActivity 换入换出. 每次显示时 refreshView.
 */
public abstract class AbstractLevelFragment extends AbstractFragment {

	protected AbstractLevelFragment previous;

	protected int rootId;

	public AbstractLevelFragment() {
	}

	public AbstractLevelFragment(AbstractLevelFragment previous, int rootId,
			AbstractFragmentActivity fragmentActivity) {
		this.previous = previous;
		this.rootId = rootId;
		this.fragmentActivity = fragmentActivity;
	}

	public AbstractLevelFragment getPrevious() {
		return previous;
	}

	public int getRootId() {
		return rootId;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A hidden fragment still resumes with its activity, so this check skips refreshing for a
		// view that is not on screen.
		if (!isHidden()) {
			refreshView();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refreshView();
		}
	}

	/** 显示时更新宿主界面(标题等) */
	protected abstract void refreshView();
}
