/*
 * About screen that shows the app's version name and three rows: one opens an email form, and two
 * open web pages. The annotation parser binds the @ViewInject fields, sets their text and
 * visibility, and wires click handlers by method name. It looks views up through findView, so it
 * has to run after setContentView. Pause and resume are reported to the analytics agent.
 */
package com.jaldara.gamehelper.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.arhglnvg.tjrgzdhejb.wdwdrj.R;
import com.jaldara.lib.common.utils.SystemApiUtil;
import com.jaldara.lib.view.annotation.ViewInject;
import com.jaldara.lib.view.annotation.ViewInjectable;
import com.jaldara.lib.view.annotation.parser.impl.AnnotationViewParser;
import com.umeng.analytics.MobclickAgent;

/**
 * @Description 关于界面
 */
public class AboutActivity extends Activity implements ViewInjectable {

    @ViewInject(id = R.id.index_tv_title_mzw, textId = R.string.mzw_savefile_about)
    TextView titleView;

    @ViewInject(id = R.id.mzw_about_appversion)
    TextView appVersion;

    /**
     * Hides the right-hand header view, which this screen does not use.
     */
    @ViewInject(id = R.id.head_tv_right, visible = View.GONE)
    View hideView;

    /**
     * All three rows share itemClick, which branches on the clicked view's id.
     */
    @ViewInject(id = R.id.mzw_about_list1, clickMethod = "itemClick")
    View listItem1;
    @ViewInject(id = R.id.mzw_about_list2, clickMethod = "itemClick")
    View listItem2;
    @ViewInject(id = R.id.mzw_about_list3, clickMethod = "itemClick")
    View listItem3;

    /**
     * The back arrow is forced visible, and its click calls clickBack by name.
     */
    @ViewInject(id = R.id.index_img_back_mzw, clickMethod = "clickBack", visible = View.VISIBLE)
    ImageView backView;

    private Resources resource;
    private String email_subject;
    private String email_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mzw_about);
        // Must follow setContentView, because the parser finds each annotated id through findView.
        new AnnotationViewParser().parse(this);

        // The email subject and body are read once here, so itemClick can reuse them.
        resource = getResources();
        email_subject = resource
                .getString(R.string.mzw_about_email_subject);
        email_txt = resource.getString(R.string.mzw_about_email_txt);

        // Reads the version name of this app's own package and fills it into the
        // mzw_about_appversion format string.
        String appVersionName = SystemApiUtil.queryPackageInfo(
                getPackageManager(), getPackageName()).versionName;

        // Guarded in case injection left the field null.
        if (appVersion != null) {
            appVersion
                    .setText(getString(R.string.mzw_about_appversion,
                            appVersionName));
        }

    }

    /**
     * Invoked through the click binding declared on backView; it closes the screen.
     */
    void clickBack(View v) {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public View findView(int id) {
        return findViewById(id);
    }

    protected void itemClick(View view) {
        switch (view.getId()) {
            case R.id.mzw_about_list1:
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type limits the targets to apps that handle email.
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL,
                            new String[]{"service@mail.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, email_subject);
                    intent.putExtra(Intent.EXTRA_TEXT, email_txt);
                    // Wrapping the intent in a chooser makes the user pick the email app each
                    // time.
                    startActivity(Intent.createChooser(intent,
                            "Select email application."));

                } catch (Throwable e) {
                    e.printStackTrace();
                    // Any failure is printed and then rethrown unchecked, so the click ends with
                    // an exception.
                    throw new RuntimeException(e);
                }

                break;
            case R.id.mzw_about_list2:
                gotoUrl("http://weibo.com/demoaccount");
                break;
            case R.id.mzw_about_list3:
                gotoUrl("http://t.qq.com/demoaccount");
                break;
        }
    }

    /**
     * Opens the URL with whichever app handles ACTION_VIEW for it.
     */
    private void gotoUrl(String url) {
        Intent urlIntent = new Intent();
        urlIntent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        urlIntent.setData(content_url);
        startActivity(urlIntent);
    }

}
