/*
 * Shows the data from a scanned request and submits it for authentication. onCreate parses the
 * JSON passed in Submit_Data_String with Gson, splits its url field into a list and moves the
 * first URL with an inner host to the front before showing the list. Submitting first checks that
 * the stored account is logged in to the device engine; if it is not, PatternLockerActivity is
 * opened to verify and onActivityResult retries. The authentication itself runs on the thread
 * pool, and its callbacks reach the UI only through baseHandler and submitHandler messages.
 */
package com.velrolor.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velrolor.Olym_Device_SecurityEngine;
import com.velrolor.Olym_MiJiuLing_SecurityEngine;
import com.velrolor.api.SecEngineException;
import com.velrolor.auth.adapter.UrlListViewAdapter;
import com.velrolor.auth.base.CommonFunction;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.bean.ScanGetJsonBean;
import com.velrolor.auth.constant.LockerType;
import com.velrolor.auth.helper.UserCenter;
import com.velrolor.auth.presenter.LoginPresenter;
import com.velrolor.auth.utils.NetWorkInfo;
import com.velrolor.auth.utils.ThreadPoolUtils;
import com.velrolor.auth.utils.ToastUtil;

import java.net.URI;
import java.util.ArrayList;

public class SubmitDataActivity extends BaseActivity implements View.OnClickListener {
    private ListView submitUrlListView;
    private TextView userPrvKeyTextView;
    private Button submitButton;
    private Context context;
    private UrlListViewAdapter listViewAdapter;
    private ArrayList<String> submitUrlList;
    private static final int Auth_Success = 0x201;
    private static final int Auth_Faile = 0x202;
    /**
     * Intent extra carrying the raw JSON; the same string is later passed whole to doAuthWithData.
     */
    public static String Submit_Data_String = "Submit_Data_String";
    private String submitDataString;
    private String currentAccount;
    public static String Submit_Url_String = "Submit_Url_String";

    /**
     * Created along with the activity on the main thread, so messages posted from the auth
     * callbacks are handled there.
     */
    private Handler submitHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Auth_Success:
                    goToActivity();
                    break;
                case Auth_Faile:
                    String errorMessage = (String) msg.obj;
                    // The failure text is the message that doAuthFaile put into msg.obj.
                    ToastUtil.showLong(context, errorMessage);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getBaseContext();
        setContentView(R.layout.activity_submit_data);
        userPrvKeyTextView = (TextView) findViewById(R.id.submit_user_textview);
        submitUrlListView = (ListView) findViewById(R.id.submit_url_listview);
        submitButton = (Button) findViewById(R.id.submit_Button);
        listViewAdapter = new UrlListViewAdapter(this);
        submitUrlListView.setAdapter(listViewAdapter);
        submitButton.setOnClickListener(this);
        submitUrlListView.setCacheColorHint(0);
        submitUrlListView.setDivider(null);

        TextView textView_title = (TextView) findViewById(R.id.textview_title);
        textView_title.setText(getResources().getString(R.string.submit_data_title));
        Button btn_back = (Button) findViewById(R.id.button_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);
        currentAccount = UserCenter.getInstance().getUserAccount();
        if (!TextUtils.isEmpty(currentAccount)) {
            userPrvKeyTextView.setText(currentAccount);
        }

        submitDataString = getIntent().getStringExtra(Submit_Data_String);
        Gson gson = new Gson();
        // The extra must hold JSON whose url field is set, because the result of getUrl is trimmed
        // directly.
        ScanGetJsonBean scanGetJsonBean = gson.fromJson(submitDataString, ScanGetJsonBean.class);
        String submitUrl = scanGetJsonBean.getUrl();
        // url is a comma-separated list. Spaces around the commas are dropped.
        String[] urlStrings = submitUrl.trim().split("\\s*,\\s*");
        submitUrlList = new ArrayList<>();
        for (String urlString : urlStrings)
            submitUrlList.add(urlString);
        // Only the first entry with an inner host is moved: for entries A, B, C where B and C are
        // inner, the list becomes B, A, C.
        for (String urlString : urlStrings) {
            // An entry that is not a valid URI stays listed in place and is never moved to the front.
            URI enty_url;
            try {
                enty_url = URI.create(urlString);
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (NetWorkInfo.isInner(enty_url.getHost())) {
                // remove drops the first equal string, so when an entry appears twice only its
                // earliest copy is moved.
                submitUrlList.remove(urlString);
                submitUrlList.add(0, urlString);
                break;
            }
        }
        listViewAdapter.setData(submitUrlList);
        listViewAdapter.notifyDataSetChanged();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_Button:
                submitAuthData();
                break;
            case R.id.button_back:
                startActivity(new Intent(SubmitDataActivity.this, MipcaActivityCapture.class));
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the pattern verifier's ResultCode retries the submit; any other result leaves the
        // screen waiting.
        if (requestCode == PatternLockerActivity.RequestCode && resultCode == PatternLockerActivity.ResultCode) {
            submitAuthData();
        }
    }

    private void submitAuthData() {
        try {
            // Login state for the stored account is checked on every call, including the retry
            // after the pattern check.
            if (!Olym_Device_SecurityEngine.getInstance().isUserLogined(currentAccount)) {
                Intent intent = new Intent(SubmitDataActivity.this, PatternLockerActivity.class);
                intent.putExtra("Setting_Type", LockerType.VERIFY.getValue());
                // The outcome comes back to onActivityResult under RequestCode.
                startActivityForResult(intent, PatternLockerActivity.RequestCode);
            } else {
                baseHandler.sendEmptyMessage(Waiting_Dialog);
                ThreadPoolUtils.getInstance().runAsync(new Runnable() {
                    @Override
                    public void run() {
                        // The whole scanned JSON is sent together with the account and the device
                        // id held by OlymApplication.
                        Olym_MiJiuLing_SecurityEngine.getInstance().doAuthWithData(submitDataString, currentAccount, OlymApplication.DeviceId, new Olym_MiJiuLing_SecurityEngine.MijiuLingAuthCallBack() {
                            @Override
                            public void doAuthSuccess() {
                                // The device is logged out after a successful authentication,
                                // before the dialog closes and the completion screen opens.
                                doLogouAction();
                                baseHandler.sendEmptyMessage(Dissmiss_Dialog);
                                submitHandler.sendEmptyMessage(Auth_Success);
                            }

                            @Override
                            public void doAuthFaile(String message) {
                                // Dissmiss_Dialog is sent on both outcomes, pairing with the
                                // Waiting_Dialog sent before the task started.
                                baseHandler.sendEmptyMessage(Dissmiss_Dialog);
                                Message messageFailed = submitHandler.obtainMessage(Auth_Faile);
                                messageFailed.obj = message;
                                submitHandler.sendMessage(messageFailed);
                            }
                        });
                    }
                });
            }
        } catch (SecEngineException e) {
            // Only an exception from the login check lands here. Its message is shown.
            e.printStackTrace();
            // context is the base context saved in onCreate.
            ToastUtil.showLong(context, e.getMessage());
        }
    }

    private void goToActivity() {
        CommonFunction.startActivity(SubmitDataActivity.this, AuthCompleteActivity.class, true);
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(SubmitDataActivity.this, MipcaActivityCapture.class));
        finish();
        // Same route as the back button: open the capture screen, then close this one.
        super.onBackPressed();
    }

    private void doLogouAction() {
        try {
            LoginPresenter loginPresenter = new LoginPresenter();
            // A failure here is only printed, so the success path still goes on to the completion
            // screen.
            loginPresenter.logoutDevice();
        } catch (SecEngineException e) {
            e.printStackTrace();
        }
    }
}
