/*
 * Home page showing a paged hot list of save files, plus share, search and recommend buttons bound
 * from their @ViewInject ids and click methods. initData sets up the DataView, footer and list.
 * While a stored update flag is still true, it starts a PackageItemDao load. It then starts the
 * hot-list DAO with an HttpViewListenerImpl managing the footer. The progress dialog belongs to
 * IndexActivity, and its type field tells SimpleItemLoadListener what to open when the package
 * load ends: 1 opens the save file manager, 2 adds the share page.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.activity.IndexActivity;
import com.jaldara.gamehelper.activity.SaveFileManagerV2Activity;
import com.jaldara.gamehelper.adapter.SaveFileAdapter;
import com.jaldara.gamehelper.config.Constants;
import com.jaldara.gamehelper.dao.PackageItemDao;
import com.jaldara.gamehelper.listener.impl.HttpViewListenerImpl;
import com.jaldara.gamehelper.listener.impl.SimpleOnScrollLoadMoreListener;
import com.jaldara.gamehelper.utils.SimpleProgressDialog;
import com.jaldara.lib.common.utils.CommonUtil;
import com.jaldara.lib.common.utils.PreferencesUtils;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.annotation.ViewInject;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.lib.view.fragment.AbstractFragmentActivity;
import com.jaldara.lib.view.fragment.AbstractLevelFragment;
import com.jaldara.libs.dao.impl.GameSaveDao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.libs.test.RecommendAppActivity;

@SuppressLint("ValidFragment")
public class IndexFragment extends BaseFragment {
    @ViewInject(id = R.id.mzw_data_view)
    DataView dataLayout;

    @ViewInject(id = com.jaldara.lib.R.id.mzw_data_content)
    ListView listView;

    @ViewInject(id = R.id.mzw_loading_text, textId = R.string.mzw_init_loadding)
    TextView loaddingTv;
    SaveFileAdapter saveFileAdapter;
    GameSaveDao gameSaveDao;
    View footView;

    /**
     * 分享按钮
     */
    @ViewInject(clickMethod = "clickShare", id = R.id.index_btn_share)
    View shareView;

    /**
     * 搜索按钮
     */
    @ViewInject(clickMethod = "clickSearch", id = R.id.index_btn_search)
    View searchView;

    /**
     * 推荐按钮
     */
    @ViewInject(clickMethod = "clickRecommend", id = R.id.mzw_recomend_view)
    View recommendView;
    /**
     * Created in initData only when the update flag is true, and null otherwise.
     */
    PackageItemDao dao;

    public IndexFragment() {
        super();
    }

    public SaveFileAdapter getSaveFileAdapter() {
        return saveFileAdapter;
    }

    public IndexFragment(AbstractLevelFragment previous, int rootId, AbstractFragmentActivity fragmentActivity) {
        super(previous, rootId, fragmentActivity);
    }

    void clickRecommend(View view) {
        CommonUtil.startActivity(getActivity(), RecommendAppActivity.class);
    }

    void clickShare(View view) {
        // A missing preference counts as true. While true, the package load started in initData
        // may still be running, so the dialog is shown with type 2 and SimpleItemLoadListener
        // opens the share page when the load ends.
        boolean isFirst = PreferencesUtils.loadPrefBoolean(context, Constants.update, true);
        if (isFirst) {
            getDialog().type = 2;
            getDialog().show();
        } else {
            fragmentActivity.replace(new ShareFragmentV2(IndexFragment.this, getRootId(), fragmentActivity));
        }

    }

    void clickSearch(View view) {
        // Records an analytics event before the search page replaces this one.
        MobclickAgent.onEvent(context, "60002");
        fragmentActivity.replace(new SearchFragment(IndexFragment.this, getRootId(), fragmentActivity));
    }

    @Override
    public int getLayoutId() {
        return R.layout.frag_index;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume" + saveFileAdapter.getCount());
        // When rows are already loaded, returning to this page forces the DataView to its content
        // state and redraws the rows.
        if (saveFileAdapter != null && saveFileAdapter.getCount() > 0) {
            dataLayout.showContentView();
            saveFileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void initData() {
        // 长按分享打开旧版的分享页(ShareFragment)
        shareView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                fragmentActivity.replace(new ShareFragment(IndexFragment.this, getRootId(), fragmentActivity));
                return true;
            }
        });
        // No empty id is set here, unlike the detail page.
        dataLayout.setLoadingid(com.jaldara.lib.R.id.mzw_data_loading);
        dataLayout.setErrorId(com.jaldara.lib.R.id.mzw_data_error);
        dataLayout.setServerErrorId(com.jaldara.lib.R.id.mzw_data_server_error);
        dataLayout.setDataId(com.jaldara.lib.R.id.mzw_data_content);
        dataLayout.setShowRetry(true);
        dataLayout.setRetryOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                gameSaveDao.clear();
                gameSaveDao.first(true);

            }
        });
        footView = LayoutInflater.from(context).inflate(R.layout.mzw_item_loading, null);
        footView.setVisibility(View.GONE);
        // The footer goes in before setAdapter. On older Android versions addFooterView after
        // setAdapter throws.
        listView.addFooterView(footView);
        saveFileAdapter = new SaveFileAdapter(context);
        saveFileAdapter.setmListView(listView);

        listView.setAdapter(saveFileAdapter);

        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true,
                saveFileAdapter));

        boolean isFirst = PreferencesUtils.loadPrefBoolean(context, Constants.update, true);

        // The package load runs only while the update flag is true. Its onError clears the flag,
        // so later visits skip it.
        if (isFirst) {
            dao = new PackageItemDao(null, getActivity());
            dao.setListener(new SimpleItemLoadListener());
            dao.first();

        }

        // Hot-list query; unlike the detail page, no package name, version or id is set.
        gameSaveDao = new GameSaveDao(GameSaveDao.DaoAPI.HotAPI, dataLayout,
                "http://api.vendor.example/api/mzwsfv2/mzw_sf_hotlist.php");
        // The listener gets the adapter, the footer and, through the two setters, the ids of the
        // footer's spinner and label.
        HttpViewListenerImpl<SaveFile> mHttpViewListenerImpl = new HttpViewListenerImpl<SaveFile>(saveFileAdapter,
                footView);
        mHttpViewListenerImpl.setLoaddingViewId(R.id.itemloading);
        mHttpViewListenerImpl.setTagViewId(R.id.footer);
        gameSaveDao.setListener(mHttpViewListenerImpl);
        gameSaveDao.first();
        // The load-more listener shares this DAO and adapter, so scrolled-in pages go through the
        // same footer listener.
        saveFileAdapter.setOnScrollLoadMoreListener(new SimpleOnScrollLoadMoreListener<SaveFile>(gameSaveDao,
                saveFileAdapter));
    }

    /**
     * Ends any share or manager action that is waiting behind the IndexActivity dialog once the
     * package load finishes or fails.
     */
    private class SimpleItemLoadListener implements PackageItemDao.ItemLoadListener {

        @Override
        public void onPepare() {

        }

        @Override
        public void onLoaded() {
            // Acts only if the dialog is still showing, meaning a click is waiting. A load that
            // finishes with no click waiting does nothing.
            if (getDialog().isShowing()) {
                getDialog().dismiss();
                if (getDialog().type == 1) {
                    CommonUtil.startActivity(context, SaveFileManagerV2Activity.class);
                } else if (getDialog().type == 2) {
                    fragmentActivity
                            .add(new ShareFragmentV2(IndexFragment.this, getRootId(), fragmentActivity));
                }
            }
        }

        @Override
        public void onError() {
            // Clearing the flag sends later share clicks straight to the share page instead of the
            // dialog.
            PreferencesUtils.savePrefBoolean(context, Constants.update, false);
            if (getDialog().isShowing()) {
                getDialog().dismiss();
                if (getDialog().type == 1) {
                    CommonUtil.startActivity(context, SaveFileManagerV2Activity.class);
                } else if (getDialog().type == 2) {
                    fragmentActivity
                            .add(new ShareFragmentV2(IndexFragment.this, getRootId(), fragmentActivity));
                }
            }
            // The error toast shows whether or not a click was waiting.
            Toast.makeText(context, R.string.mzw_init_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Casts the host, so this fragment works only inside IndexActivity. The dialog and its type
     * field are shared with that activity.
     */
    private SimpleProgressDialog getDialog() {
        return ((IndexActivity) getActivity()).getDialog();
    }

    @Override
    protected void release() {
        // The null check covers release before initData created the adapter.
        if (saveFileAdapter != null) {
            saveFileAdapter.release();
        }
    }

    /**
     * Hides the host's back view and sets the page title. Like getDialog, it requires an
     * IndexActivity host.
     */
    @Override
    protected void refreshView() {
        ((IndexActivity) getActivity()).getBackClickView().setVisibility(View.GONE);
        ((IndexActivity) getActivity()).getTitleView().setText(R.string.mzw_savefile_manager_space);
    }

}
