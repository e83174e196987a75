/*
 * Activity that stacks level fragments in per-container slots: states maps each container id to
 * the fragment last placed there, and onChange points currentFragment at the fragment of the
 * container now in focus. onCreate sets the layout, binds annotated fields, lets the subclass add
 * its first fragments and then focuses the root container. add and replace commit with state loss
 * allowed and update states immediately, so the map reflects the request even before the
 * transaction runs.
 */
package com.jaldara.lib.view.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.jaldara.lib.view.annotation.parser.impl.AnnotationViewParser;

import java.util.HashMap;
import java.util.Map;

/**
 * 装分层片段的界面. 每个容器(root id)记着它现在显示的片段(states);
 * currentFragment 是当前容器里的那个.
 */
public abstract class AbstractFragmentActivity extends FragmentActivity {

	protected AbstractLevelFragment currentFragment;

	protected Map<Integer, AbstractLevelFragment> states = new HashMap<Integer, AbstractLevelFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getViewLayoutId());
		new AnnotationViewParser().parse(this);
		initFragment();
		// Runs after initFragment, so currentFragment picks up the fragment placed in the root
		// container; if none was placed there, it stays null.
		onChange(getRootContentId());
	}

	/** 本界面的布局 */
	public abstract int getViewLayoutId();

	/** 放片段的主容器 */
	public abstract int getRootContentId();

	/** 放入最初的片段 */
	protected abstract void initFragment();

	/** 把 fragment 叠加到它的容器里, 原来的片段仍留在下面 */
	public void add(AbstractLevelFragment fragment) {
		int rootId = fragment.getRootId();
		getSupportFragmentManager().beginTransaction().add(rootId, fragment).commitAllowingStateLoss();
		states.put(rootId, fragment);
		onChange(rootId);
	}

	/**
	 * 容器里换成 fragment. 原来的片段若是 fragment 的上一层就藏起(返回时再显示),
	 * 否则(返回上一层时)移除. 已在容器中的 fragment 重新显示.
	 */
	public void replace(AbstractLevelFragment fragment) {
		int rootId = fragment.getRootId();
		AbstractLevelFragment old = states.get(rootId);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (old != null && old != fragment) {
			// For example, going from a list to its detail (detail.getPrevious() == list) hides
			// the list. Going back from the detail to the list removes the detail, because the
			// list's previous is not the detail.
			if (fragment.getPrevious() == old) {
				ft.hide(old);
			} else {
				ft.remove(old);
			}
		}
		// isAdded is true for a fragment hidden earlier, so returning to it shows it again instead
		// of adding it a second time.
		if (fragment.isAdded()) {
			ft.show(fragment);
		} else {
			ft.add(rootId, fragment);
		}
		ft.commitAllowingStateLoss();
		states.put(rootId, fragment);
		onChange(rootId);
	}

	/** 显示的容器换成 rootId */
	public void onChange(int rootId) {
		// A container with no entry gives null.
		currentFragment = states.get(rootId);
	}

	/** 没有上一层可返回时调用; 怎样退出由子类决定 */
	protected void finishActivity() {
	}
}
