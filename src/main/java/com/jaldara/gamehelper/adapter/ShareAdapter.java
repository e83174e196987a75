/*
 * Backs a list of PackageItem games, each row showing the game's icon, name and version plus an
 * operate label that reads either backup or share. The isBackup flag picks the mode: it fixes the
 * label when a row's holder is built and steers the click path in onItemClick. Clicks become calls
 * on a BackupDialogFactotry that is made on first use. Its backup-complete callback marks the
 * matching item as having a data package, stores it in the session package cache and redraws the
 * list.
 */
package com.jaldara.gamehelper.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.Session;
import com.jaldara.gamehelper.activity.fragment.ShareFragment;
import com.jaldara.gamehelper.utils.BackupDialogFactotry;
import com.jaldara.lib.common.utils.CommonUtil;
import com.jaldara.lib.common.utils.GeneralUtils;
import com.jaldara.lib.common.utils.ImageUtil;
import com.jaldara.lib.datainterface.domain.PackageItem;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.adapter.ArrayListAdapter;
import com.jaldara.libs.accounts.impl.MzwAccountManager;
import com.jaldara.libs.accounts.userinfo.UserLoginActivity;

/**
 * 云备份游戏
 */
public class ShareAdapter extends ArrayListAdapter<PackageItem> implements
		AdapterView.OnItemClickListener
{


	/**
	 * Mode flag: true means backup, false means share. Holders read it only when they are first
	 * built, so set it before the list inflates rows; recycled rows keep the label they were made
	 * with.
	 */
	private boolean isBackup = false;

	private ShareFragment fragment;
	
	private BackupDialogFactotry dialogFactory ;
	
	private Drawable backDrawable = null;

	private Drawable uploadDrawable = null;

	public ShareAdapter(Context context)
	{
		super(context);
		// Both icons are loaded once here and shared by every row, with bounds set to their
		// minimum width and height.
		backDrawable = context.getResources().getDrawable(
				R.drawable.public_icon_backup);
		backDrawable.setBounds(0, 0, backDrawable.getMinimumWidth(),
				backDrawable.getMinimumHeight());

		uploadDrawable = context.getResources().getDrawable(
				R.drawable.public_icon_upload);
		uploadDrawable.setBounds(0, 0, uploadDrawable.getMinimumWidth(),
				uploadDrawable.getMinimumHeight());
	}


	public boolean isBackup()
	{
		return isBackup;
	}

	public void setBackup(boolean isBackup)
	{
		this.isBackup = isBackup;
	}


	public ShareFragment getFragment()
	{
		return fragment;
	}


	public void setFragment(ShareFragment fragment)
	{
		this.fragment = fragment;
	}

	public BackupDialogFactotry getDialogFactory(){
		// The factory is made once and reused, but a new callback is installed on every call, so
		// completions always update this adapter's current list.
		if(dialogFactory==null){
			dialogFactory = new BackupDialogFactotry(mContext);
		}
		dialogFactory.setCallBack( new BackupDialogFactotry.CallBack() {
			
			@Override
			public void onUpLoadComplete(SaveFile saveFile) {
			}
			
			@Override
			public void onBackupComplete(SaveFile saveFile) {
				String packageName = saveFile.getPackagename();
				// Finds the item by package name and updates only the first match (break); the
				// updated item is also put into the session memory cache under that package name.
				for (PackageItem item : mList)
				{
					if (item.getPackageName().equals(packageName))
					{
						item.setHasDataPackage(true);
						Session.getInstance().getmPackageMemCache().put(packageName, item);
						break;
					}
				}
				notifyDataSetChanged();
			}
		});
		return dialogFactory ; 
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		// Standard view recycling: a new row is inflated and its child views cached in a
		// ViewHolder tag, and a recycled row reuses that tag.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.item_share, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		ImageUtil.getBitmap("package://" + getItem(position).getPackageName(),
				holder.appIcon, null,
				ImageUtil.getCustomizeOption(R.drawable.mzw_general_nopic), -1, null);
		holder.appNameTv.setText(getItem(position).getAppName());
		CommonUtil.setText(holder.versionTv, mContext
				.getString(R.string.mzw_version_num, getItem(position)
    					.getVersionName()),
    					R.string.mzw_version_unkonw);  
		return convertView;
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
		// Label and top icon are chosen once per holder from isBackup and are not rebound in
		// getView.
		if (isBackup)
		{
			holder.opreteView.setCompoundDrawablesWithIntrinsicBounds(null,
					backDrawable, null, null);
			holder.opreteView.setText(R.string.mzw_public_backup);
		}
		else
		{
			holder.opreteView.setCompoundDrawablesWithIntrinsicBounds(null,
					uploadDrawable, null, null);
			holder.opreteView.setText(R.string.mzw_public_share);
		}
		return holder;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Share mode needs a login first and then a network; backup mode skips both checks. A user
		// who is not logged in is sent to the login screen with a toast, and the click goes no
		// further.
		if (!isBackup&&!MzwAccountManager.getInstance().isLogin(mContext))
		{// 未登录，上传存档到云空间的时候，要跳转登录
			CommonUtil.startActivity(mContext, UserLoginActivity.class);
			Toast.makeText(mContext, R.string.mzw_share_login,
					Toast.LENGTH_SHORT).show();
		}
		else if (!isBackup && !GeneralUtils.isNetworkEnable(mContext))
		{
			getDialogFactory().showDialog(3,
					R.string.mzw_share_notice,
					R.string.mzw_warn_network_disable_message,
					R.string.mzw_dialog_konw,-1);
		}

		else
		{
			PackageItem item = getItem(position);
			// Backup mode always calls backup with false; share mode offers a choice when the game
			// already has a data package, and otherwise calls backup with true.
			if (isBackup)
			{
				getDialogFactory().backup(item, false);
			}
			else if (item.isHasDataPackage())
			{
				// 已有存档: 选新备份上传或上传已有存档(UpLoadGameFragment)
				getDialogFactory().openChoice(fragment, item, true);
			}
			else
			{
				getDialogFactory().backup(item, true);
			}
		}
	}

	/**
	 * Caches a row's child views on the row tag so getView skips findViewById on recycled rows.
	 */
	public static class ViewHolder
	{
		public ImageView appIcon;

		public TextView appNameTv;

		public TextView versionTv;

		public TextView opreteView;
	}
}
