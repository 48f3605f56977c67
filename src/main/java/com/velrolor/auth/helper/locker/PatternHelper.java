/*
 * Runs a pattern lock through four flows on one instance: setting a new pattern with a confirming
 * draw, checking it, changing it after the old one is verified, and turning it off. Each
 * validateFor call updates isOk, isFinish and message, and the caller reads them afterwards
 * through the getters. A draw is matched by deriving a check value from it and the stored cipher,
 * then confirmed by decrypting the stored password and logging in. saveToStorage re-encrypts that
 * password under a new pattern, or restores it when the lock is turned off.
 */
package com.velrolor.auth.helper.locker;

import android.content.Context;
import android.text.TextUtils;

import com.velrolor.api.SecEngineException;
import com.velrolor.auth.R;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.cipher.CryptUtils;
import com.velrolor.auth.helper.UserCenter;
import com.velrolor.auth.presenter.LoginPresenter;
import com.velrolor.auth.utils.ResourceUtils;

import java.util.List;

public class PatternHelper {
    private static final String GESTURE_PWD_KEY = "gesture_pwd_key";
    /**
     * Fewest cells a draw needs; null or shorter input is rejected before any comparison.
     */
    public static final int MAX_SIZE = 4;
    /**
     * Failed attempts allowed; isFinish turns true and isNoRemainTimes reports true once times
     * reaches this.
     */
    public static final int MAX_TIMES = 5;

    /**
     * First draw of a new pattern waiting for its confirming draw; while empty, the next valid
     * draw is taken as the first.
     */
    private String tmpPwd;
    /**
     * Old pattern verified by the modify or close flow, used to decrypt the stored password; it
     * stays null when a pattern is set for the first time.
     */
    private String oldGesturePwd;
    private boolean isFinish;
    private boolean isOk;
    private boolean isVerifyOk;
    /**
     * Failure count shared by the checking, modifying and closing flows; only ever increased here,
     * so one instance covers one run of attempts.
     */
    private int times;
    private String message;

    /**
     * The first valid draw is kept and the second must match it; isFinish turns true only after a
     * matching draw is saved.
     */
    public void validateForSetting(List<Integer> pwd) {
        isFinish = false;

        isOk = false;

        if (pwd == null || pwd.size() < MAX_SIZE) {
            tmpPwd = null;
            message = getSizeErrorMsg();
            return;
        }

        //check if tmpPwd exists
        if (TextUtils.isEmpty(tmpPwd)) {
            tmpPwd = convert2String(pwd);
            message = getReDrawMsg();
            isOk = true;
            return;
        }

        //compare tmpPwd with input pwd
        if (tmpPwd.equals(convert2String(pwd))) {
            message = getSettingSuccessMsg();
            // If saving fails, isOk and isFinish stay false.
            boolean result = saveToStorage(oldGesturePwd, tmpPwd);
            if (result) {
                isOk = true;
                isFinish = true;
            }
        } else {
            // A mismatch drops the first draw as well, so both steps start again.
            tmpPwd = null;
            message = getDiffPreErrorMsg();
        }
    }

    /**
     * With MAX_TIMES 5, the fifth failure makes times 5 and sets isFinish while isOk stays false,
     * which the caller tells apart from success by isOk.
     */
    public void validateForChecking(List<Integer> pwd) {
        isOk = false;

        if (pwd == null || pwd.size() < MAX_SIZE) {
            times ++;
            isFinish = times > MAX_TIMES - 1;
            message = getPwdErrorMsg();
            return;
        }

        //compare pwd with stored
        boolean result = compareForStorage(convert2String(pwd));
        if (result) {
            message = getCheckingSuccessMsg();
            isOk = true;
            isFinish = true;
        } else {
            times ++;
            isFinish = times > MAX_TIMES - 1;
            message = getPwdErrorMsg();
        }
    }

    /**
     * Until isVerifyOk is set, draws are checked against the stored pattern; after that they go to
     * validateForSetting. The length check runs first in both phases, so a short draw while
     * setting the new pattern counts as a failed attempt.
     */
    public void validateForModifying(List<Integer> pwd) {
        isOk = false;

        if (pwd == null || pwd.size() < MAX_SIZE) {
            times ++;
            isFinish = times > MAX_TIMES - 1;
            message = getPwdErrorMsg();
            return;
        }

        //old pattern already verified, set the new one
        if (isVerifyOk) {
            validateForSetting(pwd);
        } else {
            //compare pwd with stored
            boolean result = compareForStorage(convert2String(pwd));
            if (result) {
                message = getDrawNewMsg();
                // Kept so saveToStorage can decrypt the stored password with the old pattern when
                // the new one is saved.
                oldGesturePwd = convert2String(pwd);
                isVerifyOk = true;
                isOk = true;
                isFinish = false;
            } else {
                times ++;
                isFinish = times > MAX_TIMES - 1;
                message = getPwdErrorMsg();
            }
        }
    }

    /**
     * Passing a null new pattern to saveToStorage restores the password to its form without a
     * pattern and clears the lock flag.
     */
    public void validateForColse(List<Integer> pwd) {
        isOk = false;

        if (pwd == null || pwd.size() < MAX_SIZE) {
            times ++;
            isFinish = times > MAX_TIMES - 1;
            message = getPwdErrorMsg();
            return;
        }

        //compare pwd with stored
        boolean result = compareForStorage(convert2String(pwd));

        if (result) {
            message = getCheckingSuccessMsg();
            oldGesturePwd = convert2String(pwd);
            saveToStorage(oldGesturePwd, null);
            isVerifyOk = true;
            isOk = true;
            isFinish = true;
        } else {
            times ++;
            isFinish = times > MAX_TIMES - 1;
            message = getPwdErrorMsg();
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public boolean isOk() {
        return isOk;
    }

    public boolean isNoRemainTimes() {
        return times >= MAX_TIMES;
    }

    private String getReDrawMsg() {
        return ResourceUtils.getString(R.string.modify_finger_code_1_string);
    }

    private String getSettingSuccessMsg(){
        return ResourceUtils.getString(R.string.modify_finger_code_2_string);
    }

    private String getCheckingSuccessMsg(){
        return ResourceUtils.getString(R.string.modify_finger_code_3_string);
    }

    private String getDrawNewMsg() {
        return ResourceUtils.getString(R.string.modify_finger_code_9_string);
    }

    private String getSizeErrorMsg(){
        return String.format(ResourceUtils.getString(R.string.modify_finger_code_4_string), MAX_SIZE);
    }

    private String getDiffPreErrorMsg(){
        return ResourceUtils.getString(R.string.modify_finger_code_5_string);
    }

    private String getPwdErrorMsg(){
        // Read after times has been increased, so the first failure reports 4 attempts left and
        // the fifth reports 0.
        return String.format(ResourceUtils.getString(R.string.modify_finger_code_6_string), getRemainTimes());
    }

    /**
     * List.toString turns [0, 1, 2, 5] into "[0, 1, 2, 5]", so the same cells drawn in another
     * order do not match.
     */
    private String convert2String(List<Integer> pwd) {
        return pwd.toString();
    }

    /**
     * Returns false and changes nothing when no password is stored, or when a cipher exists but
     * oldPwd cannot decrypt the password. With a cipher it re-encrypts under newPwd, or for a null
     * newPwd keeps the decrypted password; without one it creates a cipher and encrypts the
     * password for the first time.
     */
    private boolean saveToStorage(String oldPwd, String newPwd) {
        UserCenter userCenter =  UserCenter.getInstance();
        Context context = OlymApplication.getContext();
        String cipherText = null;
        String changePass = null;
        String random = null;
        String storedPassword = userCenter.getUserPassword();
        String cipher = userCenter.getUserFingerCipher();
        if (!TextUtils.isEmpty(storedPassword)) {
            if(!TextUtils.isEmpty(cipher)) {
                String decryptPass = CryptUtils.decryptPass(context, storedPassword, oldPwd);
                if(!TextUtils.isEmpty(decryptPass)){
                    if(null == newPwd){
                        // 关闭手势：口令回到未设手势时的保存方式，下次设置手势时重新加密
                        userCenter.setUserFingerCipher(null);
                        userCenter.setUserPatternLockerNeeded(false);
                    } else {
                        userCenter.setUserPatternLockerNeeded(true);
                    }
                    changePass = null == newPwd ? decryptPass : CryptUtils.changePass(context, decryptPass, newPwd);
                    // Rebuilt from newPwd and the existing cipher so compareForStorage can match
                    // the next draw.
                    random = CryptUtils.getFingerRandom(context, newPwd, cipher);
                    userCenter.setUserPassword(changePass);
                    userCenter.setUserFingerRandom(random);
                } else {
                    return false;
                }
            } else {
                cipherText = CryptUtils.getCipherText(context);
                random = CryptUtils.getFingerRandom(context, newPwd, cipherText);
                changePass = CryptUtils.changePass(context, storedPassword, newPwd);
                userCenter.setUserPassword(changePass);
                userCenter.setUserFingerCipher(cipherText);
                userCenter.setUserFingerRandom(random);
                userCenter.setUserPatternLockerNeeded(true);
            }
            userCenter.saveData();
            return true;
        }
        return false;
    }

    /**
     * A null stored check value fails at once. On a match the password is decrypted with the input
     * and a device login is run; a SecEngineException from it gives false.
     */
    private boolean compareForStorage(String input) {
        Context context = OlymApplication.getContext();
        UserCenter userCenter =  UserCenter.getInstance();
        String cipher = userCenter.getUserFingerCipher();
        String random = userCenter.getUserFingerRandom();
        String fingerRandom = CryptUtils.getFingerRandom(context, input, cipher);
        if(null!=random && fingerRandom.equals(random)){
            String decryptPass = CryptUtils.decryptPass(context, UserCenter.getInstance().getUserPassword(), input);
            LoginPresenter presenter = new LoginPresenter();
            //测试一次登录
            try {
                presenter.doAutoLoginDevice(UserCenter.getInstance().getUserAccount(), decryptPass);
                return true ;
            } catch (SecEngineException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private int getRemainTimes() {
        // Clamps at 0 so the message never shows a negative count.
        if (times < MAX_TIMES) {
            return MAX_TIMES - times;
        }
        return 0;
    }
}
