/*
 * Builds the shared top options menu and handles its clicks, so activities call createMenu from
 * onCreateOptionsMenu and onOptionSelected from onOptionsItemSelected. The first item is one id
 * whose title depends on the account manager's login state; clicking it re-reads that state, then
 * either logs out or opens the login screen. The notice item opens feedback, and about opens the
 * about screen. The update check registers a listener with the update agent before starting the
 * check, and the listener shows a dialog or a toast according to the status returned.
 */
package com.jaldara.gamehelper;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.activity.AboutActivity;
import com.jaldara.lib.common.utils.CommonUtil;
import com.jaldara.libs.accounts.impl.MzwAccountManager;
import com.jaldara.libs.accounts.userinfo.UserLoginActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.libs.UmengFeedBackUtil;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * @Description 顶部菜单栏
 */
public class MenuUtils {

	/**
	 * 创建菜单栏
	 * 
	 * @param menu
	 */
	public static void createMenu(Menu menu, Context context) {

		// Clearing first lets this run again on the same menu without duplicating items.
		menu.clear();

		// Pre-increment gives orders 1 to 4, so the items appear as login/logout, notice, update
		// check, about.
		int order = 0;
		boolean isLogin = MzwAccountManager.getInstance().isLogin(context);
		if (isLogin) {
			// Both labels share one item id, so onOptionSelected handles login and logout in a
			// single case.
			menu.add(Menu.NONE, R.id.mzw_main_loginorout, ++order,
					context.getString(R.string.mzw_main_logout));
		} else {
			menu.add(Menu.NONE, R.id.mzw_main_loginorout, ++order,
					context.getString(R.string.mzw_main_login));
		}
		menu.add(Menu.NONE, R.id.mzw_main_notice, ++order,
				context.getString(R.string.mzw_main_notice));
		menu.add(Menu.NONE, R.id.mzw_main_checkupdate, ++order,
				context.getString(R.string.mzw_main_checkupdate));
		menu.add(Menu.NONE, R.id.mzw_main_about, ++order,
				context.getString(R.string.mzw_main_about));

	}

	/**
	 * 处理点击事件
	 * 
	 * @param item
	 */
	public static void onOptionSelected(MenuItem item, final Context context) {
		switch (item.getItemId()) {
		case R.id.mzw_main_loginorout: {
			// Login state is read again at click time, not inferred from the item's current title.
			boolean isLogin = MzwAccountManager.getInstance().isLogin(context);
			if (isLogin) {
				MobclickAgent.onEvent(context, "50002");
				MzwAccountManager.getInstance().logout(context);
				// The clicked item is retitled at once, so the menu shows "login" without being
				// rebuilt.
				item.setTitle(context.getString(R.string.mzw_main_login));
				Toast.makeText(context, R.string.mzw_logout_sucess,
						Toast.LENGTH_SHORT).show();
			} else {
				MobclickAgent.onEvent(context, "50001");
				Toast.makeText(context, R.string.mzw_login_open,
						Toast.LENGTH_SHORT).show();

				CommonUtil.startActivity(context, UserLoginActivity.class);
			}

			break;
		}
		case R.id.mzw_main_notice:
			UmengFeedBackUtil.startFeedBack(context);
			break;
		case R.id.mzw_main_checkupdate:
			MobclickAgent.onEvent(context, "50003");
			Toast.makeText(context, R.string.mzw_query_update,
					Toast.LENGTH_LONG).show();
			// Auto popup is off so the listener below decides what to show, and Wi-Fi-only is off
			// so this manual check runs on any network.
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			// The listener is registered before update() is called, so the result of this check
			// reaches it.
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					// answered: the agent no longer holds this screen
					UmengUpdateAgent.setUpdateListener(null);
					// Only statuses 0 to 3 are handled; any other status shows nothing.
					switch (updateStatus) {

					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(context, updateInfo);
						break;

					case 1: // has no update
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.mzw_update_none),
								Toast.LENGTH_SHORT).show();// 没有更新
						break;

					case 2: // none wifi
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.mzw_update_nowifi),
								Toast.LENGTH_SHORT).show();// 没有wifi连接， 只在wifi下更新
						break;

					case 3: // time out
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.mzw_update_timeout),
								Toast.LENGTH_SHORT).show();// 超时
						break;
					}
				}
			});
			// Starts the check; the result arrives later through the listener above.
			UmengUpdateAgent.update(context);
			break;
		case R.id.mzw_main_about:
			MobclickAgent.onEvent(context, "50004");

			CommonUtil.startActivity(context, AboutActivity.class);
			break;
		}
	}

}
