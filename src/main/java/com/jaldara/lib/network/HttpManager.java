package com.jaldara.lib.network;

import android.os.AsyncTask;

/**
 * 发出请求：每个请求一个 HttpAsyncTask，在 AsyncTask 的线程池上并行
 */
public class HttpManager {

	/**
	 * @param type -1 GET，-3 POST(request 须为 PostExecuteRequest)
	 * @return 进行中的任务，abortHttpClient 可中止它
	 */
	public static HttpAsyncTask execute(int type, ExecuteRequest request) {
		HttpAsyncTask task = new HttpAsyncTask(type, request);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}
}
