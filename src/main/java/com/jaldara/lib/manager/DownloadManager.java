/*
 * Declares the contract of a download manager. It is set up once through init with a database
 * provider, a checker and options, and torn down with release. Items live either in a download
 * list or a history list. Each list can be read by item or by index, history also by key, with
 * counts for both lists and for running items. Callers drive transfers with start, cancel and
 * stop, and follow them through wrapper listeners. They can also change the concurrency limit,
 * update rate and download path.
 */
package com.jaldara.lib.manager;

import com.jaldara.lib.datainterface.databases.DatabaseProvider;
import com.jaldara.lib.datainterface.domain.Downloadable;
import com.jaldara.lib.manager.checker.DownloadChecker;
import com.jaldara.lib.manager.domain.DownloadOptions;
import com.jaldara.lib.manager.listener.DownloadWraperListener;

import java.util.List;

public interface DownloadManager {
	void init(DatabaseProvider dp, DownloadChecker checker, DownloadOptions op);

	boolean isInited();

	void release();

	boolean isExists(Downloadable item);

	boolean isDownloadItem(Downloadable item);

	boolean isHistoryItem(Downloadable item);

	int getRunningCount();

	void registerWrapListener(DownloadWraperListener listener);

	void unregisterWrapListener(DownloadWraperListener listener);

	void unregisterAllListener();

	void start(Downloadable item, boolean force);

	void start(Downloadable item);

	void cancel(Downloadable item);

	void stop(Downloadable item);

	void stopAll();

	void addHistory(Downloadable item);

	void deleteHistory(ManagerBean item);

	boolean haveHistoryItem(String key);

	ManagerBean getHistoryItem(String key);

	int getCount();

	int getVersion();

	void setVersion(int version);

	DownloadStatus getStatus(Downloadable item);

	int getHistoryCount();

	int getDownloadCount();

	ManagerBean getDownloadBean(Downloadable bean);

	ManagerBean getHistoryBean(Downloadable bean);

	ManagerBean getDownloadBeanByIndex(int index);

	ManagerBean getHistoryBeanByIndex(int index);

	ManagerBean getRunningItem(int i);

	void runWaitItems();

	void changeLimit(int limit);

	void setUpdateRate(long rate);

	void changeDownloadPath(String path);

	List<ManagerBean> getNetErrorTask();

}
