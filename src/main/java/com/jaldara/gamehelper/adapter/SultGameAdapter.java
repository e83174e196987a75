package com.jaldara.gamehelper.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.gamehelper.activity.fragment.MySuitSaveFileFragment;
import com.jaldara.gamehelper.activity.fragment.QuickSearchFragment;
import com.jaldara.lib.common.utils.ImageUtil;
import com.jaldara.lib.view.adapter.ArrayListAdapter;
import com.jaldara.lib.view.fragment.AbstractFragmentActivity;
import com.jaldara.libs.bean.Sultgame;

public class SultGameAdapter extends ArrayListAdapter<Sultgame> implements
        AdapterView.OnItemClickListener {


    private QuickSearchFragment fragment;


    public SultGameAdapter(QuickSearchFragment fragment) {
        // The adapter's context is the fragment's activity, so the fragment must already be
        // attached when this is built.
        super(fragment.getActivity());
        this.fragment = fragment;
    }


    public QuickSearchFragment getFragment() {
        return fragment;
    }


    public void setFragment(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.frag_item_suit, null);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageUtil.getBitmap("package://" + getItem(position).getPackagename(),
                holder.appIcon, null,
                ImageUtil.getCustomizeOption(R.drawable.mzw_general_nopic), -1, null);
        holder.appNameTv.setText(getItem(position).getAppname());
        // Version name and save-file count fill the two format arguments of a single string
        // resource.
        holder.versionTv.setText(mContext.getString(R.string.mzw_sult_num, getItem(position).getAppVersionName(), getItem(position).getSavefilecount()));
        return convertView;
    }

    private ViewHolder createHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.appIcon = (ImageView) convertView
                .findViewById(R.id.share_icon_item);
        holder.appNameTv = (TextView) convertView
                .findViewById(R.id.share_title_item);
        holder.versionTv = (TextView) convertView
                .findViewById(R.id.share_version_item);
        return holder;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The position indexes mList directly.
        Sultgame sultgame = mList.get(position);
        // The host activity is cast to AbstractFragmentActivity, so a host of any other type makes
        // this throw ClassCastException.
        AbstractFragmentActivity fragmentActivity = (AbstractFragmentActivity) fragment.getActivity();
        fragmentActivity.replace(new MySuitSaveFileFragment(fragment, fragment.getRootId(), fragmentActivity, sultgame));
    }

    /**
     * Caches the row's icon, name and version views on the row tag so recycled rows skip
     * findViewById.
     */
    public static class ViewHolder {
        public ImageView appIcon;

        public TextView appNameTv;

        public TextView versionTv;

    }
}
