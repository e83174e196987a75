/*
 * Shows one save file in two tabs, detail and about, each backed by a fragment that receives the
 * launching intent's extras. onCreate takes the SaveFile from the extras under
 * BundleConstants.detailPage and finishes if it is absent, and the overridden hooks give the base
 * class the tabs, the initial tab, the label colors and a pager listener. Tapping a bar label or
 * swiping the pager both recolor the two labels and switch the tab host by tag. Only the pager
 * path also slides the divider. Downloading is allowed only after setUpdate has stored a nonzero
 * flag.
 */
package com.jaldara.gamehelper.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.Session;
import com.jaldara.gamehelper.activity.fragment.AboutDetailFragment;
import com.jaldara.gamehelper.activity.fragment.DetailFragment;
import com.jaldara.gamehelper.config.BundleConstants;
import com.jaldara.gamehelper.utils.BackupDialogFactotry;
import com.jaldara.gamehelper.utils.CommonUtils;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.annotation.ViewInject;

public class SaveFileDetailActivity extends BaseTabPagerFragmentActivity {

	public static final int PAGER_COUNT = 2;

	@ViewInject(id = R.id.head_tv_right, clickMethod = "clickDownloadGame", textId = R.string.mzw_downloadgame_tv, visible = View.VISIBLE)
	TextView downloadGameView;

	@ViewInject(id = R.id.index_img_back_mzw, clickMethod = "clickBack", visible = View.VISIBLE)
	ImageView backView;

	@ViewInject(id = R.id.index_tv_title_mzw, textId = R.string.mzw_savefile_detail)
	TextView titleView;

	/**
	 * These strings serve as both the TabBean tag and the lookup key in setCurrentTabByTag, so the
	 * two uses must stay equal.
	 */
	private final String detail = "detail".intern();
	private final String about = "about".intern();

	@ViewInject(id = R.id.mzw_public_bar_first_text, textId = R.string.mzw_detail_intro)
	TextView detailTv;
	@ViewInject(id = R.id.mzw_public_bar_second_text, textId = R.string.mzw_detail_about)
	TextView aboutTv;
	@ViewInject(id = R.id.mzw_detail_pager)
	ViewPager viewPager;
	@ViewInject(id = R.id.mzw_public_bar_divider, visible = View.VISIBLE)
	TextView divider;

	@ViewInject(id = R.id.mzw_public_bar_first, clickMethod = "openDetail")
	View detailView;
	@ViewInject(id = R.id.mzw_public_bar_second, clickMethod = "openAbout")
	View aboutView;

	/**
	 * currIndex tracks where the divider currently sits. dividerWidth and both colors keep their
	 * placeholder values until setData runs.
	 */
	int currIndex = 0;
	int dividerWidth = 0;
	int normalColor = -1;
	int selectColor = -1;
	int update = 0;

	private BackupDialogFactotry dialogFactory;

	private SaveFile saveFile;

	private BackupDialogFactotry getDialogFactory() {
		if (dialogFactory == null) {
			dialogFactory = new BackupDialogFactotry(this);
		}
		return dialogFactory;
	}

	void clickDownloadGame(View view) {
		// While update is still 0, the user only gets a toast. Once setUpdate has stored a nonzero
		// value, the dialog and the stored save file are passed to the download helper.
		if (update == 0) {
			Toast.makeText(SaveFileDetailActivity.this,
					R.string.mzw_dialog_detail_inf4, Toast.LENGTH_SHORT).show();
		} else {
			CommonUtils.downloadGameByMzw(getDialogFactory().getDialog(), saveFile);
		}
	}

	public void setUpdate(SaveFile saveFile, int update) {
		this.saveFile = saveFile;
		this.update = update;
	}

	void clickBack(View view) {
		finish();
	}

	void openDetail(View view) {
		showDetailPage();
	}

	void openAbout(View view) {
		showAboutPage();
	}

	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Session.initSession(this);
		bundle = getIntent().getExtras();
		// If the extras or the entry are missing, finish is requested, but super.onCreate still
		// runs afterwards because finish does not return early from onCreate.
		if (bundle != null)
			saveFile = (SaveFile) bundle.get(BundleConstants.detailPage);

		if (saveFile == null) {
			this.finish();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getViewLayoutId() {
		return R.layout.activity_detail;
	}

	@Override
	public TabBean[] getChildLayout() {
		// Both tabs share the same bundle. Their array order matches the pager indexes used by the
		// listener: 0 is detail and 1 is about.
		TabBean[] child = { new TabBean(detail, detail, DetailFragment.class,
				bundle), new TabBean(about, about, AboutDetailFragment.class,
				bundle)

		};
		return child;
	}

	@Override
	public String openCurrentTab() {
		return detail;
	}

	@Override
	public void setData() {
		dividerWidth = CommonUtils.initDivider(this, PAGER_COUNT, divider);
		normalColor = getResources().getColor(R.color.mzw_rank_text_normal);
		selectColor = getResources().getColor(R.color.mzw_rank_text_selected);
	}

	@Override
	public ViewPager getViewPager() {
		return viewPager;
	}

	@Override
	public OnPagerSelectedListener registerListener() {
		return new OnPagerSelectedListenerImp();
	}

	private class OnPagerSelectedListenerImp implements
			OnPagerSelectedListener {

		@Override
		public void onCurrentPageSelect(int index) {
			// changeTitleDivider returns the page index it moved to, which becomes the new
			// currIndex.
			currIndex = CommonUtils.changeTitleDivider(dividerWidth, currIndex,
					index, divider, 300);
			switch (index) {
			case 0:
				showDetailPage();
				break;
			case 1:
				showAboutPage();
				break;
			default:
				break;
			}
		}

	}

	private void showDetailPage() {

		detailTv.setTextColor(selectColor);
		aboutTv.setTextColor(normalColor);

		// The tag must match a TabBean tag from getChildLayout for the switch to take effect.
		mTabHost.setCurrentTabByTag(detail);

	}

	private void showAboutPage() {
		detailTv.setTextColor(normalColor);
		aboutTv.setTextColor(selectColor);

		mTabHost.setCurrentTabByTag(about);

	}
}
