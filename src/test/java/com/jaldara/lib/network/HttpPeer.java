/*
 * Local HTTP server on a system-chosen port: a test queues replies with answer and points its
 * client at url(path). handle records every request, then takes the oldest queued reply, or a 404
 * with body "none" once the queue is empty. Recorder implements both DataListener and
 * SimpleHttpListener and logs each callback as an event string, with its payload kept in a
 * parallel list. Recorder.await idles the main looper so that callbacks posted there are
 * delivered.
 */
package com.jaldara.lib.network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaldara.lib.common.utils.DataListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 测试用的 HTTP 对端(127.0.0.1)：按顺序给出排好的答复，记下每个请求；
 * 以及记下回调的 Recorder
 */
public class HttpPeer implements HttpHandler {

	/** 一个请求：方法、URI(含查询串)、Content-Type、请求体(ISO-8859-1) */
	public static class Request {
		public String method, uri, type, body;
	}

	/**
	 * Synchronized because handle runs on the server's threads while tests read the list.
	 */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/**
	 * Each entry is {status, content type, body}; guarded by this, shared by answer and handle.
	 */
	private final LinkedList<String[]> answers = new LinkedList<String[]>();
	private final HttpServer server;

	public HttpPeer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/**
	 * The port is only known once the server has started, so URLs are built on demand.
	 */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public synchronized void answer(int status, String type, String body) {
		answers.add(new String[] { String.valueOf(status), type, body });
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Request request = new Request();
		request.method = ex.getRequestMethod();
		request.uri = ex.getRequestURI().toString();
		request.type = ex.getRequestHeaders().getFirst("Content-Type");
		// ISO-8859-1 maps every byte to one char, so the body's bytes come through unchanged for
		// comparison.
		request.body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
		requests.add(request);
		String[] reply;
		// Holds the same lock as answer, so a reply queued at the same moment is neither lost nor
		// taken twice; replies go out first in, first out.
		synchronized (this) {
			reply = answers.isEmpty() ? new String[] { "404", "text/plain", "none" } : answers.removeFirst();
		}
		byte[] data = reply[2].getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", reply[1]);
		// The length sent is the UTF-8 byte count, not the char count, so non-ASCII bodies get the
		// right Content-Length.
		ex.sendResponseHeaders(Integer.parseInt(reply[0]), data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	/** "k=v&k2=v2" 解码成表 */
	public static Map<String, String> form(String s) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// Every pair needs an '='; only the first one splits key from value, so "a=b=c" gives a →
		// "b=c", and a later duplicate key wins.
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			params.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return params;
	}

	/** 记下回调："prepare"、"error CODE"、"completing"、"complete"，以及传来的对象 */
	public static class Recorder<T> implements DataListener, SimpleHttpListener<T> {
		public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		public final List<Object> values = Collections.synchronizedList(new ArrayList<Object>());
		/**
		 * Only the latest values are kept; progress callbacks are not events and do not count
		 * toward await.
		 */
		public long progress, total;

		private void add(String event, Object value) {
			events.add(event);
			values.add(value);
		}

		/** 等到有 n 个回调，其间让主线程的消息跑起来 */
		public void await(int n) throws InterruptedException {
			// Up to 500 rounds of about 10 ms, so about 5 s; it returns without failing, and the
			// caller's assertions catch a timeout.
			for (int i = 0; i < 500 && events.size() < n; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}

		/**
		 * Throws if no event has been recorded yet.
		 */
		public String last() {
			return events.get(events.size() - 1);
		}

		public Object lastValue() {
			return values.get(values.size() - 1);
		}

		@Override
		public void onPrepare() {
			add("prepare", null);
		}

		@Override
		public void onProgress(long progress, long total) {
			this.progress = progress;
			this.total = total;
		}

		@Override
		public void onCompleting(Object resultData) {
			add("completing", resultData);
		}

		@Override
		public void onComplete(Object resultData) {
			add("complete", resultData);
		}

		@Override
		public void onError(int code, Throwable error, Object errorMsg) {
			add("error " + code, errorMsg);
		}

		@Override
		public void onCancel() {
			add("cancel", null);
		}

		@Override
		public void onCompleting(int total, List<T> datas) {
			add("completing", datas);
		}

		@Override
		public void onComplete(int total, List<T> datas) {
			// The event name carries the total, and the list is copied so that later changes by
			// the caller don't alter the record.
			add("complete " + total, new ArrayList<T>(datas));
		}
	}
}
