/*
 * Carries the fields of the login request built after a QR code scan: session id, protocol
 * version, signature algorithm, signed random value, DID hash and signature response, plus DID,
 * hash rule, key type, certificate and assist extensions. Each field has a plain getter and setter
 * with no checks.
 */
package com.velrolor.auth.bean;

/**
 * 扫码后登录请求数据模型
 */
public class ScanAfterBean {

    /**
     * These six fields are public, so callers can read or write them directly as well as through
     * the accessors.
     */
    public String sid;      //sid值
    /**
     * ver is an int and reads 0 until set, while every String field reads null until set.
     */
    public int ver;         //扫码登录协议版本
    public String alg;      //签名算法
    public String rand;     //签名的随机数
    public String didhash;  //did的hash值
    public String resp;     //签名的hash值
    /**
     * did, hashtype, keytype, cert and assist are reachable only through their accessors.
     */
    private String did;
    private String hashtype; //did哈希计算规则
    private String keytype;  //扫码请求的密钥类型。
    private String cert;     //证书拓展信息
    private String assist;   //辅助拓展信息

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    public String getAlg() {
        return alg;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public String getRand() {
        return rand;
    }

    public void setRand(String rand) {
        this.rand = rand;
    }

    public String getDidhash() {
        return didhash;
    }

    public void setDidhash(String didhash) {
        this.didhash = didhash;
    }

    public String getResp() {
        return resp;
    }

    public void setResp(String resp) {
        this.resp = resp;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getHashtype() {
        return hashtype;
    }

    public void setHashtype(String hashtype) {
        this.hashtype = hashtype;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getKeytype() {
        return keytype;
    }

    public void setKeytype(String keytype) {
        this.keytype = keytype;
    }

    public String getAssist() {
        return assist;
    }

    public void setAssist(String assist) {
        this.assist = assist;
    }
}
