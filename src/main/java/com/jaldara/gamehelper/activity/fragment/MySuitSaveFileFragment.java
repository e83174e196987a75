/*
 * Shows save files fetched from the network for one game, given as a Sultgame, in a paged list
 * with a footer for load-more progress and end of list. The game travels in the fragment
 * arguments, which Android keeps when it recreates the fragment through the no-argument
 * constructor. onCreate reads the game back, and initData passes its package name and version code
 * to a GameSaveDao that loads pages into a SaveFileAdapter. HttpListenerImp receives each page and
 * decides whether the footer shows a spinner, a completion message or nothing.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.activity.IndexActivity;
import com.jaldara.gamehelper.adapter.SaveFileAdapter;
import com.jaldara.gamehelper.listener.impl.SimpleOnScrollLoadMoreListener;
import com.jaldara.lib.network.SimpleHttpListener;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.annotation.ViewInject;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.lib.view.fragment.AbstractFragmentActivity;
import com.jaldara.lib.view.fragment.AbstractLevelFragment;
import com.jaldara.libs.bean.Sultgame;
import com.jaldara.libs.dao.impl.GameSaveDao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.List;

/**
 * 适用于我的单机游戏项目的游戏存档
 */
@SuppressLint("ValidFragment")
public class MySuitSaveFileFragment extends BaseFragment {

	private final static String SULT_GAME="Sultgame";
	
	/**
	 * Fields marked ViewInject are used in initData without being looked up there, so they must
	 * already be bound by then.
	 */
	@ViewInject(id=R.id.mzw_index_selected_text,textId=R.string.mzw_search_suilt_notice)
	TextView titleTag;
	@ViewInject(id=R.id.mzw_data_view)
	DataView dataLayout;
	@ViewInject(id=com.jaldara.lib.R.id.mzw_data_content)
	ListView listView;
	@ViewInject(id=R.id.mzw_loading_text,textId=R.string.mzw_init_loadding)
	TextView loaddingTv; 
	SaveFileAdapter saveFileAdapter;
	View footView;
	TextView completeFootView;
    View itemLoadingView;
    /**
     * Read from the arguments in onCreate; initData and refreshView dereference it, so a fragment
     * created without a SULT_GAME argument fails.
     */
    Sultgame game;
    GameSaveDao gameSaveDao;
    
    @Override
    public void onResume() {
        super.onResume();
    }

	public MySuitSaveFileFragment() {
		super();
	}
	
	public MySuitSaveFileFragment(AbstractLevelFragment parentFragment,int rootId,AbstractFragmentActivity fragmentActivity,Sultgame game) {
		super(parentFragment,rootId,fragmentActivity);
		Bundle bundle=new Bundle();
		// Stored as arguments rather than only in a field, so onCreate can read it back after
		// recreation.
		bundle.putParcelable(SULT_GAME, game);
		setArguments(bundle);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        game=(Sultgame)getArguments().getParcelable(SULT_GAME);
    }
	
	@Override
	public int getLayoutId() {
		return R.layout.frag_savefile_style_net;
	}

	@Override
	protected void release() {
		if (saveFileAdapter != null) {
			saveFileAdapter.release();
		}
	}

	@Override
	public void initData() {		
		dataLayout.setLoadingid(com.jaldara.lib.R.id.mzw_data_loading);
    	dataLayout.setErrorId(com.jaldara.lib.R.id.mzw_data_error);
    	dataLayout.setServerErrorId(com.jaldara.lib.R.id.mzw_data_server_error);
    	dataLayout.setEmptyid(com.jaldara.lib.R.id.mzw_data_empty);
    	dataLayout.setDataId(com.jaldara.lib.R.id.mzw_data_content);
    	dataLayout.setShowRetry(true);
    	// Retry clears the DAO and asks it again for the first page.
    	dataLayout.setRetryOnClickListener(new View.OnClickListener() {
									
			@Override
			public void onClick(View v) {
				gameSaveDao.clear();
				gameSaveDao.first(true);
			}
		});
    	footView=LayoutInflater.from(context).inflate(R.layout.mzw_item_loading, null);
    	completeFootView=(TextView)footView.findViewById(R.id.footer);
        itemLoadingView=footView.findViewById(R.id.itemloading);
        // The footer starts hidden with both children hidden; the HTTP callbacks choose which
        // child to show once a load starts or ends.
        footView.setVisibility(View.GONE);
        completeFootView.setVisibility(View.GONE);
        itemLoadingView.setVisibility(View.GONE);
        // Added before setAdapter, which older Android versions require for list footers.
        listView.addFooterView(footView);
        saveFileAdapter=new SaveFileAdapter(context);
        saveFileAdapter.setmListView(listView);
        listView.setAdapter(saveFileAdapter);
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true, saveFileAdapter));
        gameSaveDao=new GameSaveDao(GameSaveDao.DaoAPI.CategoryAPI, dataLayout,
				"http://api.savefile.example/api/sfv2/sf_game.php");
        gameSaveDao.setListener(new HttpListenerImp());
        saveFileAdapter.setOnScrollLoadMoreListener(new SimpleOnScrollLoadMoreListener<SaveFile>(gameSaveDao,saveFileAdapter));
        gameSaveDao.setPackageName(game.getPackagename());
        gameSaveDao.setVersionCode(game.getAppversion());
		// Both values are set before first(), so the first request already carries this game's
		// package and version.
		gameSaveDao.first();		
		
	}

	/**
	 * Shows the back button and puts the game's name in the title; the casts require an
	 * IndexActivity host.
	 */
	@Override
	protected void refreshView() {
		((IndexActivity)getActivity()).getBackClickView().setVisibility(View.VISIBLE);
		((IndexActivity)getActivity()).getTitleView().setText(getString(R.string.mzw_savefile_sult_space_game,game.getAppname()));
	}

	private class HttpListenerImp implements
			SimpleHttpListener<SaveFile> {

		@Override
		public void onComplete(int totalCount, List<SaveFile> datas) {
			// Each callback checks isAdded, so a reply that arrives after the fragment is detached
			// doesn't touch its views.
			if (isAdded()) {				
				listView.setVisibility(View.VISIBLE);
				saveFileAdapter.addAll(datas);
				// The total comes from the DAO, not from the totalCount parameter.
				saveFileAdapter.setTotalCount(gameSaveDao.getTotalCount());
                // The completion footer needs every item loaded and more than 10 of them: with 25
                // in total it appears once the count reaches 25, while a single page of 8 out of 8
                // shows no footer.
                if((saveFileAdapter.getCount()>=saveFileAdapter.getTotalCount())&&(saveFileAdapter.getCount()>10)){
                	footView.setVisibility(View.VISIBLE);
                    itemLoadingView.setVisibility(View.GONE);
                    completeFootView.setText(R.string.mzw_item_loading_complete);
                    completeFootView.setVisibility(View.VISIBLE);
                }else{
                	footView.setVisibility(View.GONE);
                }
			}

		}

		@Override
		public void onError(int code, Throwable error, Object message) {
			if (isAdded()) {
				// On error the footer stays hidden unless items are already shown and all are
				// loaded, in which case the completion message appears; unlike onComplete, there
				// is no minimum of 10 here.
				if(saveFileAdapter.getCount()==0){
					footView.setVisibility(View.GONE);
				}else{
					if(saveFileAdapter.getCount()>=saveFileAdapter.getTotalCount()){
						footView.setVisibility(View.VISIBLE);
	                    itemLoadingView.setVisibility(View.GONE);
	                    completeFootView.setText(R.string.mzw_item_loading_complete);
	                    completeFootView.setVisibility(View.VISIBLE);
					}else{
						footView.setVisibility(View.GONE);
					}
				}
			}

		}

		@Override
		public void onCancel() {}

		@Override
		public void onCompleting(int totalCount, List<SaveFile> datas) {}

		@Override
		public void onPrepare() {
			if(isAdded()){
				// Before each request the loading text is reset; the footer spinner appears only
				// for later pages, when the adapter already holds items.
				loaddingTv.setText(R.string.mzw_init_loadding);
				if(saveFileAdapter.getCount()==0){
					footView.setVisibility(View.GONE);
				}else{
					footView.setVisibility(View.VISIBLE);
					itemLoadingView.setVisibility(View.VISIBLE);
					completeFootView.setVisibility(View.GONE);
				}				
			}
		}

	}
}
