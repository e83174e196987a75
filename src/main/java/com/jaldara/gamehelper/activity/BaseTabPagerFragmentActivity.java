/*
 * Builds a tabbed screen in which a TabHost from the layout tracks the selected tab and a
 * ViewPager shows one fragment per tab. onCreate asks the subclass for the pager, the listener and
 * the tab list, and TabsAdapter wires itself into both widgets. Adding a tab creates its fragment
 * at once together with a matching tab, choosing a tab moves the pager to the same index, and
 * settling on a page reports its index to the listener. Subclasses set up their views in setData
 * only after every tab exists, and the starting tab is chosen by tag last.
 */
package com.jaldara.gamehelper.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import com.jaldara.lib.view.fragment.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页签的界面: 布局里的 TabHost(@android:id/tabhost)记着当前页签, getViewPager 给的 ViewPager
 * 显示各页签的片段(getChildLayout). 换页时告诉 registerListener 给的监听者.
 */
public abstract class BaseTabPagerFragmentActivity extends AbstractFragmentActivity {

	/** 换到第 index 页时调用 */
	public interface OnPagerSelectedListener {
		void onCurrentPageSelect(int index);
	}

	/** 一个页签: tag 供 setCurrentTabByTag, id 为页签名, 片段类和它的参数 */
	public static class TabBean {
		String tag;
		String id;
		Class<? extends Fragment> cls;
		Bundle args;

		public TabBean(String tag, String id, Class<? extends Fragment> cls, Bundle args) {
			this.tag = tag;
			this.id = id;
			this.cls = cls;
			this.args = args;
		}
	}

	/**
	 * 每个页签一个片段, 建好后一直用它(getItem 总给同一个). 页签与页面互相跟随.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener,
			ViewPager.OnPageChangeListener {
		private final Context context;
		private final TabHost tabHost;
		private final ViewPager pager;
		private final OnPagerSelectedListener listener;
		/**
		 * Position i holds the fragment for the i-th added tab, so tab indices and page indices
		 * stay equal.
		 */
		private final List<Fragment> fragments = new ArrayList<Fragment>();

		public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager,
				OnPagerSelectedListener listener) {
			super(activity.getSupportFragmentManager());
			this.context = activity;
			this.tabHost = tabHost;
			this.pager = pager;
			this.listener = listener;
			// Hooking both widgets here means the adapter must exist before any addTab;
			// setOnPageChangeListener replaces any earlier page listener on this pager.
			tabHost.setOnTabChangedListener(this);
			pager.setAdapter(this);
			pager.setOnPageChangeListener(this);
		}

		public void addTab(TabBean bean) {
			TabHost.TabSpec spec = tabHost.newTabSpec(bean.tag).setIndicator(bean.id);
			// 页签只记位置, 内容由 ViewPager 显示
			spec.setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String tag) {
					return new View(context);
				}
			});
			// The fragment is listed before tabHost.addTab because adding the first tab makes
			// TabHost select it and call onTabChanged, which moves the pager; getCount must
			// already include the new page by then.
			fragments.add(Fragment.instantiate(context, bean.cls.getName(), bean.args));
			tabHost.addTab(spec);
			// Tells the pager that its page count has grown.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public void onTabChanged(String tabId) {
			// Uses the index from getCurrentTab rather than tabId, so the page always matches the
			// tab's position.
			pager.setCurrentItem(tabHost.getCurrentTab());
		}

		@Override
		public void onPageSelected(int position) {
			// registerListener may return null, in which case page changes are not reported.
			if (listener != null) {
				listener.onCurrentPageSelect(position);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	protected TabHost mTabHost;

	protected ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 父类设好布局并绑定注解
		super.onCreate(savedInstanceState);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup must run before tabs are added to a TabHost obtained through findViewById, or
		// addTab has no tab widget to use.
		mTabHost.setup();
		pager = getViewPager();
		OnPagerSelectedListener listener = registerListener();
		TabsAdapter adapter = new TabsAdapter(this, mTabHost, pager, listener);
		for (TabBean bean : getChildLayout()) {
			adapter.addTab(bean);
		}
		// Runs after all tabs and fragments exist and before the starting tab is picked.
		setData();
		// If the tag names the tab that is already selected (the first one), TabHost reports no
		// change and the pager stays on its current page.
		mTabHost.setCurrentTabByTag(openCurrentTab());
		// 最初的一页也告诉监听者, 页签名随之着色
		if (listener != null) {
			// Needed because no page-change callback fires when the starting page is already the
			// current one.
			listener.onCurrentPageSelect(pager.getCurrentItem());
		}
	}

	/** 片段不放在 AbstractFragmentActivity 的容器里, 由 ViewPager 显示 */
	@Override
	public int getRootContentId() {
		return 0;
	}

	@Override
	protected void initFragment() {
	}

	/**
	 * Tabs in display order; each entry becomes one tab and one page.
	 */
	public abstract TabBean[] getChildLayout();

	/** 最初打开的页签的 tag */
	public abstract String openCurrentTab();

	/** 页签建好后设置界面 */
	public abstract void setData();

	/**
	 * The pager from the subclass layout; it receives the adapter.
	 */
	public abstract ViewPager getViewPager();

	/**
	 * May return null; then no page selection is reported.
	 */
	public abstract OnPagerSelectedListener registerListener();
}
