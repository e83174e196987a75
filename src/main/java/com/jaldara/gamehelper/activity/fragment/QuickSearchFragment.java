/*
 * Suggests save-file games based on the apps installed on the device. initData sets the DataView
 * state ids and retry handler, attaches SultGameAdapter as the list adapter, click listener and
 * scroll-pausing target, then starts PackageItemDao. When the packages have loaded, onLoaded
 * serialises the session's package cache to XML, and doApi posts it through SultGameDao. Each
 * result batch is appended to the adapter, and the title shows a count or, for an empty list, a
 * none message plus an analytics event.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.Session;
import com.jaldara.gamehelper.activity.IndexActivity;
import com.jaldara.gamehelper.adapter.SultGameAdapter;
import com.jaldara.gamehelper.dao.PackageItemDao;
import com.jaldara.gamehelper.utils.XmlPostUtil;
import com.jaldara.lib.network.PostRequest;
import com.jaldara.lib.network.SimpleHttpListener;
import com.jaldara.lib.view.annotation.ViewInject;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.lib.view.fragment.AbstractFragmentActivity;
import com.jaldara.lib.view.fragment.AbstractLevelFragment;
import com.jaldara.libs.bean.Sultgame;
import com.jaldara.libs.dao.impl.SultGameDao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class QuickSearchFragment extends BaseFragment {
	@ViewInject(id = R.id.mzw_index_selected_text, textId = R.string.mzw_search_suilt)
	TextView titleTag;

	@ViewInject(id = R.id.mzw_data_view)
	DataView dataLayout;

	@ViewInject(id = com.jaldara.lib.R.id.mzw_data_content)
	ListView listView;

	SultGameAdapter adapter;
	SultGameDao sultGameDao;
	PackageItemDao dao;

	public QuickSearchFragment() {

	}

	public QuickSearchFragment(AbstractLevelFragment preFragment,
			int rootId,
			AbstractFragmentActivity fragmentActivity) {
		super(preFragment, rootId, fragmentActivity);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_savefile_style_net;
	}

	/**
	 * The DAO is created on the first call with an empty parameter map and reused afterwards. Each
	 * call swaps in the new XML content and starts loading again.
	 */
	private void doApi(String content) {
		if (sultGameDao == null) {
			Map<String, String> params = new HashMap<String, String>();
			PostRequest request = new PostRequest(
					"http://api.gamehelper.example/api/mzwsfv2/mzw_sf_sult_savefile.php", params, null);
			sultGameDao = new SultGameDao(dataLayout, request);
			sultGameDao.setListener(new SimpleHttpListenerImpl());
		}

		sultGameDao.setAppContent(content);

		sultGameDao.first();
	}

	@Override
	protected void initData() {
		// Tells the DataView which child ids hold its loading, error, server-error, content and
		// empty views, so it can switch between those states.
		dataLayout.setLoadingid(com.jaldara.lib.R.id.mzw_data_loading);
		dataLayout.setErrorId(com.jaldara.lib.R.id.mzw_data_error);
		dataLayout.setServerErrorId(com.jaldara.lib.R.id.mzw_data_server_error);
		dataLayout.setDataId(com.jaldara.lib.R.id.mzw_data_content);
		dataLayout.setEmptyid(com.jaldara.lib.R.id.mzw_data_empty);
		dataLayout.setShowRetry(true);
		dataLayout.setRetryOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the DAO's earlier state before reloading, so retried results are not
				// mixed with old ones.
				sultGameDao.clear();
				sultGameDao.first(true);
			}
		});
		adapter = new SultGameAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		// Pauses Universal Image Loader during scrolling and flinging, and passes scroll events on
		// to the adapter.
		listView.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true, adapter));
		// the installed packages are loaded first and then posted to the server
		dao = new PackageItemDao(null, getActivity());
		dao.setListener(new SimpleItemLoadListener());
		dao.first();
	}

	@Override
	protected void release() {

	}

	@Override
	protected void refreshView() {
		((IndexActivity) getActivity()).getBackClickView().setVisibility(
				View.VISIBLE);
		((IndexActivity) getActivity()).getTitleView().setText(
				R.string.mzw_sult_game);
	}

	private class SimpleHttpListenerImpl implements
			SimpleHttpListener<Sultgame> {

		@Override
		public void onPrepare() {
		}

		@Override
		public void onError(int total, Throwable th, Object error) {
		}

		@Override
		public void onCompleting(int total, List<Sultgame> datas) {

		}

		@Override
		public void onComplete(int total, List<Sultgame> data) {
			// addAll appends, but the title counts only this batch. If the adapter held 3 items
			// and 5 arrive, the title reports 5.
			adapter.addAll(data);
			// The branch depends on the adapter's total, so an empty batch after earlier results
			// still shows the count text, with 0.
			if (adapter.getCount() > 0) {
				titleTag.setText(getString(R.string.mzw_search_suilt_num,
						data.size()));
			} else {
				MobclickAgent.onEvent(context, "70003");
				titleTag.setText(getString(R.string.mzw_search_suilt_none));
			}
		}

		@Override
		public void onCancel() {
		}

	}

	private class SimpleItemLoadListener implements
			PackageItemDao.ItemLoadListener {

		@Override
		public void onPepare() {

		}

		@Override
		public void onLoaded() {
			// If serialising the package list throws, the stack trace is printed and doApi never
			// runs, so no request is sent.
			try {
				doApi(XmlPostUtil.xmlPost(
						Session.getInstance().getmPackageMemCache(), true));

			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			} catch (IllegalStateException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

		}

		@Override
		public void onError() {

		}

	}
}
