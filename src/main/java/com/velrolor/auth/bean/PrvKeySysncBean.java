/*
 * Pairs an SM2 private key string with the target device it is for; both fields are plain
 * properties and are null until set.
 */
package com.velrolor.auth.bean;

/**
 * prvkeysysnc数据模型
 */
public class PrvKeySysncBean {
    private String sm2PrvKey;   //sm2私钥
    private String destMachine; //目标设备

    public String getSm2PrvKey() {
        return sm2PrvKey;
    }

    public void setSm2PrvKey(String sm2PrvKey) {
        this.sm2PrvKey = sm2PrvKey;
    }

    public String getDestMachine() {
        return destMachine;
    }

    public void setDestMachine(String destMachine) {
        this.destMachine = destMachine;
    }
}
