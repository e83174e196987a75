/*
 * Checks BasePopMenuWindow through TextMenu, which supplies a vertical LinearLayout and one
 * TextView per item. With three items the content holds five children, with dividers between the
 * items. Each divider is as tall as the density cast to int, and coloured from R.color.line_bg
 * when lineBg is -1 or with the given colour otherwise. The window is 90 density units wide.
 * Tapping an item reports its item position and data to the listener.
 */
package com.jaldara.lib.view.popwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldara.lib.R;
import com.jaldara.lib.common.utils.UIUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopMenuTest {

	static class TextMenu extends BasePopMenuWindow<String> {
		TextMenu(Activity activity, List<String> items, int lineBg) {
			super(activity, items, -1, lineBg);
		}

		@Override
		protected ViewGroup preContentView() {
			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.VERTICAL);
			return layout;
		}

		@Override
		protected View preChildView(String data, int position) {
			TextView tv = new TextView(mContext);
			tv.setText(data);
			return tv;
		}
	}

	@Test
	public void menuShowsItemsBetweenDividersAndReportsTheTappedItem() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// UIUtil is initialised with the activity here because the divider height and window width
		// assertions below read its density.
		UIUtil.initUIUtil(activity);
		TextMenu menu = new TextMenu(activity, Arrays.asList("备份", "上传", "分享"), -1);
		final List<String> clicks = new ArrayList<String>();
		menu.setItemListener(new BasePopMenuWindow.OnItemClickListener<String>() {
			@Override
			public void onItemClick(View item, int postion, String data) {
				clicks.add(postion + ":" + data);
			}
		});
		ViewGroup views = (ViewGroup) menu.getContentView();
		// Three items and two dividers make five children: item, divider, item, divider, item.
		assertEquals(5, views.getChildCount());
		assertEquals("上传", ((TextView) views.getChildAt(2)).getText().toString());
		View divider = views.getChildAt(3);
		assertEquals(activity.getResources().getColor(R.color.line_bg), ((ColorDrawable) divider.getBackground()).getColor());
		// Both sizes truncate: a density of 1.5 would give a 1 px divider and a window width of
		// (int) 135.0 = 135 px.
		assertEquals((int) UIUtil.getInstance().getDensity(), divider.getLayoutParams().height);
		assertEquals((int) (UIUtil.getInstance().getDensity() * 90), menu.getWidth());

		// Child 4 is the third item, so the listener gets position 2, not the child index.
		views.getChildAt(4).performClick();
		assertEquals(Arrays.asList("2:分享"), clicks);
		// Showing the menu after the click checks that building and binding left it able to
		// display.
		menu.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		assertTrue(menu.isShowing());

		// a plain colour instead of a colour resource still draws the dividers
		TextMenu red = new TextMenu(activity, Arrays.asList("a", "b"), Color.RED);
		// With two items the single divider sits at child 1 and carries the red passed in place of
		// -1.
		View line = ((ViewGroup) red.getContentView()).getChildAt(1);
		assertEquals(Color.RED, ((ColorDrawable) line.getBackground()).getColor());
	}
}
