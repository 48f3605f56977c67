/*
 * Base for screens that need a main-thread message handler for loading dialogs and error toasts,
 * plus the country name and code arrays. Worker code posts Waiting_Dialog, Dissmiss_Dialog or
 * Show_Error to baseHandler, which shows or hides the shared LoadingDialogUtil dialog or shows a
 * toast on the UI thread. Subclasses must call super.onCreate before reading countryList or
 * countryCodeList, as they are loaded there.
 */
package com.velrolor.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.velrolor.auth.utils.NetWorkInfo;
import com.velrolor.auth.utils.ResourceUtils;
import com.velrolor.auth.utils.ShowToast;
import com.velrolor.auth.view.loading.LoadingDialogUtil;

public class BaseActivity extends Activity {
    private Context context;
    private Boolean network;
    private static final String Has_Check = "hascheck";
    public int curVersionCode;
    public String curVersionName;
    private String savefolder = "/mnt/sdcard/";

    protected String[] countryList;
    protected String[] countryCodeList;

    /**
     * Handler 消息定义 处理 start
     */
    protected static final int NetWorkState = 1;
    protected static final int Waiting_Dialog = 513;
    protected static final int Dissmiss_Dialog = 514;


    protected static final int Show_Error = 257;

    /**
     * Handler 消息定义 end
     */

    protected Handler baseHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            switch (msg.what){
                case NetWorkState:
                    ShowToast.show(BaseActivity.this,"网络没有连接，请先打开网络连接");
                    break;
                case Waiting_Dialog:
                    String showText = (String) msg.obj;
                    // msg.obj may be absent or empty; the default loading text is used then.
                    if (TextUtils.isEmpty(showText)){
                        showText = ResourceUtils.getString(R.string.dialog_loading_message);
                    }
                    LoadingDialogUtil.getInstance().show(showText, BaseActivity.this);
                    break;
                case Dissmiss_Dialog:
                    LoadingDialogUtil.getInstance().dismiss();
                    break;
                case Show_Error:
                    // Dismissal is queued as a separate message, so it runs after this toast is
                    // shown rather than at once.
                    baseHandler.sendEmptyMessage(Dissmiss_Dialog);
                    String showTextError = (String) msg.obj;
                    Toast.makeText(getApplicationContext(),showTextError,Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getBaseContext();
        network = NetWorkInfo.isNetworkAvailable(this);
        countryList = context.getResources().getStringArray(R.array.country_list_values);
        countryCodeList = context.getResources().getStringArray(R.array.country_code_values);
    }



    /**
     * 退出对话框
     */
    private void SystemExitNotNet()
    {
        // A non-cancelable dialog whose only button ends the whole process with System.exit(0), so
        // the user cannot close it and stay in the app.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("网络问题");
        builder.setMessage("您的网络没有打开，请先打开网络！");
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                System.exit(0);
            }
        });
        AlertDialog exitDialog = builder.create();
        exitDialog.show();
    }

}
