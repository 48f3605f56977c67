/*
 * Edits the two server addresses stored in UserCenter. onCreate loads the current IBC and sign
 * server values into text fields, and confirm writes both back before closing the screen. The IBC
 * field must not be empty, while the sign server value is saved as entered, even when empty.
 */
package com.velrolor.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrolor.auth.helper.UserCenter;
import com.velrolor.auth.utils.PrvKeyType;
import com.velrolor.auth.utils.ShowToast;
import com.velrolor.auth.view.wheelview.TypeBean;

import java.util.ArrayList;

public class ServerConfigActivity extends BaseActivity implements View.OnClickListener {
    EditText ibcServerView, unionServerView;
    public static final String Private_Key_Type_String = "Private_Key_Type_String";
    private LinearLayout signServerLayout;
    private ArrayList<TypeBean> mList = new ArrayList<>();
    /**
     * Filled in the same order as mList, so an index into the labels finds the key-type string at
     * the same index.
     */
    private ArrayList<String> mList_Value = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_config);
        //设置标题
        TextView textView_title = (TextView) findViewById(R.id.textview_title);
        textView_title.setText(getResources().getString(R.string.server_config_text));
        Button btn_back = (Button) findViewById(R.id.button_back);
        btn_back.setVisibility(View.VISIBLE);
        // Back uses the activity's own listener, so onClick handles both this button and confirm.
        btn_back.setOnClickListener(this);

        findViewById(R.id.confirm).setOnClickListener(this);
        ibcServerView = (EditText) findViewById(R.id.edit_ibc_server_edittext);
        signServerLayout = (LinearLayout) findViewById(R.id.sign_server_layout);
        unionServerView = (EditText) findViewById(R.id.edit_verify_sign_server_edittext);
        String userServer = UserCenter.getInstance().getUserIbcServer();
        ibcServerView.setText(userServer);
        mList.add(new TypeBean(getResources().getString(R.string.sm9_lite_prvkey)));
        mList.add(new TypeBean(getResources().getString(R.string.sm9_pcs_prvkey)));
        mList.add(new TypeBean(getResources().getString(R.string.sm2_pcs_prvkey)));
        mList_Value.add(PrvKeyType.SM9_LITE.toString());
        mList_Value.add(PrvKeyType.SM9_PCS.toString());
        mList_Value.add(PrvKeyType.SM2_LITE.toString());
        // The sign-server row is made visible here whatever visibility the layout declares.
        signServerLayout.setVisibility(View.VISIBLE);
        unionServerView.setText(UserCenter.getInstance().getUserSignServer());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.confirm:
                // The text is not trimmed, so a field holding only spaces passes the empty check
                // and is stored.
                String ibcServer = ibcServerView.getText().toString();
                String signServer = unionServerView.getText().toString();
                if (TextUtils.isEmpty(ibcServer)) {
                    ShowToast.show(this, getResources().getString(R.string.server_config_no_empty));
                    return;
                }
                // Nothing is written unless the IBC value is present; then both values are saved
                // together.
                UserCenter.getInstance().setUserIbcServer(ibcServer);
                UserCenter.getInstance().setUserSignServer(signServer);
                finish();
                break;
        }
    }
}
