/*
 * Base for detail pages. onCreate reads the SaveFile from the fragment arguments, initView
 * inflates the subclass's layout into view, and initData hands the SaveFile to setData.
 */
package com.jaldara.gamehelper.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.jaldara.gamehelper.config.BundleConstants;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.fragment.AbstractFragment;

public abstract class BaseDetailFragment extends AbstractFragment {
    protected SaveFile saveFile;
    protected String TAG = getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bd = getArguments();
        // Without arguments, saveFile stays null and setData receives null.
        if (bd != null) {
            saveFile = (SaveFile) bd.get(BundleConstants.detailPage);
        }
    }

    @Override
    protected void initView() {
        view = LayoutInflater.from(context).inflate(getLayoutId(), null);

    }

    @Override
    protected void initData() {
        setData(saveFile);
    }

    @Override
    protected abstract void release();

    public abstract int getLayoutId();

    public abstract void setData(SaveFile bean);

}
