/*
 * Screen that lists package items for backup. A PackageItemDao loads the items through a DataView
 * that switches among loading, empty and content views. A listener then copies the loaded items
 * into a ShareAdapter flagged for backup and shows their count in the title tag. The adapter also
 * handles row clicks and is told about scrolling through a listener that pauses image loading. The
 * options menu comes from MenuUtils.
 */
package com.jaldara.gamehelper.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.MenuUtils;
import com.jaldara.gamehelper.adapter.ShareAdapter;
import com.jaldara.gamehelper.dao.PackageItemDao;
import com.jaldara.lib.view.activity.AbstractActivity;
import com.jaldara.lib.view.annotation.ViewInject;
import com.jaldara.lib.view.common.DataView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

/**
 * @Description 备份游戏
 */
public class BackupActivity extends AbstractActivity {
	@ViewInject(id = R.id.mzw_index_selected_text, textId = R.string.mzw_install)
	TextView titleTag;
	@ViewInject(id = R.id.index_tv_title_mzw, textId = R.string.mzw_backup_app)
	TextView titleView;
	@ViewInject(id = R.id.mzw_data_view_local)
	DataView dataLayout;
	@ViewInject(id = R.id.mzw_data_content_local)
	ListView listView;

	@ViewInject(id = R.id.head_tv_right, visible = View.GONE)
	View hideView;

	@ViewInject(id = R.id.index_img_back_mzw, clickMethod = "clickBack", visible = View.VISIBLE)
	View backView;

	void clickBack(View v) {
		finish();
	}

	ShareAdapter adapter;
	PackageItemDao dao;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_backup;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These ids must be set before dao.first(), because the DataView switches among these
		// views while the load runs.
		dataLayout.setLoadingid(R.id.mzw_data_loading_local);
		dataLayout.setEmptyid(R.id.mzw_data_empty_local);
		dataLayout.setDataId(R.id.mzw_data_content_local);

		adapter = new ShareAdapter(this);
		// The backup flag is set before the adapter is attached, so every row is built in backup
		// mode.
		adapter.setBackup(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		// Image loading pauses during both scrolling and flinging (the two true flags), and scroll
		// events are passed on to the adapter.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, adapter));
		dao = new PackageItemDao(dataLayout, this);
		dao.setListener(new SimpleItemLoadListener());
		// The listener is attached before first() starts loading, so the loaded callback is not
		// missed.
		dao.first();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The shared menu is built first; super then adds anything the base activity contributes.
		MenuUtils.createMenu(menu, this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuUtils.onOptionSelected(item, this);
		return super.onOptionsItemSelected(item);
	}

	private class SimpleItemLoadListener implements
			PackageItemDao.ItemLoadListener {

		@Override
		public void onPepare() {
		}

		@Override
		public void onLoaded() {
			// Items are appended to the adapter, and the title shows the adapter's total; for
			// example, 12 loaded items make the tag read the mzw_install_num text with 12.
			adapter.addAll(dao.getItems());
			titleTag.setText(getString(R.string.mzw_install_num,
					adapter.getCount()));
		}

		@Override
		public void onError() {

		}

	}
}
