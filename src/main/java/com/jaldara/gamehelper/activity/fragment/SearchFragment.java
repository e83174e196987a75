/*
 * Searches save files by keyword and keeps a search history, stored in preferences as one string
 * joined by '|' and shown in historyLv until a search runs. initData binds the views, loads the
 * history into searchWordList (newest first) and builds the result adapter and loading footer
 * before the first getSearchDao() call, because the DAO's listener takes them at that moment. The
 * search button, the Enter key and a history tap all lead to doApi, which records the keyword,
 * swaps the history for the result view and restarts the DAO from its first page. Any edit to the
 * text brings the history back, and so does Back while results are on screen.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.activity.IndexActivity;
import com.jaldara.gamehelper.adapter.SaveFileAdapter;
import com.jaldara.gamehelper.listener.impl.HttpViewListenerImpl;
import com.jaldara.gamehelper.listener.impl.SimpleOnScrollLoadMoreListener;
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

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressLint("ValidFragment")
public class SearchFragment extends BaseFragment {

	/**
	 * Views are bound by id through ViewInject; the clickMethod values match the click handlers in
	 * this class by name.
	 */
	@ViewInject(id=R.id.mzw_search_lv_result)DataView dataLayout;
	@ViewInject(id=R.id.mzw_search_edt) EditText searchEdt;
	@ViewInject(id=R.id.mzw_search_lv_history,visible=View.VISIBLE) ListView historyLv;
	@ViewInject(id = R.id.mzw_search_delete,visible = View.GONE, clickMethod = "clickDelete") View deleteBtn;
	@ViewInject(id = R.id.mzw_search_quick, clickMethod = "clickQuickSearch")View quickSearchView;

	/**
	 * initData sets this same id as dataLayout's data id, so the results list shows when
	 * dataLayout is in its data state.
	 */
	@ViewInject(id = com.jaldara.lib.R.id.mzw_data_content,visible = View.GONE)ListView listView;
	@ViewInject(id = R.id.mzw_search_btn, clickMethod = "clickSearch" ) View searchBtn;
	@ViewInject(id = R.id.mzw_loading_text,textId = R.string.mzw_init_loadding)TextView loaddingTv;
	/**
	 * Wraps searchWordList itself, so a change to that list shows after notifyDataSetChanged, and
	 * historyAdapter.clear() also empties searchWordList.
	 */
	ArrayAdapter<CharSequence> historyAdapter;		
	View footView;
	View loadingFootView;
	SaveFileAdapter adapter;
	/**
	 * The history as shown, newest first; it is the adapter's data and must stay in step with
	 * searchWords.
	 */
	List<CharSequence> searchWordList;
	/**
	 * The stored form of the history, oldest first, joined by SPLITE; it is written to preferences
	 * under SEARCH_KEY after each change.
	 */
	StringBuilder searchWords;
	LayoutInflater mInflater;
	GameSaveDao gameSaveDao;
	SharedPreferences sp;
	/**
	 * '|' is a regex metacharacter, so getsearchKey splits on the escaped form "\\|".
	 */
	private static final String SPLITE="|";
	private static final String SEARCH_KEY="search";
	

	/**
	 * The no-argument constructor lets the framework recreate the fragment; the other links it to
	 * the previous level fragment and its host activity.
	 */
	public SearchFragment() {
		super();
	}

	public SearchFragment(AbstractLevelFragment preFragment, int id, AbstractFragmentActivity parent) {
		super(preFragment, id, parent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
     
	void clickSearch(View view){
		// Whitespace-only input counts as empty and only shows a toast; otherwise the trimmed text
		// is searched.
		if(TextUtils.isEmpty(searchEdt.getText().toString().trim())){
			Toast.makeText(context, R.string.mzw_search_empty_notice, Toast.LENGTH_SHORT).show(); 
			return;
		}else{
			doApi(searchEdt.getText().toString().trim());
		}
	}
	
	void clickDelete(View view){
		// Setting the text fires SearchWatcher.onTextChanged, which brings back the history and
		// sets the delete button's visibility.
		searchEdt.setText(R.string.mzw_empty);
	}
	
	void clickQuickSearch(View view){
		// This fragment is passed as the previous level, and the host activity replaces the
		// current fragment with the quick search.
		QuickSearchFragment fragment=new QuickSearchFragment(this, getRootId(), fragmentActivity);
		fragmentActivity.replace(fragment);
		MobclickAgent.onEvent(context,"70003");  
	}

	@Override
	public int getLayoutId() {
		return R.layout.frag_search;
	}
	

	@Override
	protected void release() {
		// adapter is still null if initData never ran.
		if (adapter != null) {
			adapter.release();
		}
	}
	/**
	 * Built once, on the first call. Its listener is given adapter and loadingFootView as they are at
	 * that moment, so the first call must come after both are assigned.
	 */
	private GameSaveDao getSearchDao(){
		if(gameSaveDao==null){
			gameSaveDao=new GameSaveDao(GameSaveDao.DaoAPI.SearchAPI,dataLayout,"http://api.savefile.example/api/mzwsfv2/mzw_sf_search.php");
			HttpViewListenerImpl<SaveFile> mHttpViewListenerImpl= new HttpViewListenerImpl<SaveFile>(adapter, loadingFootView);
			mHttpViewListenerImpl.setLoaddingViewId(R.id.itemloading);
			mHttpViewListenerImpl.setTagViewId(R.id.footer);
			mHttpViewListenerImpl.setFragment(this);
			gameSaveDao.setListener(mHttpViewListenerImpl);
		}
		return gameSaveDao;
	}
	
	private LayoutInflater getInflater() {
		// Created on first use from the fragment's context and reused after that.
		if (mInflater == null) {
			mInflater = LayoutInflater.from(context);
		}
		return mInflater;
	}

	@Override
	public void initData() {
		// Points each state of dataLayout (loading, error, server error, data, empty) to its child
		// view.
		dataLayout.setLoadingid(com.jaldara.lib.R.id.mzw_data_loading);
		dataLayout.setErrorId(com.jaldara.lib.R.id.mzw_data_error);
		dataLayout.setServerErrorId(com.jaldara.lib.R.id.mzw_data_server_error);
		dataLayout.setDataId(com.jaldara.lib.R.id.mzw_data_content);
		dataLayout.setEmptyid(com.jaldara.lib.R.id.mzw_data_empty);
		dataLayout.setShowRetry(true);
		dataLayout.setRetryOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Retry drops the DAO's current state and loads the first page again.
				getSearchDao().clear();
				getSearchDao().first(true);
			}
		});
		searchEdt.addTextChangedListener(new SearchWatcher());
		searchEdt.setOnKeyListener(new SearchOnkeyListener());
		
		// A missing preference gives an empty string, so a first run starts with an empty history
		// list.
		searchWords=getLocalSearch(context);
		searchWordList=getsearchKey(searchWords);
		
		footView= getInflater().inflate(R.layout.mzw_item_search_foot, null);
		// The footer stays in the list but is hidden while there is no history; onTextChanged
		// shows it again once entries exist.
		if(searchWordList.size()==0){
			footView.setVisibility(View.INVISIBLE);
		}
		
		historyAdapter =new ArrayAdapter<CharSequence>(context,R.layout.mzw_item_search_history,R.id.mzw_search_history_text,searchWordList);
		
		// The footer is added before setAdapter, which older Android versions require for a
		// ListView.
		historyLv.addFooterView(footView);
		historyLv.setAdapter(historyAdapter);
		historyLv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// History items come from splitting a String, so the cast holds; the cursor moves
				// to the end before searching the untrimmed text.
				searchEdt.setText((String) parent.getAdapter().getItem(position));
				searchEdt.setSelection(searchEdt.getText().toString().length());
				doApi(searchEdt.getText().toString());
			}
			
		});
		
		footView.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the stored string and the builder, and historyAdapter.clear() then
				// empties searchWordList, so all three stay in step.
				deleteSearchWord(context);
				historyAdapter.clear();
				// kept in the list, as with no history at start, for onTextChanged to show again
				footView.setVisibility(View.INVISIBLE);
			}
		});
		
		loadingFootView= LayoutInflater.from(context).inflate(R.layout.mzw_item_loading, null);
		listView.addFooterView(loadingFootView);
        adapter=new SaveFileAdapter(context) ;
        adapter.setmListView(listView);
        listView.setAdapter(adapter);
        // Image loading pauses while the list scrolls or flings, and scroll events are also passed
        // on to the adapter.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true,adapter));
        // Must follow the creation of adapter and loadingFootView above: this is the first
        // getSearchDao() call, and the DAO listener is built from them.
        adapter.setOnScrollLoadMoreListener(new SimpleOnScrollLoadMoreListener<SaveFile>(getSearchDao(), adapter));
	}	
	
	@Override
	protected void refreshView() {
		((IndexActivity)getActivity()).getBackClickView().setVisibility(View.VISIBLE);
		((IndexActivity)getActivity()).getTitleView().setText(R.string.mzw_search);	
	}	
	
	private StringBuilder getLocalSearch(Context context){
		String key=PreferencesUtils.loadPrefString(context, SEARCH_KEY,"");
	    return new StringBuilder(key);
	}
	
	// stored oldest first, returned newest first
	private List<CharSequence> getsearchKey(StringBuilder mSearchWords){
		 List<CharSequence> mList = new ArrayList<CharSequence>();
		 if(!TextUtils.isEmpty(mSearchWords.toString())){
			 // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList that later
			 // adds and removes can change; for "a|b|c" the result is [c, b, a].
			 mList.addAll(Arrays.asList(mSearchWords.toString().split("\\|")));
			 Collections.reverse(mList);
		 }
		return mList;
	}
	private void deleteSearchWord(Context context) {
		// Only the stored string and the builder are cleared here; the caller empties
		// searchWordList through historyAdapter.
		PreferencesUtils.savePrefString(context,SEARCH_KEY, "");
		searchWords.delete(0, searchWords.length());
	}

	private void saveSearchWord(Context context,String keyword) {
		// With no history the keyword is written without a separator, so the string never begins
		// with '|'.
		if (searchWordList.size() == 0) {
			searchWords.append(keyword);
			PreferencesUtils.savePrefString(context,SEARCH_KEY,searchWords.toString());
			searchWordList.add(keyword);
			
		} else {
			if (!searchWordList.contains(keyword)) {
				// A new keyword goes at the end of the stored string and at the front of the list,
				// so both keep newest-last and newest-first order.
				searchWords.append(SPLITE).append(keyword);
				PreferencesUtils.savePrefString(context,SEARCH_KEY,searchWords.toString());
				searchWordList.add(0, keyword);
			}else{
				// A single entry is already first in the list and last in the string, so nothing
				// moves.
				if(searchWordList.size()==1){return;}
				searchWordList.remove(keyword);
				searchWordList.add(0, keyword);
				
				// move the keyword to the end of the stored string (found as a whole entry)
				int index=(SPLITE+searchWords+SPLITE).indexOf(SPLITE+keyword+SPLITE);
				int keywordLen=keyword.length();
				if(index>0){
					// This removes the separator before the keyword: for "a|bc|d" and "bc",
					// replace(1, 4) leaves "a|d", and the append gives "a|d|bc".
					searchWords.replace(index-1, index+keywordLen, "");
					searchWords.append(SPLITE).append(keyword);
					PreferencesUtils.savePrefString(context,SEARCH_KEY,searchWords.toString());
				}else if(index==0){
					// The keyword is the first entry, so it is removed with the separator after
					// it: for "a|bc|d" and "a", replace(0, 2) leaves "bc|d", and the append gives
					// "bc|d|a".
					searchWords.replace(index, index+keywordLen+1, "");
					searchWords.append(SPLITE).append(keyword);
					PreferencesUtils.savePrefString(context,SEARCH_KEY,searchWords.toString());
				}
			}
		}
	}

	/**
	 * Any edit switches from results back to the history, so the user can pick an earlier keyword
	 * while typing.
	 */
	private class SearchWatcher implements  TextWatcher{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			historyLv.setVisibility(View.VISIBLE);
			dataLayout.setVisibility(View.GONE);
			// After the history is cleared the list is empty, so the footer stays hidden until a
			// new search adds an entry.
			if(searchWordList.size()>0){
				footView.setVisibility(View.VISIBLE);
			}
			if(TextUtils.isEmpty(searchEdt.getText().toString().trim())){
				deleteBtn.setVisibility(View.GONE);
			}else{
				deleteBtn.setVisibility(View.VISIBLE);
			}
			
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}
	
	private void doApi(String searchKey){
		CommonUtil.hideSoftInputFromWindow(context, searchEdt);
		// The keyword is saved before notifyDataSetChanged so that the history shows it in its new
		// place.
		saveSearchWord(context, searchKey);
		historyAdapter.notifyDataSetChanged();
		adapter.clear();
		historyLv.setVisibility(View.GONE);
		dataLayout.setVisibility(View.VISIBLE);
		// If encoding fails, the exception is printed and the DAO keeps its previous search name.
		try {
			getSearchDao().setSearchAppName(URLEncoder.encode(searchKey,"UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The DAO is cleared before first() so that results from the earlier keyword are not kept.
		getSearchDao().clear();
		getSearchDao().first();
		// searchKey may be the trimmed text, which is never longer than the field's text, so this
		// position is always in range.
		searchEdt.setSelection(searchKey.length());
		searchEdt.setFocusable(true);
		searchEdt.requestFocus();
		MobclickAgent.onEvent(context,"70002");  
	}
	
	private class SearchOnkeyListener implements View.OnKeyListener{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter always consumes the event, so the edit text never gets a new line.
			if(keyCode==KeyEvent.KEYCODE_ENTER){
				// the key's release is consumed too, so one press searches once
				if(event.getAction()!=KeyEvent.ACTION_DOWN){
					return true;
				}
				if(TextUtils.isEmpty(searchEdt.getText().toString().trim())){
					Toast.makeText(context, R.string.mzw_search_empty_notice, Toast.LENGTH_SHORT).show(); 
				}else{
					doApi(searchEdt.getText().toString().trim());
				}
				return true;
			}else if(keyCode==KeyEvent.KEYCODE_BACK && dataLayout.isShown()){
				 dataLayout.setVisibility(View.GONE);
				 historyLv.setVisibility(View.VISIBLE);
				 return true;
			}
			return false;
		}
 }


}
