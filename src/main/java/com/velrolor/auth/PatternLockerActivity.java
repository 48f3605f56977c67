/*
 * Draws a pattern lock and, depending on the mode passed in the intent, sets, modifies, closes or
 * verifies a gesture pattern. initView looks up the views and wires the back and clean buttons.
 * initData then picks the mode, builds the locker view and registers a listener. Each completed
 * pattern goes through isPatternOk to a PatternHelper, whose verdict colours the grid, the
 * indicator and the message. When the grid clears, finishIfNeeded closes the screen once the
 * helper reports it is finished, and doLogout clears the user state and returns to LoginActivity.
 */
package com.velrolor.auth;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ihsg.patternlocker.OnPatternChangeListener;
import com.github.ihsg.patternlocker.PatternIndicatorView;
import com.github.ihsg.patternlocker.PatternLockerView;
import com.velrolor.auth.base.CommonFunction;
import com.velrolor.auth.base.IActivity;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.constant.LockerType;
import com.velrolor.auth.helper.UserCenter;
import com.velrolor.auth.helper.locker.PatternHelper;
import com.velrolor.auth.helper.locker.RippleLockerHitCellView;
import com.velrolor.auth.utils.ResourceUtils;
import com.velrolor.auth.view.controlView.LoginView;
import com.velrolor.auth.view.dialog.CommomDialog;

import java.util.List;

public class PatternLockerActivity extends Activity implements IActivity,LoginView {

    /**
     * Codes for starting this screen for a result; ResultCode is set only when a verification
     * finishes.
     */
    public static final int RequestCode=0x0101;
    public static final int ResultCode=0x0102;
    /**
     * Intent extra keys: Setting_Type carries a LockerType value and FirstSetFingerCode flags
     * first-time setup.
     */
    public static final String Setting_Type="Setting_Type";
    public static final String FirstSetFingerCode = "first_set_finger_code";

    public static int Up_Prv_Request_Code = 0x0201;
    public static int Up_Prv_Result_Code = 0x0202;



    public PatternIndicatorView patternIndicatorView;
    public PatternLockerView patternLockerView;
    private LockerType currentLockerType;
    public TextView textMsg;
    public RelativeLayout titleBarLayout;
    public Button cleanBtn;
    private PatternHelper patternHelper;

    /**
     * True when started during first setup; then back asks for confirmation, and a successful set
     * moves on to MipcaActivityCapture instead of closing.
     */
    private boolean FirstSetFinger = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first, because initData reads patternLockerView, textMsg and cleanBtn,
        // which it looks up.
        initView();
        initData();
    }

    @Override
    public void initView() {
        OlymApplication.addActivity(this);

        setContentView(R.layout.activity_pattern_locker);
        patternIndicatorView = (PatternIndicatorView) findViewById(R.id.pattern_indicator_view);
        patternLockerView = (PatternLockerView) findViewById(R.id.pattern_lock_view);
        textMsg = (TextView) findViewById(R.id.text_msg);
        titleBarLayout = (RelativeLayout) findViewById(R.id.toolbar_content_rlyt);
        cleanBtn = (Button) findViewById(R.id.btn_clean);

        // Defaults to false when the extra is absent.
        FirstSetFinger = getIntent().getBooleanExtra(FirstSetFingerCode,false);

        findViewById(R.id.toolbar_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        cleanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgetPasswordDialog();
            }
        });

    }

    public void backAction() {
        // During first setup, leaving needs confirmation; confirming runs loginSuccess, which
        // opens the scan screen rather than just closing.
        if(FirstSetFinger==true){
            showDialog();
        }else{
            finish();
        }
    }

    //是否需要对话框。点击后回退。
    //显示确认取消。
    private void showDialog(){
        // Only a confirm dismisses the dialog here and continues; a cancel is left to
        // CommomDialog.
        CommomDialog confirmDialog = new CommomDialog(this, R.style.dialog, getResources().getString(R.string.finger_dialog_str),
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            dialog.dismiss();

                            loginSuccess();
                        }
                    }
                });
        confirmDialog.setTitle(getResources().getString(R.string.warning_dialog_title_text)).show();
    }

    /**
     * Confirming logs the user out and sends them back to the login screen.
     */
    private void showForgetPasswordDialog(){
        CommomDialog confirmDialog = new CommomDialog(this, R.style.dialog, getResources().getString(R.string.foget_finger_dialog_str),
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            dialog.dismiss();

                            doLogout();
                        }
                    }
                });
        confirmDialog.setTitle(getResources().getString(R.string.warning_dialog_title_text)).show();
    }

    @Override
    public void initData() {
        // A missing extra means SET, and any value that matches none of SET, MODIFY or CLOSE falls
        // through to VERIFY.
        int type = getIntent().getIntExtra(Setting_Type, LockerType.SET.getValue());
        if (type == LockerType.SET.getValue()) {
            currentLockerType = LockerType.SET;

        } else if (type == LockerType.MODIFY.getValue()) {
            currentLockerType = LockerType.MODIFY;
        }else if(type ==LockerType.CLOSE.getValue()){
            currentLockerType =LockerType.CLOSE;
        }
        else {
            currentLockerType = LockerType.VERIFY;
        }

        // The ripple hit cell takes its hit, error and circle colours from the locker view itself,
        // so it matches the view's configured theme.
        RippleLockerHitCellView hitKeyView = new RippleLockerHitCellView()
                .setHitColor(patternLockerView.getHitColor())
                .setErrorColor(patternLockerView.getErrorColor())
                .setCircleColor(patternLockerView.getCircleColor());
        // build() applies the hit cell view before any touch is handled.
        patternLockerView.setHitCellView(hitKeyView).build();

        //更新状态
        patternLockerView.setOnPatternChangedListener(new OnPatternChangeListener() {
            @Override
            public void onStart(PatternLockerView view) {
            }

            @Override
            public void onChange(PatternLockerView view, List<Integer> hitCells) {
            }

            @Override
            public void onComplete(PatternLockerView view, List<Integer> hitCells) {
                // isPatternOk feeds the cells to the helper, which also sets its message and
                // counts tries, so updateMsg and the remaining-tries check must come after it.
                boolean passed = isPatternOk(hitCells);
                // updateStatus and updateState take an error flag, hence the negation; the
                // indicator mirrors the same cells.
                view.updateStatus(!passed);
                patternIndicatorView.updateState(hitCells, !passed);
                updateMsg();

                //验证密码。
                if (currentLockerType == LockerType.VERIFY&&passed) {
                    // A passed verification with both a stored account and password returns here,
                    // skipping the logout check; the screen then closes through onClear.
                    if(!TextUtils.isEmpty(UserCenter.getInstance().getUserAccount())&&
                            !TextUtils.isEmpty(UserCenter.getInstance().getUserPassword())){
                        return;
                    }
                }
                else if(currentLockerType ==LockerType.SET&&passed){
                    //设置手势成功。
                    if(UserCenter.getInstance().isUserPatternLockerNeeded()){
                        // A successful set moves on only when UserCenter reports the pattern
                        // locker is needed.
                        loginSuccess();
                    }
                }
                //验证密码错误达规定次数登出。
                if (currentLockerType == LockerType.VERIFY&&patternHelper.isNoRemainTimes()) {
                    // During verification, once the helper reports no remaining tries, the user is
                    // logged out.
                    doLogout();
                }
            }

            @Override
            public void onClear(PatternLockerView view) {
                // Closing waits for the grid to clear, after the helper has judged the pattern in
                // onComplete.
                finishIfNeeded();
            }
        });

        // The first prompt depends on the mode; SET also hides the clean button, so the
        // forgotten-pattern logout is offered only in the other modes.
        if (currentLockerType == LockerType.SET) {
            textMsg.setText(ResourceUtils.getString(R.string.modify_finger_code_0_string));
            cleanBtn.setVisibility(View.GONE);
        } else if (currentLockerType == LockerType.MODIFY) {
            textMsg.setText(ResourceUtils.getString(R.string.modify_finger_code_8_string));
        } else {
            textMsg.setText(ResourceUtils.getString(R.string.modify_finger_code_7_string));
        }

        // Created at the end of setup but before any touch can reach onComplete, which uses it.
        patternHelper = new PatternHelper();
    }


    /**
     * Runs the helper validation that matches the mode, then reads the helper's shared isOk
     * verdict; in CLOSE mode, for example, validateForColse decides the result.
     */
    private boolean isPatternOk(List<Integer> hitCells) {
        //设置手势
        if (currentLockerType == LockerType.SET) {
            patternHelper.validateForSetting(hitCells);
        }
        //修改手势
        else if (currentLockerType == LockerType.MODIFY) {
            patternHelper.validateForModifying(hitCells);
        }
        else if(currentLockerType ==LockerType.CLOSE){
            patternHelper.validateForColse(hitCells);
        }
        else {
            patternHelper.validateForChecking(hitCells);
        }

        return patternHelper.isOk();
    }

    private void updateMsg() {
        textMsg.setText(patternHelper.getMessage());
        // colorPrimaryDark marks a passing pattern and color_red a failing one.
        textMsg.setTextColor(patternHelper.isOk() ? getResources().getColor(R.color.colorPrimaryDark) : getResources().getColor(R.color.color_red));
    }

    private void finishIfNeeded() {
        // Both branches finish once the helper is done, but only VERIFY sets ResultCode, so the
        // caller can tell that a verification finished.
        if (currentLockerType == LockerType.VERIFY && patternHelper.isFinish()) {
            setResult(ResultCode);
            finish();
        }
        else if (patternHelper.isFinish()) {
            finish();
        }
    }

    @Override
    public void loginSuccess() {
        if(FirstSetFinger==true){

            // During first setup, success continues to the scan screen instead of the normal
            // finish check.
            CommonFunction.startActivity(this, MipcaActivityCapture.class, true);
        }else{
            finishIfNeeded();
        }

    }

    @Override
    public void loginFaile(String msg) {
        // Any login failure reported through LoginView ends in a logout.
        doLogout();
    }

    private void doLogout(){
        // The session is cleared in UserCenter before the login screen starts and
        // OlymApplication.finishActivity() runs.
        UserCenter.getInstance().doLogoutAction();

        CommonFunction.startActivity(this, LoginActivity.class, true);
        OlymApplication.finishActivity();
    }

    @Override
    public void needVerifyCode() {

    }
}
