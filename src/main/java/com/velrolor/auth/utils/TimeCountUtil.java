/*
 * Turns a button into a countdown: as a CountDownTimer it calls onTick every interval and onFinish
 * at the end, and nothing runs until start is called. While counting, the button is unclickable
 * and shows the seconds left in white; on finish it shows the getcode_again string and becomes
 * clickable again.
 */
package com.velrolor.auth.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import com.velrolor.auth.R;

/**
 * 倒计时工具类
 */
public class TimeCountUtil extends CountDownTimer{
    private Button btn;
    private Activity mActivity;

    /**
     * 倒计时工具类
     * @param millisInFuture 总的时间
     * @param countDownInterval 间隔毫秒
     */
    public TimeCountUtil(Activity activity, long millisInFuture, long countDownInterval, Button btn) {
        super(millisInFuture, countDownInterval);
        mActivity = activity;
        this.btn = btn;
    }
    @SuppressLint("NewApi")
    @Override
    public void onTick(long millisUntilFinished) {
        btn.setClickable(false);
        btn.setTextSize(14);
        // Integer division drops the remainder: 59999 ms shows "59 S".
        btn.setText(millisUntilFinished/1000 + " S");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            btn.setBackground(ResourceUtils.get(R.drawable.login_btn_selector));
        } else {
            btn.setBackgroundResource(R.drawable.login_btn_selector);
        }
        //把btn文字字体颜色设置为白色
        Spannable sp = new SpannableString(btn.getText().toString());
        ForegroundColorSpan col = new ForegroundColorSpan(Color.WHITE);
        // The span covers the first two characters, the digits of "59 S" or "5 " for one digit;
        // the text always has at least three characters, so the range fits.
        sp.setSpan(col, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        btn.setText(sp);
     }

    @SuppressLint("NewApi")
    @Override
    public void onFinish() {
        btn.setText(ResourceUtils.getString(R.string.getcode_again));
        btn.setClickable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            btn.setBackground(ResourceUtils.get(R.drawable.login_btn_selector));
        } else {
            btn.setBackgroundResource(R.drawable.login_btn_selector);
        }
    }
}
