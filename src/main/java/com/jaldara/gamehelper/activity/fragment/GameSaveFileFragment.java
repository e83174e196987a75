package com.jaldara.gamehelper.activity.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldara.lib.view.annotation.parser.impl.AnnotationViewParser;
import com.jaldara.lib.view.fragment.AbstractFragmentActivity;
import com.jaldara.lib.view.fragment.AbstractLevelFragment;
import com.jaldara.libs.bean.Sultgame;

/**
 * Lint flags fragments with non-default constructors, because the system recreates fragments
 * through the empty one.
 */
@SuppressLint("ValidFragment")
public class GameSaveFileFragment extends MySuitSaveFileFragment {
	public GameSaveFileFragment() {
		super();
	}
	public GameSaveFileFragment(AbstractLevelFragment previous, int rootId, AbstractFragmentActivity fragmentActivity, Sultgame sultgame) {
		super(previous, rootId, fragmentActivity, sultgame);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built and its annotations parsed only once. Later calls reuse the same view.
		if (view == null) {

			// 初始化基本控件
			initView();

			// 解析注解
			AnnotationViewParser parser = new AnnotationViewParser();
			parser.parse(this, "BaseFragment");
		} else {
			// A reused view must be detached from its old parent first. Otherwise adding it to the
			// new container throws. A view taken off its container already has none.
			ViewGroup viewGroup = (ViewGroup) view.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(view);
			}
		}
		return view;
	}
}
