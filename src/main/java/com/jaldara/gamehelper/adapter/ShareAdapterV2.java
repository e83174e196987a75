/*
 * Feeds a pinned-header list that splits PackageItem games into two groups held in a SparseArray:
 * key 1 for games that already have a data package, key 2 for those without. When key 1 is
 * non-empty there are two sections, backed-up games first; otherwise there is one section holding
 * only the key-2 games. Row and header views map a section to its key, and onItemClick turns flat
 * list positions, which count headers, back into items. Every row offers backup, and a click runs
 * the login and network checks before asking the factory to back up the game. The upload-complete
 * callback rebuilds both groups from the fragment's list, with the uploaded game moved to the
 * front.
 */
package com.jaldara.gamehelper.adapter;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.Session;
import com.jaldara.gamehelper.activity.fragment.ShareFragmentV2;
import com.jaldara.gamehelper.utils.BackupDialogFactotry;
import com.jaldara.lib.common.utils.CommonUtil;
import com.jaldara.lib.common.utils.GeneralUtils;
import com.jaldara.lib.common.utils.ImageUtil;
import com.jaldara.lib.datainterface.domain.PackageItem;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.libs.accounts.impl.MzwAccountManager;
import com.jaldara.libs.accounts.userinfo.UserLoginActivity;

import java.util.ArrayList;
import java.util.List;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

/**
 * 云备份游戏
 */
public class ShareAdapterV2 extends SectionedBaseAdapter implements
		AdapterView.OnItemClickListener
{
	public static final String TAG = "mzw_test";

	private ShareFragmentV2 fragment;

	private BackupDialogFactotry dialogFactory;

	private LayoutInflater mInflater;

	/**
	 * Held while addAll appends to the two group lists.
	 */
	private final Object mLock = new Object();

	private Drawable backDrawable = null;

	// key 1: items with a data package, key 2: items without one
	private SparseArray<List<PackageItem>> packageItemType;

	public ShareAdapterV2(ShareFragmentV2 fragment)
	{
		this.fragment=fragment;
		mInflater = LayoutInflater.from(fragment.getActivity());
		backDrawable = fragment.getResources().getDrawable(
				R.drawable.public_icon_backup);
		backDrawable.setBounds(0, 0, backDrawable.getMinimumWidth(),
				backDrawable.getMinimumHeight());
		// Both keys are filled here and never removed, since clear only empties the lists, so
		// get(1) and get(2) never return null elsewhere.
		packageItemType=new SparseArray<List<PackageItem>>();
		packageItemType.put(1, new ArrayList<PackageItem>());
		packageItemType.put(2, new ArrayList<PackageItem>());

	}

	/**
	 * Empties both groups but keeps the lists. addAll only appends, so call this first when
	 * reloading or rows will be duplicated.
	 */
	public void clear()
	{
		packageItemType.get(1).clear();
		packageItemType.get(2).clear();
	}

	public ShareFragmentV2 getFragment()
	{
		return fragment;
	}


	/**
	 * Sorts each game by isHasDataPackage into key 1 or key 2, keeping the input order inside each
	 * group.
	 */
	public void addAll(List<PackageItem> list)
	{
		synchronized (mLock)
		{
			for(PackageItem pack:list){
				if(pack.isHasDataPackage()){
					packageItemType.get(1).add(pack);
				}else{
					packageItemType.get(2).add(pack);
				}
			}
		}
	}


	public BackupDialogFactotry getDialogFactory()
	{
		// The factory is made once and reused; the callback below is replaced on every call.
		if (dialogFactory == null)
		{
			dialogFactory = new BackupDialogFactotry(fragment.getActivity());
		}
		dialogFactory.setCallBack(new BackupDialogFactotry.CallBack()
		{

			@Override
			public void onUpLoadComplete(SaveFile saveFile)
			{
				// Rebuilds from scratch: both groups are emptied, then the uploaded game is looked
				// up in the session cache by package name and flagged as having a data package,
				// with the current time as its operate time.
				clear();
				List<PackageItem> items=fragment.getmList();
				PackageItem item=Session.getInstance().getmPackageMemCache().get(saveFile.getPackagename());
				if(null!=item){
					item.setHasDataPackage(true);
					item.setOperateTime(System.currentTimeMillis());
				}
				// The fragment's own list is edited in place. If it held the item, the item moves
				// to index 0 so it leads the backed-up group once addAll sorts the whole list
				// again.
				if(items.remove(item)){
					items.add(0,item);
				}
				if(items.size()>0){
					addAll(items);
				}
				notifyDataSetChanged();
			}

			@Override
			public void onBackupComplete(SaveFile saveFile)
			{
			}
		});
		return dialogFactory;
	}

	/**
	 * True once any game has a data package; this is what switches the list to two sections.
	 */
	private boolean isBackup()
	{
		return packageItemType.get(1).size()>0;
	}
	private int backupNum(){
		return packageItemType.get(1).size();
    }

	private ViewHolder createHolder(View convertView)
	{
		ViewHolder holder = new ViewHolder();
		holder.appIcon = (ImageView) convertView
				.findViewById(R.id.share_icon_item);
		holder.appNameTv = (TextView) convertView
				.findViewById(R.id.share_title_item);
		holder.versionTv = (TextView) convertView
				.findViewById(R.id.share_version_item);
		holder.opreteView = (TextView) convertView
				.findViewById(R.id.mzw_app_layout_operate);

			// Every row gets the backup icon and label, whatever group it is in.
			holder.opreteView.setCompoundDrawablesWithIntrinsicBounds(null,
					backDrawable, null, null);
			holder.opreteView.setText(R.string.mzw_public_backup);

		return holder;
	}

	private HeaderViewHolder createHeaderHolder(View convertView)
	{
		HeaderViewHolder holder = new HeaderViewHolder();
		holder.tagTv = (TextView) convertView
				.findViewById(R.id.mzw_index_selected_text);
		return holder;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		PackageItem item=null;
		// positions include the section headers, which are not clickable
		if(getSectionCount()==1){
			// One section: 0 is the header and position p maps to key-2 index p-1, so position 3
			// reads index 2.
			if(position==0){
				return;
			}
			item=packageItemType.get(2).get(position - 1);
		}else{
			if(getSectionCount()==2){
				List<PackageItem> dataBakList	=	packageItemType.get(1);
				// Example with 3 backed-up and 2 other games: 1 to 3 map to key-1 indexes 0 to 2,
				// 4 (size+1) is the second header, and 5 and 6 map to key-2 indexes 5-3-2=0 and 1.
				if(position==0||position==dataBakList.size()+1){
					return;
				}
				if(position<=backupNum()){
					 item=dataBakList.get(position-1);
				}else{
					 item=packageItemType.get(2).get(position - backupNum()-2);
				};
			}
		}
		// The item is resolved before these checks, and only a header click returns early. A user
		// who is not logged in is sent to the login screen with a toast, no network shows a notice
		// dialog, and otherwise the game is backed up with true as the second argument.
		if (!MzwAccountManager.getInstance().isLogin(fragment.getActivity()))
		{// 未登录，上传存档到云空间的时候，要跳转登录
			CommonUtil.startActivity(fragment.getActivity(),
					UserLoginActivity.class);
			Toast.makeText(fragment.getActivity(),
					R.string.mzw_share_login, Toast.LENGTH_SHORT).show();
		} else if (!GeneralUtils.isNetworkEnable(fragment.getActivity()))
		{
			getDialogFactory().showDialog(
					3,
					R.string.mzw_share_notice,
					R.string.mzw_warn_network_disable_message,
					R.string.mzw_dialog_konw, -1);
		}

		else
		{
				getDialogFactory().backup(item, true);
				Log.i(TAG, "position:" + position + "id:" + id);
		}
	}

	@Override
	public PackageItem getItem(int section, int position) {
		Log.d(TAG,"section:"+section+",position:"+position);
		// Section n reads key n+1, so in one-section mode callers pass section+1 to reach key 2.
		return packageItemType.get(section+1).get(position);
	}

	@Override
	public long getItemId(int section, int position) {
		Log.d(TAG,"section:"+section+",position:"+position);
		// Ids are positions within a section, so the same id appears in both sections.
		return position;
	}

	@Override
	public int getSectionCount() {
		return isBackup()?2:1;
	}

	@Override
	public int getCountForSection(int section) {
		// Section 0 counts key 1 unless no game is backed up, when it counts key 2; every other
		// section counts key 2. For example, 3 backed-up and 2 other games give 3 and 2, while 0
		// and 4 give 4 for the single section.
		int num=0;
			int backup=backupNum();
		switch (section){
			case 0:
				num=backup==0? packageItemType.get(2).size(): packageItemType.get(1).size();
				break;
			case 1:
				num=packageItemType.get(2).size();
				break;
			default:
				num=packageItemType.get(2).size();
				break;
		}
		return num;
	}

	@Override
	public View getItemView(int section, int position, View convertView, ViewGroup parent) {
		PackageItem item=null;
		int count=getSectionCount();
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_share, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// In single-section mode the section is shifted by one, so section 0 reaches key 2 through
		// getItem's own +1.
		if(count==1){
			item=getItem(section+1,position);
		}else{
			item=getItem(section,position);
		}
		ImageUtil.getBitmap("package://" + item.getPackageName(),
				holder.appIcon, null,
				ImageUtil.getCustomizeOption(R.drawable.mzw_general_nopic), -1, null);
		holder.appNameTv.setText(item.getAppName());
		CommonUtil.setText(holder.versionTv, fragment.getActivity()
				.getString(R.string.mzw_version_num, item
    					.getVersionName()),
    					R.string.mzw_version_unkonw);  
		return convertView;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		int count=this.getSectionCount();
		List<PackageItem> items=null;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.mzw_public_title_tag, null);
			holder = createHeaderHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// One section: section 0 reads key 2 and shows the not-backed-up count. Two sections:
		// section 0 shows the backed-up count from key 1 and section 1 the not-backed-up count
		// from key 2.
		if(count==1){
			items=	packageItemType.get(section+2);
			holder.tagTv.setText(fragment.getActivity()
					.getString(R.string.mzw_public_unbackup_num,items.size()));
		}else{
			if(count==2){
				items=	packageItemType.get(section+1);
				if(section==0){
					holder.tagTv.setText(fragment.getActivity()
							.getString(R.string.mzw_public_backup_num,items.size()));
				}else if(section==1){
					holder.tagTv.setText(fragment.getActivity()
							.getString(R.string.mzw_public_unbackup_num,items.size()));
				}
			}
		}

		return convertView;
	}

	public static class ViewHolder
	{
		public ImageView appIcon;

		public TextView appNameTv;

		public TextView versionTv;

		public TextView opreteView;
	}

	/**
	 * Caches the header's text view on its tag so recycled headers reuse it.
	 */
	public static class HeaderViewHolder {
		public TextView tagTv;
	}
}
