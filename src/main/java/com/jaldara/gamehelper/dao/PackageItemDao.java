/*
 * Builds the list of user-installed apps, other than this app itself, as PackageItem objects and
 * keeps it in step with an adapter, a DataView and an ItemLoadListener. first() starts
 * PackagetLoadTask. Its onPreExecute empties the list and shows the loading view; doInBackground
 * fills the list either from the Session's PackageMemCache, once the static isLoaded flag is set,
 * or from the PackageManager while filling that cache; onPostExecute reports success or error.
 * removeItem finds an entry on a worker thread and removes it on the UI thread. Set the listener
 * before first(), since the task calls it without a null check.
 */
package com.jaldara.gamehelper.dao;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jaldara.gamehelper.ControllerFactory;
import com.jaldara.gamehelper.Session;
import com.jaldara.gamehelper.config.Constants;
import com.jaldara.lib.common.utils.GeneralUtils;
import com.jaldara.lib.common.utils.PreferencesUtils;
import com.jaldara.lib.common.utils.ScrollCallback;
import com.jaldara.lib.datainterface.dao.ItemDao;
import com.jaldara.lib.datainterface.domain.PackageItem;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.common.DataView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PackageItemDao implements ItemDao<PackageItem> {
    public interface ItemLoadListener {
        void onPepare();

        void onLoaded();

        void onError();
    }

    /**
     * Wrapped in a synchronized list by the constructor, because the load task adds to it on a
     * background thread while the UI thread reads, clears and removes; iterating it still needs a
     * synchronized block on the list itself.
     */
    private List<PackageItem> items = new ArrayList<PackageItem>();

    private BaseAdapter adapter;

    private DataView dataView;

    /**
     * Keeps first() from starting a second task: set in onPreExecute and doInBackground, cleared
     * in onPostExecute, onCancelled, clear() and first(true).
     */
    private AtomicBoolean isLoading;

    private ItemLoadListener listener;
    
    private Activity context;
    
    @Override
    public void setUrl(String url) {

    }

    public PackageItemDao(DataView dataView, Activity context) {
        this.dataView = dataView;
        this.context = context;
        items = Collections.synchronizedList(items);
        isLoading = new AtomicBoolean(false);
    }

    public void setListener(ItemLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPageSize(int pageSize) {

    }

    /**
     * Looks up the first entry with this package name off the UI thread and hands it to
     * removeInMainThread; when nothing matches, nothing changes.
     */
    public void removeItem(String packageName) {
        new Thread() {
            
            @Override
            public void run() {
                try {
                    PackageItem deleteItem = null;
                    // the load task may be adding to the list meanwhile
                    synchronized (items) {
                        for (PackageItem item : items) {
                            if (item.getPackageName().equals(packageName)) {
                                deleteItem = item;
                                break;
                            }
                        }
                    }
                    if (deleteItem != null) {
                        removeInMainThread(deleteItem);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**
     * The removal and the adapter notification both run on the UI thread, so the adapter is told
     * about the change in the same step that makes it.
     */
    private void removeInMainThread(final PackageItem item) {
        context.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    items.remove(item);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    @Override
    public void loadImageView(int pos, String url, Object id, ScrollCallback callback, ImageView view) {

    }

    /**
     * Returns null when the package is no longer installed or the lookup fails in any other way.
     */
    public Drawable getIcon(PackageItem item) {
        Drawable icon = null;
        try {
            icon = context.getPackageManager().getApplicationIcon(item.getPackageName());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return icon;
    }
    
    public int getCategoryCount() {
        return items.size();
    }

    @Override
    public synchronized void first() {
        if (!isLoading.get()) {
            new PackagetLoadTask().execute();
        }
    }

    @Override
    public void first(boolean clear) {
        // Clearing the flag lets a new task start even while one is running; the earlier task is
        // not cancelled and keeps adding to the same list.
        if (clear) {
            isLoading.set(false);
        }
        first();
    }

    @Override
    public void next() {

    }

    @Override
    public void next(boolean clear) {

    }

    @Override
    public void setRefresh(boolean isRefresh) {

    }

    @Override
    public void setCurrentPage(int currentPage) {

    }

    @Override
    public boolean isLoadCount() {
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getTotalCount() {
        return 0;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public PackageItem getItem(int location) {
        return items.get(location);
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Returns the live synchronized list, not a copy, so callers that iterate it must hold its
     * lock.
     */
    public List<PackageItem> getItems() {
        return items;
    }

    /**
     * Leaves the shared PackageMemCache and any running task alone, so the next first() may refill
     * from the cache.
     */
    @Override
    public void clear() {
        items.clear();
        isLoading.set(false);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns 1 on success and 3 on any failure; onPostExecute treats every value other than 1 as
     * an error.
     */
    private final class PackagetLoadTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onCancelled() {
            isLoading.set(false);
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (result == 1) {
                    listener.onLoaded();
                    if (dataView != null) {
                        dataView.showContentView();
                    }
                } else {
                    listener.onError();
                    if (dataView != null) {
                        dataView.showErrorView();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block clears the flag even when the listener or view throws, and the
                // adapter is notified afterwards so it redraws with the list as loaded.
                isLoading.set(false);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the list is emptied and the adapter
            // told before any new item arrives.
            try {
                listener.onPepare();
                isLoading.set(true);
                items.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (dataView != null) {
                    dataView.showLoadingView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                Iterator<String> itr;
                PackageItem item;
                PackageManager pm;
                List<PackageInfo> infos;
                isLoading.set(true);
                // Once any load has filled the cache, later loads copy its entries instead of
                // querying the PackageManager again; the items are then sorted by PackageItem's
                // own ordering.
                if (PackageMemCache.isLoaded.get()) {
                    itr = Session.getInstance().getmPackageMemCache().keys().iterator(); 
                    while (itr.hasNext()) {
                        item = Session.getInstance().getmPackageMemCache().get(itr.next());
                        items.add(item);
                    }
                    Collections.sort(items);
                    return 1;
                }
                pm = context.getPackageManager();
                infos = pm.getInstalledPackages(0);
                // The preference defaults to true, so only the first load ever passes true to
                // queryAllBackup; it is stored as false right after.
                boolean isFirst = PreferencesUtils.loadPrefBoolean(context, Constants.update,true);
                ControllerFactory fatotry = ControllerFactory.getInstance();
                List<SaveFile> saveFiles = fatotry.getSaveFileDao().queryAllBackup(isFirst);
                if (isFirst) {
                    PreferencesUtils.savePrefBoolean(context, Constants.update, false);
                }
                for (PackageInfo info : infos) {
                    try {
                        // Skips apps with the system flag set in their flags bitmask.
                        if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                            if (!info.applicationInfo.packageName.equals(context.getPackageName())) {
                                item = initPackageItem(pm, info, saveFiles);
                                if (item != null) {
                                    items.add(item);
                                    Session.getInstance().getmPackageMemCache()
                                            .put(item.getPackageName(), item);
                                }                               
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                Collections.sort(items);
                // The flag is static and set only after every item is in the cache, so later tasks
                // in any PackageItemDao instance take the cache path.
                PackageMemCache.isLoaded.set(true);
                return 1;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return 3;
        }
    }

    /** the bytes of a file, or of all files below a directory */
    private static long length(File file) {
        File[] files = file.listFiles();
        long length = files == null ? file.length() : 0;
        for (int i = 0; files != null && i < files.length; i++) {
            length += length(files[i]);
        }
        return length;
    }

    private boolean isBackup(List<SaveFile> saveFiles, String packageName) {
        for (SaveFile sf : saveFiles) {
            if (sf.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The size is the APK file length plus the files in the app's data and obb directories on
     * external storage.
     */
    private PackageItem initPackageItem(PackageManager pm, PackageInfo info, List<SaveFile> saveFiles) {
        PackageItem item = new PackageItem();
        item.setAppName(info.applicationInfo.loadLabel(pm).toString());
        item.setPackageName(info.packageName);
        item.setVersionCode(info.versionCode);
        item.setVersionName(info.versionName);
        File file = new File(info.applicationInfo.sourceDir);
        // Starts from the APK length, then adds external data further down when the card is
        // mounted.
        item.setSize(file.length());
        if (GeneralUtils.isSDCardMouted()) {
            String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/android/";
            String exPath = sdpath + "data/" + item.getPackageName();
            String exObbPath = sdpath + "obb/" + item.getPackageName();
            File dir = new File(exPath);
            File obbdir = new File(exObbPath);
            // Either directory may be missing; length() then contributes 0 for it.
            if (dir.exists() || obbdir.exists()) {
                item.setSize(item.getSize() + length(dir) + length(obbdir));
            }
            // 顺便把是不是已备份的产物也取出来
            for (SaveFile sf : saveFiles) {
                // When several save files match, the last one in the list decides the operate
                // time; without a mounted card no backup state is set.
                if (sf.getPackageName().equals(item.getPackageName())) {
                    item.setHasDataPackage(true);
                    item.setOperateTime(sf.getDateTimeMillis());
                }
            }
        }
        int locationFlag = getInstallLocationFlag();
        // -1 means the flag could not be read, so the item is marked 0; otherwise 1 is stored when
        // that bit is set in the app's flags.
        if (locationFlag == -1) {
            item.setInstallLocation(0);
        } else {
            if ((info.applicationInfo.flags & locationFlag) != 0) {
                item.setInstallLocation(1);
            } else {
                item.setInstallLocation(0);
            }
        }
        return item;
    }

    /**
     * Sums file lengths below a directory; dir must be a readable directory, because a null from
     * listFiles() makes the loop throw.
     */
    public long getFileSize(File dir) throws Exception {
        long size = 0;
        File flist[] = dir.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSize(flist[i]);
            } else {
                size = size + flist[i].length();
            }
        }
        return size;
    }

    private int getInstallLocationFlag() {
        int flagLocation = -1;
        try {
            // Reads the public static field by name through reflection, so a platform without it
            // falls into the catch and gets -1.
            Field field = ApplicationInfo.class.getField("FLAG_EXTERNAL_STORAGE");
            flagLocation = (Integer) field.get(null);
        } catch (Throwable e) {
        	e.printStackTrace();
        	flagLocation = -1;
        }
        return flagLocation;
    }
}
