/*
 * Plain holder that pairs a format code with its message bytes. The array is stored and returned
 * as given.
 */
package com.velrolor.api;

/**
 * 格式保留加密的一条数据：数据格式（FPE_INPUT_*）和数据内容
 */
public class FpeBean {
    private int fpeformat;
    private byte[] msg;

    public int getFpeformat() {
        return fpeformat;
    }

    public void setFpeformat(int fpeformat) {
        this.fpeformat = fpeformat;
    }

    public byte[] getMsg() {
        return msg;
    }

    public void setMsg(byte[] msg) {
        this.msg = msg;
    }
}
