/*
 * Builds the index screen against ServerStandIn after shareSaves has registered a fresh user and
 * shared 31 saves from it. The first list load is made to fail by pointing the http.proxyPort
 * system property at a port with no listener. The property is then restored and the retry button
 * clicked. That property is process-wide, so the order is fixed: broken before the activity is set
 * up, restored before the click. The adapter is then read through the list's header wrapper and
 * checked for 30 items, then the server total, then the completion footer.
 */
package com.jaldara.gamehelper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.Phone;
import com.jaldara.gamehelper.adapter.SaveFileAdapter;
import com.jaldara.libs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/**
 * The home screen lists the server's hot saves, loads more on scroll, and retries after a
 * failed first load.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void hotSavesMoreOnScrollAndRetryAfterAFailedLoad() throws Exception {
		ServerStandIn.start();
		shareSaves(31);
		String port = System.getProperty("http.proxyPort");
		// Binding to port 0 lets the system pick a free port, and closing it at once leaves a port
		// that refuses connections, so any request sent through that proxy fails.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();

		final IndexActivity activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
		final View retry = activity.findViewById(com.jaldara.lib.R.id.mzw_error_retrybtn);
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return retry.isShown();
			}
		});
		assertTrue(retry.isShown());

		System.setProperty("http.proxyPort", port);
		retry.performClick();
		final ListView list = (ListView) activity.findViewById(com.jaldara.lib.R.id.mzw_data_content);
		// The list carries header or footer views, so getAdapter returns a HeaderViewListAdapter
		// and the SaveFileAdapter has to be unwrapped from it.
		final SaveFileAdapter adapter = (SaveFileAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() > 0;
			}
		});
		assertEquals(30, adapter.getCount());
		assertTrue(list.isShown());
		int total = adapter.getTotalCount();
		assertTrue(total > 30);

		// scrolled to the end, the next page is asked for and the footer tells all is loaded
		scrollToEnd(list);
		ServerStandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() > 30;
			}
		});
		assertEquals(total, adapter.getCount());
		scrollToEnd(list);
		TextView footer = (TextView) activity.findViewById(R.id.footer);
		assertTrue(footer.isShown());
		assertEquals(activity.getString(R.string.mzw_item_loading_complete), footer.getText().toString());
	}

	private static void scrollToEnd(ListView list) {
		// Selecting the last row and then running measure and layout at a fixed 480 by 800 lays
		// the rows out around that selection, so the end of the list becomes visible children.
		list.setSelection(list.getCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** another player uploads and shares n saves on the server stand-in */
	private static void shareSaves(int n) throws Exception {
		String user = Phone.call("/api/mzw_user_reg.php?username=home" + System.nanoTime() + "&pwd=secret1", null);
		// (?s) lets the dots cross line breaks; if the reply has no userid tag, replaceAll returns
		// the whole reply unchanged.
		String uid = user.replaceAll("(?s).*<userid>(\\d+)</userid>.*", "$1");
		for (int i = 0; i < n; i++) {
			String body = "--B\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n" + uid
					+ "\r\n--B\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nsave" + i
					+ "\r\n--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.gsv\"\r\n\r\ngsv\r\n--B--\r\n";
			String id = Phone.call("/api/sf_upload_2.php", body).replaceAll("(?s).*<id>(\\d+)</id>.*", "$1");
			Phone.call("/api/sfv2/sf_share.php?id=" + id, null);
		}
	}
}
