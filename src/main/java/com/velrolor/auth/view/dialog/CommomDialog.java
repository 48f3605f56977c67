/*
 * Prompt dialog with a title, content, and cancel and confirm buttons. Content and listener come
 * from the constructor, and the title comes from the chained setTitle. onCreate inflates
 * dialog_commom, stops touches outside from closing the dialog, and routes both buttons to
 * onClick, which reports the choice to the listener.
 */
package com.velrolor.auth.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velrolor.auth.R;

/**
 * 带标题、内容、取消和确定的提示对话框
 */
public class CommomDialog extends Dialog implements View.OnClickListener {
    private String content;
    private String title;
    private OnCloseListener listener;

    public CommomDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        this.content = content;
        this.listener = listener;
    }

    /**
     * onCreate reads the title only once, so call this before the dialog is first shown; it
     * returns this for chaining.
     */
    public CommomDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_commom);
        setCanceledOnTouchOutside(false);
        TextView titleTxt = (TextView) findViewById(R.id.dialog_title);
        // A null or empty title leaves the layout's own title text in place.
        if (!TextUtils.isEmpty(title)) {
            titleTxt.setText(title);
        }
        ((TextView) findViewById(R.id.dialog_content)).setText(content);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel:
                if (listener != null) {
                    listener.onClick(this, false);
                }
                // Cancel closes the dialog whether or not a listener is set.
                this.dismiss();
                break;
            // Confirm does not dismiss; the listener must close the dialog itself, and without a
            // listener the button does nothing.
            case R.id.dialog_submit:
                if (listener != null) {
                    listener.onClick(this, true);
                }
                break;
        }
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
