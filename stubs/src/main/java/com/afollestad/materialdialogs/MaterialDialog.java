// Stand-in for com.afollestad.materialdialogs.MaterialDialog (material-dialogs library, not served here):
// a plain AlertDialog whose buttons call the builder's callbacks.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;

/**
 * Built on AlertDialog here, unlike the library's MaterialDialog, which extends Dialog through its
 * own base class and lays out its own buttons; a cast to AlertDialog works only with this stub.
 */
public class MaterialDialog extends AlertDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    protected MaterialDialog(Context context) {
        super(context);
    }

    private void addButton(int whichButton, CharSequence text, final SingleButtonCallback callback, final DialogAction action) {
        setButton(whichButton, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onClick(MaterialDialog.this, action);
                }
            }
        });
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, content, positiveText, negativeText;
        private SingleButtonCallback onPositive, onNegative;
        private Integer backgroundColor;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder negativeText(CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public MaterialDialog build() {
            MaterialDialog dialog = new MaterialDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (content != null) {
                dialog.setMessage(content);
            }
            if (positiveText != null) {
                dialog.addButton(BUTTON_POSITIVE, positiveText, onPositive, DialogAction.POSITIVE);
            }
            if (negativeText != null) {
                dialog.addButton(BUTTON_NEGATIVE, negativeText, onNegative, DialogAction.NEGATIVE);
            }
            if (backgroundColor != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
            }
            dialog.setCancelable(cancelable);
            return dialog;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
