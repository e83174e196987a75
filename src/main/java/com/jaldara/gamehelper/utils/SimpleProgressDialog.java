/*
 * Shows a full-screen loading dialog with a single line of text, inflated from a layout and dialog
 * style. The constructors chain: a resource id or no argument resolves to a string, and then the
 * string constructor runs. An optional callback runs whenever the back key is pressed.
 */
package com.jaldara.gamehelper.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.jaldara.libs.dao.R;

public class SimpleProgressDialog extends Dialog {

    private TextView messageTv;
    /**
     * Kept from construction so setInfo(int) can resolve string resources later.
     */
    private Context context;
    public int type;

    public SimpleProgressDialog(Context context, String msg) {
        super(context, R.style.MyDialog);
        this.context = context;
        setContentView(R.layout.mzw_simple_progress_dialog);
        messageTv = (TextView) findViewById(R.id.mzw_simple_loading_title);
        messageTv.setText(msg);
        // The full-screen flag hides the status bar while the dialog is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public SimpleProgressDialog(Context context, int resid) {
        this(context, context.getString(resid));
    }

    public SimpleProgressDialog(Context context) {
        this(context, context.getString(R.string.dialog_loading));
    }

    public void setInfo(String info) {
        messageTv.setText(info);
    }

    public void setInfo(int resid) {
        setInfo(context.getString(resid));
    }

    public interface CallBackforBackKey {
        public void extraOperate();
    }

    private CallBackforBackKey callBack;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The callback runs first and then super still handles the key, so the dialog's usual back
        // behaviour follows the extra operation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (callBack != null) {
                callBack.extraOperate();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public CallBackforBackKey getCallBack() {
        return callBack;
    }

    public void setCallBack(CallBackforBackKey callBack) {
        this.callBack = callBack;
    }
}
