/*
 * Helpers for a tab strip's sliding underline and for handing a save's game to the market app.
 * initDivider sizes the line and returns the width that changeTitleDivider needs;
 * changeTitleDivider returns the new index, which the caller keeps as the next from.
 */
package com.jaldara.gamehelper.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.config.BundleConstants;
import com.jaldara.gamehelper.config.Constants;
import com.jaldara.lib.common.utils.SystemApiUtil;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.dialog.SimpleDialog;

/**
 * 页签栏和下载游戏用到的方法
 */
public class CommonUtils {

	/** 页签下的横线宽为屏宽的 1/count; 返回这个宽度 */
	public static int initDivider(Context context, int count, View divider) {
		// Integer division: a 1080-pixel screen with 3 tabs gives 360, and any remainder is
		// dropped.
		int width = context.getResources().getDisplayMetrics().widthPixels / count;
		ViewGroup.LayoutParams lp = divider.getLayoutParams();
		lp.width = width;
		divider.setLayoutParams(lp);
		return width;
	}

	/** 横线从第 from 个页签移到第 to 个, 返回 to */
	public static int changeTitleDivider(int width, int from, int to, View divider, long duration) {
		// Offsets are in pixels from the line's layout position; from 0 to 2 at width 360 slides
		// from 0 to 720.
		TranslateAnimation animation = new TranslateAnimation(from * width, to * width, 0, 0);
		// Keeps the line drawn at the end position after the animation, although its layout
		// position itself never moves.
		animation.setFillAfter(true);
		animation.setDuration(duration);
		divider.startAnimation(animation);
		return to;
	}

	/**
	 * 交给市场应用下载存档的游戏; 没装市场时在 dialog 里告诉用户.
	 */
	public static void downloadGameByMzw(final SimpleDialog dialog, SaveFile sf) {
		Context context = dialog.getContext();
		if (SystemApiUtil.isAppInstall(context.getPackageManager(), Constants.jaldara_package)) {
			Intent intent = new Intent(BundleConstants.ACTION_MAIN);
			intent.setPackage(Constants.jaldara_package);
			intent.putExtra(BundleConstants.OPERATION, BundleConstants.OPERATION_INSTALL);
			// The extras carry the package, version code and app name so the market app can find
			// the game.
			intent.putExtra(BundleConstants.PACKAGENAME, sf.getPackagename());
			intent.putExtra(BundleConstants.VERSIONCODE, sf.getVersionCode());
			intent.putExtra(BundleConstants.APPNAME, sf.getAppName());
			context.startActivity(intent);
		} else {
			// The dialog is reused: its texts are replaced and only the first button remains,
			// which closes it.
			dialog.createOrUpdate(R.string.mzw_vending_title, R.string.mzw_vending_content);
			dialog.hideButton2();
			dialog.setButton1(R.string.mzw_dialog_konw, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}
}
