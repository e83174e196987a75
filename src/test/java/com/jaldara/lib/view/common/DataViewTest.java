/*
 * Drives a DataView through its loading, network error, general error, server error, empty and
 * content states, and checks that exactly one child is visible after each call. The children are
 * three library layouts inflated in order, plus a ListView and a TextView given the content and
 * empty ids. The network and general error calls share one error child whose two inner layouts
 * swap visibility. Its retry button reaches the listener set here, and it is hidden once
 * setShowRetry(false) is set.
 */
package com.jaldara.lib.view.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldara.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataViewTest {

	/** id of the one child shown, -1 when none or several */
	private static int shown(DataView dv) {
		// -1 means no visible child yet. A second visible child turns the value into -2, which the
		// return maps back to -1, so two visible children fail the checks just as none do.
		int id = -1;
		for (int i = 0; i < dv.getChildCount(); i++) {
			if (dv.getChildAt(i).getVisibility() == View.VISIBLE) {
				id = id == -1 ? dv.getChildAt(i).getId() : -2;
			}
		}
		return id < 0 ? -1 : id;
	}

	@Test
	public void showsOneStateAtATimeAndRetriesFromTheErrorPage() {
		Context context = RuntimeEnvironment.getApplication();
		DataView dv = new DataView(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with dv as parent but attachToRoot false gives each layout dv's layout params
		// without adding it here twice.
		for (int layout : new int[] { R.layout.mzw_loading, R.layout.mzw_error, R.layout.mzw_server_error }) {
			dv.addView(inflater.inflate(layout, dv, false));
		}
		ListView list = new ListView(context);
		list.setId(R.id.mzw_data_content);
		dv.addView(list);
		TextView empty = new TextView(context);
		empty.setId(R.id.mzw_data_empty);
		dv.addView(empty);
		// A one-element array lets the anonymous listener count clicks, because it can only
		// capture final locals.
		final int[] retries = { 0 };
		dv.setShowRetry(true);
		dv.setRetryOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retries[0]++;
			}
		});

		dv.showLoadingView();
		assertEquals(R.id.mzw_data_loading, shown(dv));
		dv.showNetErrorView(View.GONE);
		assertEquals(R.id.mzw_data_error, shown(dv));
		// The same error reference is kept and checked again after showErrorView, so both error
		// calls are shown to reuse one child.
		View error = dv.getErrorView();
		assertEquals(View.VISIBLE, error.findViewById(R.id.mzw_net_error_layout).getVisibility());
		assertEquals(View.GONE, error.findViewById(R.id.mzw_error_layout).getVisibility());
		error.findViewById(R.id.mzw_error_retrybtn).performClick();
		assertEquals(1, retries[0]);
		// Switching to the general error keeps the error child shown and only swaps its two inner
		// layouts.
		dv.showErrorView();
		assertEquals(View.GONE, error.findViewById(R.id.mzw_net_error_layout).getVisibility());
		assertEquals(View.VISIBLE, error.findViewById(R.id.mzw_error_layout).getVisibility());
		dv.showServerErrorView();
		assertEquals(R.id.mzw_data_server_error, shown(dv));
		dv.showEmptyView();
		assertEquals(R.id.mzw_data_empty, shown(dv));
		// showItemLoadingView leaves the content list visible rather than the loading page.
		dv.showItemLoadingView();
		assertEquals(R.id.mzw_data_content, shown(dv));

		// The retry flag is read on each showNetErrorView, so turning it off hides the button on
		// the next call.
		dv.setShowRetry(false);
		dv.showNetErrorView(View.GONE);
		assertEquals(View.GONE, error.findViewById(R.id.mzw_error_retrybtn).getVisibility());
	}
}
