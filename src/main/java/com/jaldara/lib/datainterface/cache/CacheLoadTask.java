/*
 * An AsyncTask that reads a cached page file on a worker thread, detects XML or JSON, and parses
 * it into the request through HttpAsyncTask.parse. doInBackground returns null when no cache file
 * exists, true after a parse, and false on any failure. onPostExecute then does one of three
 * things: hands the request to HttpManager, reports onComplete on the UI thread, or reports
 * onError with the code worked out on the worker thread.
 */
package com.jaldara.lib.datainterface.cache;

import android.os.AsyncTask;

import com.jaldara.lib.common.utils.DataListener;
import com.jaldara.lib.datainterface.dao.ItemDao;
import com.jaldara.lib.network.ExecuteRequest;
import com.jaldara.lib.network.HttpAsyncTask;
import com.jaldara.lib.network.HttpManager;
import com.jaldara.lib.network.PostExecuteRequest;
import com.jaldara.lib.network.parser.DataParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 从 AbstractItemDao 存下的缓存文件读一页，像网络请求一样填好 request 并回调 listener。
 * 缓存文件还不存在时改从网络取(HttpManager)
 */
public class CacheLoadTask extends AsyncTask<Void, Void, Boolean> {

	private final String path;

	private final String countTag;

	private final Class<?> clazz;

	private final ExecuteRequest request;

	private final DataListener listener;

	private int errorCode;

	private Throwable error;

	public CacheLoadTask(ItemDao<?> dao, String path, String countTag, Class<?> clazz,
			ExecuteRequest request, DataListener listener, int apiLevel) {
		this.path = path;
		this.countTag = countTag;
		this.clazz = clazz;
		this.request = request;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		listener.onPrepare();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		String type = DataParser.TYPE_XML;
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// The whole file is buffered in memory, because the parser takes the text as one
			// string.
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			// 缓存只存了原文，按开头的字符认出 JSON
			String raw = new String(out.toByteArray());
			if (raw.trim().startsWith("{")) {
				type = DataParser.TYPE_JSON;
			}
			HttpAsyncTask.parse(request, type, raw, clazz, countTag);
			// onCompleting runs here on the worker thread, before onComplete is called on the UI
			// thread.
			listener.onCompleting(request);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			// The type chosen so far is passed in, so a failure after JSON was detected is
			// classified as a JSON error.
			errorCode = HttpAsyncTask.errorCode(e, type);
			error = e;
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (ok == null) {
			// A missing cache falls back to a network request, with the first argument chosen by
			// whether the request is a POST.
			HttpManager.execute(request instanceof PostExecuteRequest ? -3 : -1, request);
		} else if (ok) {
			listener.onComplete(request);
		} else {
			listener.onError(errorCode, error, error.getMessage());
		}
	}
}
