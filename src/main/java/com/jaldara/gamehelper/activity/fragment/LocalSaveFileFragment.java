/*
 * Lists save files stored on the device for several type codes, newest first, and keeps that list
 * current while the screen is open. createController wires a LocalSaveFileControllerImp whose
 * success callback refills the adapter. otherOperate hooks the adapter's missing-file callback and
 * registers a download listener with the session's download manager, and release unregisters that
 * listener. Each change to the list also rewrites the count shown on the host activity, so this
 * fragment needs a SaveFileManagerV2Activity host.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.Session;
import com.jaldara.gamehelper.activity.SaveFileManagerV2Activity;
import com.jaldara.gamehelper.adapter.PageEnum;
import com.jaldara.gamehelper.utils.BackupDialogFactotry;
import com.jaldara.lib.datainterface.domain.PackageItem;
import com.jaldara.lib.manager.DownloadStatus;
import com.jaldara.lib.manager.ManagerBean;
import com.jaldara.lib.manager.listener.DownloadWraperListener;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.libs.controller.LocalSaveFileController;
import com.jaldara.libs.controller.impl.LocalSaveFileControllerImp;
import com.jaldara.libs.controller.listeners.AsyncBeanInfo;
import com.jaldara.libs.controller.listeners.AsyncListener2;

import java.util.Collections;
import java.util.List;

/**
 * 本地游戏存档
 */
public class LocalSaveFileFragment extends BaseNotLevelFragment {
    private DownloadListeners listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        // Inflated without a parent, so the root's layout_ attributes are not resolved against any
        // container.
        view = LayoutInflater.from(context).inflate(R.layout.frag_savefile_style2,
                null);
    }

    @Override
    LocalSaveFileController createController(DataView dataLayout,
            Context context) {
        LocalSaveFileControllerImp controller = new LocalSaveFileControllerImp();
        controller.setDataView(dataLayout);
        controller.setPackageName(null);
        // Four type codes are loaded here. MyUploadSaveFileFragment asks for only -2.
        int[] types = { -2, -3, -4, -5 };
        controller.setType(types);
        controller.setmListener2(new AsyncListener2<SaveFile>() {

            @Override
            public void onFailure(AsyncBeanInfo infoBean) {
                Toast.makeText(getActivity(), infoBean.strMsg, Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onSuccess(List<SaveFile> t) {
                // A null result leaves the current list and count untouched.
                if (t != null) {
                    mAdapter.clear();
                    // The list is reversed in place before display, so [a, b, c] shows as c, b, a:
                    // the entry the controller returned last appears first, matching how finished
                    // downloads are inserted at position 0.
                    Collections.reverse(t);
                    // After the refill, the count on the host activity's local tab is rewritten
                    // from the adapter size.
                    mAdapter.addAll(t);
                    ((SaveFileManagerV2Activity) getActivity()).getLocalTv().setText(
                            getActivity().getString(R.string.mzw_manager_local_v2_num,
                                    mAdapter.getCount()));
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onCancel() {

            }

        });
        return controller;
    }

    @Override
    void otherOperate() {
        mAdapter.setmPageEnum(PageEnum.use);
        mAdapter.setDataView(dataLayout);
        // When the dialog factory finds a listed save missing, that save is dropped from the
        // adapter and the count is updated; removing the last one switches the DataView to its
        // empty state.
        mAdapter.getDialogFactory().setNotExistCallBack(
                new BackupDialogFactotry.NotExistCallBack() {

                    @Override
                    public void saveFileIsNotExit(SaveFile sf) {
                        mAdapter.remove(sf);
                        ((SaveFileManagerV2Activity) getActivity()).getLocalTv()
                                .setText(
                                        context.getString(
                                                R.string.mzw_manager_local_v2_num,
                                                mAdapter.getCount()));
                        if (mAdapter.getCount() == 0) {
                            dataLayout.showEmptyView();
                        }
                    }
                });
        emptyView.setText(R.string.mzw_local_savefile_v2_empty);

        // Registered here and unregistered in release, so downloads that finish while the fragment
        // is shown are added to the list as they arrive.
        listener = new DownloadListeners();
        Session.getInstance().getmDownloadManager()
                .registerWrapListener(listener);
    }

    @Override
    protected void release() {
        // Without this call the session-wide download manager would keep a reference to this
        // fragment and keep calling into it.
        super.release();
        Session.getInstance().getmDownloadManager()
                .unregisterWrapListener(listener);
    }

    /**
     * Reacts only to status changes; its other callbacks do nothing.
     */
    private class DownloadListeners implements DownloadWraperListener {

        @Override
        public void onChangeStatus(int actionID, ManagerBean bean) {
            // The status is read back from the download manager for the bean's item rather than
            // taken from actionID, and only DOWNLOADED is acted on.
            DownloadStatus status = Session.getInstance()
                    .getmDownloadManager().getStatus(bean.getItem());

            if (status == DownloadStatus.DOWNLOADED) {
                // The cast assumes any item reaching DOWNLOADED here is a SaveFile; it goes to the
                // top of the list.
                SaveFile sf = (SaveFile) bean.getItem();
                mAdapter.insert(sf, 0);
                // If the list was showing its empty state, the new arrival switches it back to
                // content.
                if (mAdapter.getCount() > 0
                        && !dataLayout.getContentView().isShown())
                    dataLayout.showContentView();
                ((SaveFileManagerV2Activity) getActivity()).getLocalTv()
                        .setText(
                                context.getString(R.string.mzw_manager_local_v2_num,
                                        mAdapter.getCount()));
                Toast.makeText(
                        context,
                        context.getString(R.string.mzw_download_appname,
                                sf.getAppName()), Toast.LENGTH_SHORT).show();

                // A package already in the session memory cache is flagged as having a data
                // package; uncached packages are left alone.
                PackageItem item=Session.getInstance().getmPackageMemCache().get(sf.getPackagename());
                if(item!=null){
                	item.setHasDataPackage(true);
                }
            }
        }

        @Override
        public void onDriveChanged(ManagerBean bean) {

        }

        @Override
        public void onError(long downloadVerison, int err, int errCode,
                ManagerBean bean) {

        }

        @Override
        public void onProgress(ManagerBean mBean,
                long downloadSize, long totalLen, String averageSpeed,
                String averageTime) {

        }

        @Override
        public void onDataChanged() {

        }

        @Override
        public void onUrlLoaded(ManagerBean bean) {

        }

    }

}
