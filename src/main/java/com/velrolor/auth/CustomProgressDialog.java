/*
 * A loading dialog built by createDialog, which applies the loading theme and layout and keeps the
 * newest instance in a static field. setMessage writes into that layout's message text view and
 * returns the dialog so calls can be chained.
 */
package com.velrolor.auth;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class CustomProgressDialog extends Dialog {
    private static CustomProgressDialog customProgressDialog = null;
    private Context context = null;

    public CustomProgressDialog(Context context) {
        super(context);
        this.context = context;
    }

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static CustomProgressDialog createDialog(Context context) {
        customProgressDialog = new CustomProgressDialog(context, R.style.loadingDialog_Loading);
        customProgressDialog.setContentView(R.layout.layout_loading_dialog);
        return customProgressDialog;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (customProgressDialog == null) {
            return;
        }
    }

    public CustomProgressDialog setTitile(String strTitle) {
        return this;
    }

    public CustomProgressDialog setMessage(String strMessage) {
        TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);

        // Null when the content view lacks that text view, as when createDialog was not used; the
        // text is then skipped.
        if (tvMsg != null) {
            tvMsg.setText(strMessage);
        }

        return this;
    }
}
