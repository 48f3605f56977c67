/*
 * Full-screen loading dialog that neither back press nor a touch outside can cancel, drawn over a
 * transparent window, with an optional message set just before it is shown.
 */
package com.velrolor.auth.view.loading;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.velrolor.auth.R;

public class LoadingDialog extends Dialog {
    private Context context;

    public LoadingDialog(Activity act) {
        super(act, R.style.loadingDialog_Loading); // 加载 Loading 样式
        setCancelable(false);
        this.setCanceledOnTouchOutside(false);

        // 添加 Loading 布局
        this.setContentView(R.layout.layout_loading_dialog);
        // A transparent window background means only the loading layout itself is visible.
        LoadingDialog.this.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
    }

    /**
     * 显示Dialog
     */
    public void showDialog(String msg) {
        // A null msg keeps whatever text the layout already has.
        if (msg != null) {
            TextView tvId = findViewById(R.id.id_tv_loadingmsg);
            tvId.setText(msg);
        }
        this.show();
    }

    /**
     * 收起Dialog
     */
    public void disMiss() {
        this.dismiss();
    }
}
