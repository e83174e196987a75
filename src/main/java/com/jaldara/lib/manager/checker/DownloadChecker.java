/*
 * DownloadManagerImpl.start calls this before queuing when force is true; a non-null result is
 * reported as ERROR_CHECK and the item is not queued.
 */
package com.jaldara.lib.manager.checker;

import android.content.Context;

import com.jaldara.lib.datainterface.domain.Downloadable;
import com.jaldara.lib.manager.DownloadManager;

/**
 * 下载开始前的检查；返回 null 表示通过
 */
public interface DownloadChecker {
	CheckErrorStatus check(Context context, Downloadable item, DownloadManager manager);
}
