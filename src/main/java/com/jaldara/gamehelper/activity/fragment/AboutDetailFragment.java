/*
 * Shows a paged, network-loaded list of save files for the SaveFile passed in, inside a DataView
 * that switches between loading, error, server-error, empty and content states. setData is called
 * from BaseDetailFragment.initData. It binds the views and builds a list footer that holds either
 * a row-loading spinner or a "loading complete" label. It then attaches the adapter with an image
 * pause-on-scroll listener and calls createAndExcuteDao. The DAO reports each page through
 * HttpListenerImp, which appends rows and toggles the footer, and the same DAO and adapter are
 * handed to the adapter's load-more listener.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.adapter.SaveFileAdapter;
import com.jaldara.gamehelper.listener.impl.SimpleOnScrollLoadMoreListener;
import com.jaldara.lib.network.SimpleHttpListener;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.libs.dao.impl.GameSaveDao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.List;

/**
 * 有关作者的其他
 */
public class AboutDetailFragment extends BaseDetailFragment {

    DataView dataLayout;
    ListView listView;
    TextView titleTag;
    TextView loaddingTv;
    SaveFileAdapter saveFileAdapter;
    /**
     * Created in createAndExcuteDao and reused by the retry button, so retry depends on setData
     * having run first.
     */
    GameSaveDao gameSaveDao;
    TextView completeFootView;
    View itemLoadingView;

    /**
     * Footer wrapping itemLoadingView and completeFootView. It stays GONE while the list is empty,
     * so only the DataView's own states show then.
     */
    View footView;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int getLayoutId() {
        return R.layout.frag_savefile_style_net;
    }

    @Override
    public void setData(SaveFile saveFile) {
        // view is the layout inflated from getLayoutId in BaseDetailFragment.initView, so these
        // lookups rely on initView having run before initData.
        dataLayout = (DataView) view.findViewById(R.id.mzw_data_view);
        listView = (ListView) view.findViewById(com.jaldara.lib.R.id.mzw_data_content);
        titleTag = (TextView) view.findViewById(R.id.mzw_index_selected_text);
        // The title view is looked up defensively. If this layout lacks it, the notice text is
        // simply skipped.
        if (titleTag != null) {
            titleTag.setText(R.string.mzw_search_suilt_notice);
        }
        loaddingTv = (TextView) view.findViewById(R.id.mzw_loading_text);
        loaddingTv.setText(R.string.mzw_init_loadding);
        // DataView gets one child id per state so it can show one of them. The content id is the
        // same ListView found above.
        dataLayout.setLoadingid(com.jaldara.lib.R.id.mzw_data_loading);
        dataLayout.setErrorId(com.jaldara.lib.R.id.mzw_data_error);
        dataLayout.setServerErrorId(com.jaldara.lib.R.id.mzw_data_server_error);
        dataLayout.setEmptyid(com.jaldara.lib.R.id.mzw_data_empty);
        dataLayout.setDataId(com.jaldara.lib.R.id.mzw_data_content);
        dataLayout.setShowRetry(true);
        dataLayout.setRetryOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Retry drops everything the DAO has loaded and starts again from the first page,
                // using the first(true) overload rather than the plain first() used at start-up.
                gameSaveDao.clear();
                gameSaveDao.first(true);

            }
        });
        footView = LayoutInflater.from(context).inflate(R.layout.mzw_item_loading, null);

        completeFootView = (TextView) footView.findViewById(R.id.footer);
        itemLoadingView = footView.findViewById(R.id.itemloading);
        // All three footer parts start hidden. HttpListenerImp reveals them once a later page is
        // loading or all results are in.
        footView.setVisibility(View.GONE);
        completeFootView.setVisibility(View.GONE);
        itemLoadingView.setVisibility(View.GONE);
        // The footer is added before setAdapter. On older Android versions addFooterView after
        // setAdapter throws.
        listView.addFooterView(footView);

        saveFileAdapter = new SaveFileAdapter(context);
        saveFileAdapter.setmListView(listView);
        listView.setAdapter(saveFileAdapter);
        // Image loading pauses while the list scrolls or flings (the two true flags). Scroll
        // events are passed on to the adapter, which holds the load-more listener set in
        // createAndExcuteDao.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true,
                saveFileAdapter));
        // Must come after the adapter is created, because createAndExcuteDao attaches the
        // load-more listener to saveFileAdapter.
        createAndExcuteDao(saveFile);
    }

    /**
     * Builds a category query from the save file's package name, version code and id, attaches the
     * callbacks and requests the first page. It expects a non-null saveFile, since its getters are
     * called directly.
     */
    protected void createAndExcuteDao(SaveFile saveFile) {
        gameSaveDao = new GameSaveDao(GameSaveDao.DaoAPI.CategoryAPI, dataLayout,
                "http://api.vendor.example/api/mzwsfv2/mzw_sf_game.php");
        gameSaveDao.setListener(new HttpListenerImp());
        saveFileAdapter.setOnScrollLoadMoreListener(new SimpleOnScrollLoadMoreListener<SaveFile>(gameSaveDao, saveFileAdapter));
        gameSaveDao.setPackageName(saveFile.getPackagename());
        // The version code is sent as text, e.g. 12 becomes "12".
        gameSaveDao.setVersionCode(String.valueOf(saveFile.getVersionCode()));
        gameSaveDao.setId(saveFile.getId());
        gameSaveDao.first();
    }

    @Override
    protected void release() {
        // The null check covers release being called before setData created the adapter.
        if (saveFileAdapter != null) {
            saveFileAdapter.release();
        }
    }

    /**
     * Keeps the footer in step with the DAO: hidden while the list is empty, a spinner while a
     * further page loads, and a "complete" label once all items are shown. Each callback checks
     * isAdded so that no view or resource is touched after the fragment is detached.
     */
    protected class HttpListenerImp implements SimpleHttpListener<SaveFile> {
        @Override
        public void onPrepare() {
            if (isAdded()) {
                loaddingTv.setText(R.string.mzw_init_loadding);
                // With no rows yet, the DataView's loading state covers the first page, so the
                // footer stays hidden. Otherwise only the spinner part shows.
                if (saveFileAdapter.getCount() == 0) {
                    footView.setVisibility(View.GONE);
                } else {
                    footView.setVisibility(View.VISIBLE);
                    itemLoadingView.setVisibility(View.VISIBLE);
                    completeFootView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(int code, Throwable error, Object errorMsg) {
            if (isAdded()) {
                if (saveFileAdapter.getCount() == 0) {
                    footView.setVisibility(View.GONE);
                } else {
                    // An error with every item already shown still ends on the "complete" label,
                    // e.g. 40 of 40. With rows still missing, e.g. 20 of 40, the footer is hidden.
                    if (saveFileAdapter.getCount() >= saveFileAdapter.getTotalCount()) {
                        footView.setVisibility(View.VISIBLE);
                        itemLoadingView.setVisibility(View.GONE);
                        completeFootView.setText(R.string.mzw_item_loading_complete);
                        completeFootView.setVisibility(View.VISIBLE);
                    } else {
                        footView.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onCompleting(int total, List<SaveFile> saveFiles) {
        }

        @Override
        public void onComplete(int total, List<SaveFile> saveFiles) {
            if (isAdded()) {
                listView.setVisibility(View.VISIBLE);
                saveFileAdapter.addAll(saveFiles);
                // The total is taken from the DAO, not from the total argument of this callback.
                saveFileAdapter.setTotalCount(gameSaveDao.getTotalCount());
                // The label shows only when all rows are in and there are more than 10. For
                // example, 8 of 8 hides the footer, 25 of 25 shows the label, and 20 of 25 hides
                // it until more arrive.
                if (saveFileAdapter.getCount() >= saveFileAdapter.getTotalCount() && saveFileAdapter.getCount() > 10) {
                    footView.setVisibility(View.VISIBLE);
                    itemLoadingView.setVisibility(View.GONE);
                    completeFootView.setText(R.string.mzw_item_loading_complete);
                    completeFootView.setVisibility(View.VISIBLE);
                } else {
                    footView.setVisibility(View.GONE);
                }
            }

        }
    }
}
