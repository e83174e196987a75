/*
 * Runs backup, restore and backup-deletion jobs for a save file on one background thread and
 * reports their outcome to an AsyncListener through an Android Handler. Each job method stores the
 * listener, calls onStart on the caller's thread, then queues the work: pack or unpack through the
 * lazily built middleware, or a delete through the DAO. The two inner listeners turn middleware
 * callbacks into throttled progress, config, success, failure and cancel events, which wrap posts
 * as Messages; mHandler then calls the stored listener. A single listener field is shared, so
 * starting a new job redirects events still queued from an earlier one.
 */
package com.jaldara.libs.controller.impl;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import com.jaldara.lib.savefile.domain.Configuration;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.savefile.model.SaveFileDecodelistener;
import com.jaldara.lib.savefile.model.SaveFileEncodelistener;
import com.jaldara.lib.savefile.options.ModelOptions;
import com.jaldara.libs.constans.BackupError;
import com.jaldara.libs.controller.SaveFileAIDLMiddleware;
import com.jaldara.libs.controller.SaveFileController;
import com.jaldara.libs.controller.listeners.AsyncBeanInfo;
import com.jaldara.libs.controller.listeners.AsyncListener;
import com.jaldara.libs.dao.SaveFileDao;
import com.jaldara.libs.dao.impl.SaveFileDaoImp;
import com.jaldara.libs.db.SaveFileDatabaseHelper;

import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("HandlerLeak")
public class SaveFileControllerImp implements SaveFileController<SaveFile> {

    /**
     * Set by each job method and by setListener, and read only when mHandler handles a message. It
     * therefore receives the events of whichever job set it last.
     */
    private AsyncListener<SaveFile> listener = null;

    private SaveFileAIDLMiddleware controller = null;

    private SimpleSaveFileEncodelistener simpleSaveFileEncodelistener = null;

    private SimpleSaveFileDecodelistener simpleSaveFileDecodeListener = null;

    private SaveFileDao saveFileDao = null;

    /**
     * A single worker thread, so pack, unpack and delete jobs run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Message.what codes used between wrap and mHandler. They are distinct negatives, so each maps
     * to exactly one case in both switches.
     */
    private static final int INITCONFIG = -1116;

    private static final int CANCEL = -1115;

    private static final int FAILURE = -1114;

    private static final int SUCCESS = -1113;

    private static final int LOADING = -1112;

    /**
     * The progress fraction a step must exceed before it is reported: 0.01, or one percent of the
     * total count.
     */
    private static final float progressStep = 0.01F;

    /**
     * Built on first use, usually on the executor thread. It takes the default ModelOptions and
     * the context held by the SaveFileDatabaseHelper singleton, so that helper must already have a
     * context.
     */
    public SaveFileAIDLMiddleware getController() {
        if (controller == null) {
            controller = new SaveFileAIDLMiddleware(ModelOptions.getDefault(),
                    SaveFileDatabaseHelper.getInstance().getContext());
        }
        return controller;
    }

    public SaveFileDao getSaveFileDao() {
        if (saveFileDao == null) {
            saveFileDao = new SaveFileDaoImp();
        }
        return saveFileDao;
    }

    public SimpleSaveFileEncodelistener getEncodelistener() {
        if (simpleSaveFileEncodelistener == null) {
            simpleSaveFileEncodelistener = new SimpleSaveFileEncodelistener();
        }
        return simpleSaveFileEncodelistener;
    }

    public SimpleSaveFileDecodelistener getDecodelistener() {
        if (simpleSaveFileDecodeListener == null) {
            simpleSaveFileDecodeListener = new SimpleSaveFileDecodelistener();
        }
        return simpleSaveFileDecodeListener;
    }

    @Override
    public void restoreSaveFile(final SaveFile sf,
                                AsyncListener<SaveFile> listener) {
        this.listener = listener;
        // onStart runs synchronously on the calling thread before the job is queued, so the
        // listener sees it before any Handler event from this job.
        listener.onStart();
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                getController().unpack(sf, getDecodelistener());
            }
        });
    }

    @Override
    public void backupSaveFile(final SaveFile sf,
                               AsyncListener<SaveFile> listener) {

        this.listener = listener;
        listener.onStart();
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                getController().pack(sf, getEncodelistener());
            }
        });
    }

    @Override
    public void deleteBackup(final SaveFile sf,
                             AsyncListener<SaveFile> listener) {
        this.listener = listener;
        listener.onStart();
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    getSaveFileDao().deleteBackup(sf);
                    // Success carries the same SaveFile that was passed in, because the DAO call
                    // returns nothing.
                    wrap(SUCCESS, sf, null);
                } catch (SQLException e) {
                    e.printStackTrace();
                    AsyncBeanInfo infoBean = new AsyncBeanInfo();
                    infoBean.strMsg = "数据库错误！";
                    infoBean.throwable = e;
                    // Only SQLException is caught here; it is reported with a fixed message plus
                    // the exception itself.
                    wrap(FAILURE, null, infoBean);
                }
            }
        });
    }

    /**
     * Message.obtain plus sendToTarget queues the event on mHandler's looper, which moves it off
     * the worker thread. SUCCESS carries the SaveFile, FAILURE and LOADING carry the info bean,
     * and CANCEL and INITCONFIG carry nothing. Any other what value is silently dropped.
     */
    public void wrap(int what, SaveFile sf, Parcelable info) {
        switch (what) {
            case SUCCESS:
                Message.obtain(mHandler, SUCCESS, sf).sendToTarget();
                break;
            case FAILURE:
                Message.obtain(mHandler, FAILURE, info).sendToTarget();
                break;
            case CANCEL:
                Message.obtain(mHandler, CANCEL).sendToTarget();
                break;
            case LOADING:
                Message.obtain(mHandler, LOADING, info).sendToTarget();
                break;
            case INITCONFIG:
                Message.obtain(mHandler, INITCONFIG).sendToTarget();
                break;
        }
    }

    public class SimpleSaveFileEncodelistener implements
            SaveFileEncodelistener {

        /**
         * Count at the last report. The getter reuses one instance, so each backup starts it again
         * at 0 (onInitConfig).
         */
        long lastReported = 0;

        public SimpleSaveFileEncodelistener() {
        }

        @Override
        public void onPacking(long tempCount, long count) {
            // Example: count 10000, lastReported 0 first reports at tempCount 101 (0.0101 > 0.01). With
            // count 0 the float division gives Infinity or NaN rather than throwing.
            if (((float) (tempCount - lastReported) / count) > progressStep) {
                AsyncBeanInfo infoBean = new AsyncBeanInfo();
                infoBean.current = tempCount;
                infoBean.count = count;
                wrap(LOADING, null, infoBean);
                lastReported = tempCount;
            }
            // The final call is reported even when less than one percent has passed since the last
            // report, so the listener always sees current equal to count. If both conditions hold,
            // the same values are posted twice.
            if (tempCount == count) {
                AsyncBeanInfo infoBean = new AsyncBeanInfo();
                infoBean.current = tempCount;
                infoBean.count = count;
                wrap(LOADING, null, infoBean);
                lastReported = tempCount;
            }
        }

        @Override
        public void onInitConfig() {
            lastReported = 0;
            wrap(INITCONFIG, null, null);
        }

        @Override
        public void onComplete(SaveFile config) {
            wrap(SUCCESS, config, null);
        }

        @Override
        public void onError(int code) {
            AsyncBeanInfo infoBean = new AsyncBeanInfo();
            // throwable stays null here; only the looked-up message, which may be null for an
            // unlisted code, reaches the listener.
            infoBean.strMsg = BackupError.errorDict.get(code);
            wrap(FAILURE, null, infoBean);
        }

        @Override
        public void onCancel() {
            wrap(CANCEL, null, null);
        }

    }

    public class SimpleSaveFileDecodelistener implements
            SaveFileDecodelistener {

        long lastReported = 0;

        public SimpleSaveFileDecodelistener() {

        }

        /**
         * Uses the same throttling as onPacking. For example, with count 500 and lastReported 0, a
         * step must exceed 5 units, so the first report comes at tempCount 6 (6/500 = 0.012),
         * while 5/500 = 0.01 is not reported.
         */
        @Override
        public void onUnpacking(long tempCount, long count) {
            if (((float) (tempCount - lastReported) / count) > progressStep) {
                AsyncBeanInfo infoBean = new AsyncBeanInfo();
                infoBean.current = tempCount;
                infoBean.count = count;
                wrap(LOADING, null, infoBean);
                lastReported = tempCount;
            }
            if (tempCount == count) {
                AsyncBeanInfo infoBean = new AsyncBeanInfo();
                infoBean.current = tempCount;
                infoBean.count = count;
                wrap(LOADING, null, infoBean);
                lastReported = tempCount;
            }
        }

        @Override
        public void onLoadConfig(Configuration config) {
            // each restore starts its progress again
            lastReported = 0;
            wrap(INITCONFIG, null, null);
        }

        @Override
        public void onDecodeComplete(SaveFile config) {
            wrap(SUCCESS, config, null);
        }

        @Override
        public void onError(int code) {
            AsyncBeanInfo infoBean = new AsyncBeanInfo();
            // Error codes are translated through the same table as for backups, so restore and
            // backup failures show identical texts for shared codes.
            infoBean.strMsg = BackupError.errorDict.get(code);
            wrap(FAILURE, null, infoBean);
        }

        @Override
        public void onCancel() {
            wrap(CANCEL, null, null);
        }

    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates this
     * controller. That thread must therefore have a Looper, and every listener callback runs on
     * it.
     */
    public final Handler mHandler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // listener is read when the message is handled, not when it was posted, so a job
            // started in between receives this event.
            switch (msg.what) {
                case SUCCESS:
                    listener.onSuccess((SaveFile) msg.obj);
                    break;
                case FAILURE:
                    listener.onFailure((AsyncBeanInfo) msg.obj);
                    break;
                case CANCEL:
                    listener.onCancel();
                    break;
                case LOADING:
                    listener.onLoading((AsyncBeanInfo) msg.obj);
                    break;
                case INITCONFIG:
                    listener.onInitConfig();
                    break;
            }
        }

    };

    public AsyncListener<SaveFile> getListener() {
        return listener;
    }

    /**
     * Replacing the listener also redirects messages that are already queued but not yet handled.
     */
    public void setListener(AsyncListener<SaveFile> listener) {
        this.listener = listener;
    }

    /**
     * Calls the middleware directly on the caller's thread rather than through the executor. A
     * queued cancel would wait behind the very pack it is meant to stop.
     */
    @Override
    public void cancelBackup() {
        getController().cancel();
    }

}
