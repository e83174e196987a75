/*
 * Runs one ExecuteRequest on an AsyncTask. onPreExecute calls onPrepare. doInBackground connects,
 * writes a POST body for type POST, reads the whole reply, decodes it with the Content-Type
 * charset, parses it into the request's out values and then calls onCompleting on the background
 * thread. onPostExecute then calls onComplete, or onError with the code, throwable and message
 * stored by fail; upload progress goes out through onProgressUpdate. abortHttpClient may be called
 * from another thread and works through the volatile connection and aborted fields.
 */
package com.jaldara.lib.network;

import android.os.AsyncTask;

import com.jaldara.lib.common.utils.DataListener;
import com.jaldara.lib.datainterface.domain.ResponseResult;
import com.jaldara.lib.network.parser.DataParser;
import com.jaldara.lib.xml.exception.ConvertException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 经 HttpURLConnection 发一次请求(也就走 JVM 的 http.proxyHost/http.proxyPort)，按答复的
 * Content-Type 解析到 request 的 out 附加值，并依次调用 request 的 DataListener
 */
public class HttpAsyncTask extends AsyncTask<Void, Long, Boolean> {

	/** HttpManager.execute 的 type：-1 GET，-3 POST */
	static final int POST = -3;

	private final int type;

	private final ExecuteRequest request;

	/**
	 * volatile lets abortHttpClient, running on another thread, see the connection that
	 * doInBackground stores.
	 */
	private volatile HttpURLConnection connection;

	private volatile boolean aborted;

	/**
	 * Written by fail on the background thread and read in onPostExecute.
	 */
	private int errorCode;

	private Throwable error;

	private Object errorMsg;

	HttpAsyncTask(int type, ExecuteRequest request) {
		this.type = type;
		this.request = request;
	}

	/**
	 * 断开连接：进行中的请求以 onError(HttpError.NETWORK) 结束
	 */
	public void abortHttpClient() {
		// The flag is set before the connection is read, so an abort that comes before the
		// connection is stored is still seen by the check after connect.
		aborted = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	@Override
	protected void onPreExecute() {
		request.getListener().onPrepare();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		HttpURLConnection conn = null;
		String contentType = null;
		try {
			conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			// The connection is stored before connecting, so an abort can disconnect it during
			// connect or while reading.
			connection = conn;
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			List<Object> body = null;
			if (type == POST) {
				// With type POST the request must be a PostExecuteRequest; otherwise the cast
				// throws, and the catch reports HttpError.UNKNOWN.
				body = prepareBody(conn, ((PostExecuteRequest) request).getPostRequest());
			}
			conn.connect();
			// abortHttpClient 在连上之前调用时 disconnect 还断不了它
			if (aborted) {
				throw new IOException("aborted");
			}
			if (body != null) {
				writeBody(conn, body);
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// A non-200 status is stored as the error code together with the response message,
				// and the body is not read. errorCode can therefore be an HTTP status or an
				// HttpError value.
				return fail(status, null, conn.getResponseMessage());
			}
			contentType = conn.getContentType();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			// For example, "text/xml; charset=GBK" is decoded as GBK; with no charset parameter,
			// UTF-8 is used.
			String raw = new String(out.toByteArray(), charset(contentType));
			parse(request, contentType, raw, (Class<?>) request.getInExtends("class"),
					(String) request.getInExtends("countTag"));
			// Runs on the background thread; onComplete follows on the UI thread through
			// onPostExecute.
			request.getListener().onCompleting(request);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			// 被 abortHttpClient 断开时连接可能抛出各种异常
			return fail(aborted ? HttpError.NETWORK : errorCode(e, contentType), e, e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Returns false so that callers can return its result directly from doInBackground.
	 */
	private Boolean fail(int code, Throwable e, Object msg) {
		errorCode = code;
		error = e;
		errorMsg = msg;
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		// values[0] is the number of bytes sent so far and values[1] the total body length, both
		// from writeBody.
		request.getListener().onProgress(values[0], values[1]);
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		DataListener listener = request.getListener();
		if (ok) {
			listener.onComplete(request);
		} else {
			listener.onError(errorCode, error, errorMsg);
		}
	}

	@Override
	protected void onCancelled() {
		// AsyncTask calls this only after cancel(), and then onPostExecute does not run;
		// abortHttpClient does not cancel the task and ends in onError.
		request.getListener().onCancel();
	}

	/**
	 * 设好方法与请求头，给出请求体的各段(byte[] 或 File)：没有文件时发
	 * application/x-www-form-urlencoded，否则发 multipart/form-data
	 */
	private List<Object> prepareBody(HttpURLConnection conn, PostRequest post) throws IOException {
		List<Object> parts = new ArrayList<Object>();
		Map<String, PostRequest.PostContent> files = post.getBinaryParameter();
		if (files == null) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// With no file map, the whole body is a single urlencoded byte part.
			parts.add(request.toString().getBytes("UTF-8"));
		} else {
			String boundary = "----jaldara" + System.currentTimeMillis();
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			Map<String, String> texts = post.getPostParameter();
			if (texts != null) {
				for (Map.Entry<String, String> e : texts.entrySet()) {
					// Each text field is written as a boundary line, a Content-Disposition header,
					// a blank line, the value and a CRLF.
					parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
				}
			}
			for (Map.Entry<String, PostRequest.PostContent> e : files.entrySet()) {
				File file = e.getValue().getFile();
				parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
						+ e.getValue().getContentType() + "\r\n\r\n").getBytes("UTF-8"));
				// The File object itself is stored and streamed later in writeBody, between its
				// header part and a CRLF.
				parts.add(file);
				parts.add("\r\n".getBytes("UTF-8"));
			}
			// The closing boundary carries the extra trailing "--".
			parts.add(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Fixed-length mode needs the exact total before writing, so files must not change size
		// between prepareBody and writeBody.
		conn.setFixedLengthStreamingMode(length(parts));
		return parts;
	}

	private static long length(List<Object> parts) {
		long total = 0;
		for (Object part : parts) {
			// Parts are only byte[] or File; any other type would fail the cast.
			total += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
		}
		return total;
	}

	/** 写出请求体，每写出一块，onProgress 报告已发送的字节数 */
	private void writeBody(HttpURLConnection conn, List<Object> parts) throws IOException {
		// For example, a 100-byte header, a 1000-byte file, a 2-byte CRLF and a 50-byte trailer
		// give a total of 1152. Progress is reported at 100, after each file chunk up to 1100,
		// then at 1102 and 1152.
		long total = length(parts);
		OutputStream out = conn.getOutputStream();
		long sent = 0;
		byte[] buf = new byte[8192];
		for (Object part : parts) {
			if (part instanceof byte[]) {
				out.write((byte[]) part);
				sent += ((byte[]) part).length;
				publishProgress(sent, total);
			} else {
				InputStream in = new FileInputStream((File) part);
				try {
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
						sent += n;
						publishProgress(sent, total);
					}
				} finally {
					in.close();
				}
			}
		}
		// Closing the output stream ends the body before getResponseCode is called.
		out.close();
	}

	/**
	 * 把答复放进 request 的 out 附加值："result" 原文，有 clazz 时 "datas" 数据行、"count" 总数。
	 * contentType 决定解析器(DataParserFactory，缺省 XML)
	 */
	public static void parse(ExecuteRequest request, String contentType, String raw, Class<?> clazz,
			String countTag) throws ConvertException {
		// The raw text is always stored, even when no class is given.
		request.putOutExtends("result", raw);
		if (clazz != null) {
			// mimeType strips the parameters, so "application/json; charset=utf-8" selects the
			// parser for "application/json".
			ResponseResult<?> result = DataParser.DataParserFactory.getParser(mimeType(contentType))
					.parse(raw, clazz, countTag);
			request.putOutExtends("datas", result.getRows());
			request.putOutExtends("count", result.getTotal());
		}
	}

	/** 异常对应的 HttpError 错误码 */
	public static int errorCode(Throwable e, String contentType) {
		// UnknownHostException, ConnectException and SocketTimeoutException all extend
		// IOException, so they must be tested before the general IOException branch.
		if (e instanceof UnknownHostException) {
			return HttpError.UNKNOWN_HOST;
		} else if (e instanceof ConnectException) {
			return HttpError.CONNECT;
		} else if (e instanceof SocketTimeoutException) {
			return HttpError.TIMEOUT;
		} else if (e instanceof IOException) {
			return HttpError.NETWORK;
		} else if (e instanceof ConvertException) {
			// A ConvertException from a JSON reply maps to RESPONSE_DECODE; any other type,
			// including a missing Content-Type, maps to XML_DECODE.
			return DataParser.TYPE_JSON.equals(mimeType(contentType)) ? HttpError.RESPONSE_DECODE
					: HttpError.XML_DECODE;
		}
		return HttpError.UNKNOWN;
	}

	private static String mimeType(String contentType) {
		// Returns null for a missing Content-Type; otherwise the lowercase media type without its
		// parameters.
		return contentType == null ? null : contentType.split(";")[0].trim().toLowerCase();
	}

	private static String charset(String contentType) {
		if (contentType != null) {
			for (String param : contentType.split(";")) {
				param = param.trim();
				if (param.toLowerCase().startsWith("charset=")) {
					// Skips the eight characters of "charset=" and removes quotes, so
					// charset="utf-8" gives utf-8; only the first charset parameter is used.
					return param.substring(8).replace("\"", "");
				}
			}
		}
		return "UTF-8";
	}
}
