/*
 * Install queue contract for ManagerBean items: enqueue with install, cancel with stop, ask for
 * waiting or running state, follow events through listeners, and read a package manifest with
 * parseGPK.
 */
package com.jaldara.lib.manager;

import com.jaldara.lib.gpk.domain.Mainifest;
import com.jaldara.lib.newgpk.NewInstallListener;

public interface InstallManager {
	void registerListener(NewInstallListener<ManagerBean> l);

	void unregisterListener(NewInstallListener<ManagerBean> l);

	void install(ManagerBean item);

	void stop(ManagerBean item);

	boolean isWait(ManagerBean item);

	boolean isRunning(ManagerBean item);

	void notifyData();

	int getRunningCount();

	Mainifest parseGPK(ManagerBean item);

	void runWaitItems();
}
