/*
 * Holds shared string constants in an interface so callers share one set of names; SPFILENAME is
 * the preferences file name that every SpTools method opens.
 */
package com.velrolor.auth.utils;

/**
 * 常量工具类
 */
public interface MyConstants {

    String EXTRA_Account = "extra_account";
    String EXTRA_PasswordRandom = "extra_passwordrandom";
    String EXTRA_ANDROIDID = "extra_androidid";
    String EXTRA_MACADDRESS = "extra_macaddress";
    String EXTRA_SYSTEMVERSIONNUMBER = "extra_systemversionnumber";
    String EXTRA_SIP_BLUETOOTH = "extra_bluetooth";
    String EXTRA_DISPLAYMETRICS = "extra_displaymetrics";

    String SPFILENAME = "spfilename";
    String NEWSREADEDID = "newreadedid";
    String Account = "account";
    String NewKeyPass = "newKeyPass";
}
