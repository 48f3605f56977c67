/*
 * Static helpers that build MaterialDialog message dialogs from a Context and show them at once. A
 * null label or text is left off the builder, and a null button listener is replaced by a default
 * handler, so callers can pass null for any part they don't need. The second variant adds a title,
 * a negative button and a white background.
 */
package com.velrolor.auth.view.dialog;

import android.content.Context;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;
import com.velrolor.auth.R;
import com.velrolor.auth.utils.ResourceUtils;

/**
 * 简单对话框封装
 *
 */
public class OlymDialog {

    /**
     * 显示普通信息对话框
     *
     * @param message               内容
     * @param cancelable            是否可取消
     * @param positive              确定按钮名称
     * @param positiveClickListener 确定按钮点击监听
     */
    public static void showMessageDialog(Context context, String message, boolean cancelable, String positive, SingleButtonCallback positiveClickListener) {
        // No background colour is set here, so unlike the titled variant the look comes from the
        // library's theme.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);

        if (message != null) {
            builder.content(message);
        }

        if (positive != null) {
            builder.positiveText(positive);
        }

        // The default positive handler only dismisses, and it is attached even when no positive
        // label was given.
        if (positiveClickListener != null) {
            builder.onPositive(positiveClickListener);
        } else {
            builder.onPositive(new SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            });
        }

        // cancelable decides whether the user may cancel the dialog, for example with back; show()
        // both builds and displays it.
        builder.cancelable(cancelable)
                .show();
    }

    /**
     * 显示带标题普通信息对话框
     *
     * @param title                 标题（可null）
     * @param message               内容
     * @param cancelable            是否可取消
     * @param negative              消极按钮名称
     * @param negativeClickListener 消极按钮点击监听
     * @param positive              确定按钮名称
     * @param positiveClickListener 确定按钮点击监听
     */
    public static void showMessageDialog(Context context, String title, String message, boolean cancelable, String negative, SingleButtonCallback negativeClickListener, String positive, SingleButtonCallback positiveClickListener) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        // A white background is applied only in this titled variant.
        builder.backgroundColor(ResourceUtils.getColor(R.color.white));

        if (title != null) {
            builder.title(title);
        }

        if (message != null) {
            builder.content(message);
        }

        if (negative != null) {
            builder.negativeText(negative);
        }

        // The default negative handler calls cancel() rather than dismiss(), so any cancel
        // listener on the dialog also runs before it closes.
        if (negativeClickListener != null) {
            builder.onNegative(negativeClickListener);
        } else {
            builder.onNegative(new SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.cancel();
                }
            });
        }

        if (positive != null) {
            builder.positiveText(positive);
        }

        // With no positive listener the button just dismisses, the same as in the single-button
        // variant.
        if (positiveClickListener != null) {
            builder.onPositive(positiveClickListener);
        } else {
            builder.onPositive(new SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            });
        }

        builder.cancelable(cancelable)
                .show();
    }
}
