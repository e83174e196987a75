/*
 * Checks whether a download may start and returns the first failing precondition as a
 * CheckErrorStatus, or null when every check passes or the item is not a GameItem. check runs the
 * static probes in a fixed order: network, storage mounted, and then free space on whichever
 * storage holds the configured download path. Only for games that require Google Play, it then
 * checks for the Play store package, a gmail account and the background data setting. Each probe
 * catches its own exceptions and returns a boolean. Most failed lookups therefore become a failed
 * check, but an error while measuring space lets that step pass.
 */
package com.jaldara.lib.manager.checker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.TextUtils;

import com.jaldara.lib.common.utils.GeneralUtils;
import com.jaldara.lib.config.ConfigConstants;
import com.jaldara.lib.config.MzwConfig;
import com.jaldara.lib.datainterface.domain.Downloadable;
import com.jaldara.lib.datainterface.domain.GameItem;
import com.jaldara.lib.manager.DownloadManager;

public class DownloadCheckerImpl implements DownloadChecker {

    @Override
    public CheckErrorStatus check(Context mContext, Downloadable mDownload,
            DownloadManager manager) {
        // null means no problem was found; it stays null for a Downloadable that is not a
        // GameItem, so such items are never blocked here.
        CheckErrorStatus error = null;

        if (mDownload instanceof GameItem) {
            GameItem game = (GameItem) mDownload;

            // do/while(false) lets each break skip the remaining checks, so only the first failure
            // is reported; with no network and no storage the result is NETWORK_DISABLE.
            do {
                if (!checkNetworkEnable(mContext)) {
                    error = CheckErrorStatus.NETWORK_DISABLE;
                    break;
                }

                if (!checkSDCardEnable(mContext)) {
                    error = CheckErrorStatus.SDCARD_UNMOUNTED;
                    break;
                }

                if (!checkSDCardMemorySize(mContext, game, manager)) {
                    error = CheckErrorStatus.SDCARD_UNENOUGH;
                    break;
                }

                // The three Google checks run only when getRequireGooglePlay() is exactly 1; any
                // other value skips them.
                if (game.getRequireGooglePlay() == 1) {

                    if (!haveGooglePlay(mContext)) {
                        error = CheckErrorStatus.REQUIRED_GOOGLEPLAY;
                        break;
                    }

                    if (!checkGoogleAccountLogoned(mContext)) {
                        error = CheckErrorStatus.REQUIRED_ACCOUNT_GOOGLE;
                        break;
                    }

                    if (!openedBackgroundDataSetting(mContext)) {
                        error = CheckErrorStatus.REQUIRED_BACKGROUNDDATA;
                        break;
                    }

                }

            } while (false);

        }

        return error;
    }

    /**
     * Reads the system-wide background data flag; any exception, such as a null service, leaves
     * flag false, which check reports as REQUIRED_BACKGROUNDDATA.
     */
    private static boolean openedBackgroundDataSetting(Context ctx) {
        boolean flag = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            flag =  cm.getBackgroundDataSetting();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return flag;

    }

    private static boolean checkGoogleAccountLogoned(Context mContext) {
        try{
            AccountManager accountManager = AccountManager.get(mContext);
            Account []accounts = accountManager.getAccounts();

            for (Account ac : accounts) {
                if (ac.name.contains("@gmail.com")) {
                    return true;
                }
            }
        }catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * getPackageInfo throws when the package is not installed; the empty catch turns that into
     * false.
     */
    private static boolean haveGooglePlay(Context ctx) {
        boolean installed = false;
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(
                    "com.android.vending", 0);
            installed = (info!=null);
        } catch (Exception e) {
        }
        return installed;
    }

    private static boolean checkNetworkEnable(Context mContext) {
        return GeneralUtils.isNetworkEnable(mContext);
    }

    private static boolean checkSDCardEnable(Context mContext) {
        return GeneralUtils.isSDCardMouted();
    }
    
    
    /**
     * True only when a card path is known and the configured download path contains it, e.g. card
     * "/storage/ext" and download path "/storage/ext/games" gives true.
     */
    public static boolean isDownloadInExSdcard(Context mContext){
    	
    	String exsdcardPath = GeneralUtils.getExternalSDCard(mContext);
    	String downloadPath = (String) MzwConfig.getInstance().getValue(ConfigConstants.SETTINGS_PATH_DOWNLOAD.getKey());
    	
    	return !TextUtils.isEmpty(exsdcardPath) && downloadPath.contains(exsdcardPath);
    }

    /**
     * Reports enough space when the item is not a GameItem or when any Throwable occurs, so only a
     * successful measurement can block a download.
     */
    private static boolean checkSDCardMemorySize(Context mContext, Downloadable mDownload,
            DownloadManager manager) {

        boolean sufficientMemorySize = true;

        try {
            if (!(mDownload instanceof GameItem)) {
                return sufficientMemorySize;
            }

            GameItem game = (GameItem) mDownload;

            String exsdcardPath = GeneralUtils.getExternalSDCard(mContext);
            String downloadPath = (String) MzwConfig.getInstance().getValue(ConfigConstants.SETTINGS_PATH_DOWNLOAD.getKey());
            String downloadSDCard = null;
            // Measures the card when the download path lies on it; otherwise, or when no card is
            // known, it measures primary external storage.
            if(!TextUtils.isEmpty(exsdcardPath) ){
	        	if(downloadPath.contains(exsdcardPath)){
	        		downloadSDCard = exsdcardPath;
	        	}else{
	        		downloadSDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
	        	}
	        }else{
	        	downloadSDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
	        }
            
            long sdMemorySize = GeneralUtils.getAvailableMemorySize(downloadSDCard);

            // The comparison is >=, so equal values count as too little space: a size of 500 with
            // 500 available fails.
            if (game.getSize() >= sdMemorySize) {
                sufficientMemorySize = false;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sufficientMemorySize;
    }

}
