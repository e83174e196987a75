/*
 * start loops over settle, show and the next started screen until a screen starts nothing with a
 * component. settle and show both read the screen through texts, which lays out the decor view at
 * the display size and gathers visible, non-empty text, then adds the latest showing dialog after
 * a [dialog] marker. show prints that list and the latest toast, then draws the decor view into an
 * ARGB bitmap written out as PNG.
 */
package com.jaldara.gamehelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldara.gamehelper.activity.IndexActivity;
import com.jaldara.libs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start (README): IndexActivity in Robolectric with the server stand-in, optionally opened with
 * the intent data URI -Dstart.uri as another app sends it. When the first loads are done it prints the
 * texts on screen and saves the window as target/start-N.png; a screen the app opens on its own is
 * followed the same way. Not a test: surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartIndex {

	@Test
	public void start() throws Exception {
		ServerStandIn.start();
		// the phone has a mounted card with this machine's free space
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File card = Environment.getExternalStorageDirectory();
		// Free space is turned into a block count for ShadowStatFs, capped at Integer.MAX_VALUE
		// because registerStats takes ints; e.g. 1 GiB free with 4096-byte blocks would be 262144
		// blocks.
		int blocks = (int) Math.min(Integer.MAX_VALUE, card.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(card, blocks, blocks, blocks);
		System.out.println("server stand-in: 127.0.0.1:" + System.getProperty("http.proxyPort"));
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String uri = System.getProperty("start.uri");
		// An empty start.uri counts as unset, leaving the plain MAIN intent.
		if (uri != null && uri.length() > 0) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		}
		Activity activity = Robolectric.buildActivity(IndexActivity.class, intent).setup().get();
		// n numbers the pictures in order. activity is set to null before the lookup, so the loop
		// ends when nothing was started or the Intent has no component.
		for (int n = 1; activity != null; n++) {
			settle(activity);
			show(activity, new File("target/start-" + n + ".png"));
			Intent next = shadowOf(activity).getNextStartedActivity();
			activity = null;
			if (next != null && next.getComponent() != null) {
				System.out.println("opens " + next.getComponent().getClassName());
				// The class is loaded by the component's name, so any Activity subclass on the
				// test classpath can be followed.
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(cls, next).setup().get();
			}
		}
	}

	/** runs the main looper until nothing has changed on screen for a second and no task runs (at most 20 s) */
	private static void settle(Activity activity) throws Exception {
		// AsyncTask's shared pool is read for its active task count, which needs it to be a
		// ThreadPoolExecutor.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		String before = "";
		long quiet = System.currentTimeMillis();
		// Each 50 ms pass idles the main looper and rereads the screen. A text change or a running
		// task restarts the quiet clock, and one second without either ends the wait; e.g. a last
		// change at 3.2 s ends it at about 4.2 s, and the loop stops at 20 s regardless.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			String now = texts(activity).toString();
			if (!now.equals(before) || pool.getActiveCount() > 0) {
				before = now;
				quiet = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quiet > 1000) {
				break;
			}
			Thread.sleep(50);
		}
	}

	private static List<String> texts(Activity activity) {
		View root = layout(activity.getWindow().getDecorView());
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			texts.add("[dialog]");
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static View layout(View root) {
		int w = root.getResources().getDisplayMetrics().widthPixels;
		int h = root.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		return root;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// The text must also have part of its area inside the window, so text laid out off screen
		// is left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	private static void show(Activity activity, File png) throws Exception {
		System.out.println("== " + activity.getClass().getSimpleName());
		for (String text : texts(activity)) {
			System.out.println("  " + text);
		}
		// This is the last toast shown during the run, so it may come from an earlier screen.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
		}
		View root = activity.getWindow().getDecorView();
		// texts above has just laid out the decor view at the display size, so its width and
		// height are set here.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  saved " + png.getAbsolutePath());
	}
}
