/*
 * Holds the parameters of a scanned QR login request, with defaults of version 1, IBC version 1,
 * no DID sync and empty strings until parsed. ParseFromURL fills the fields from the scanned text
 * by dropping its first 20 characters and reading the rest as ampersand-separated key=value pairs,
 * and the accessors then expose the values. Fields not present in the text keep their defaults,
 * and the class is Serializable so an instance can be passed whole.
 */
package com.velrolor.auth.bean;

import android.app.Activity;

import com.velrolor.auth.utils.ShowToast;

import java.io.Serializable;
import java.net.URLDecoder;

/**
 * 扫码登录请求数据模型
 */
public class ScanGetJsonBean implements Serializable {
    private int ver = 1;           //协议版本
    private String url = "";       //服务端处理登录请求的URL
    private String rand = "";      //服务端登录验证的随机数
    //协商
    private int ibcversion = 1;    //(协商)ibc协议版本
    private String domain = "";    //(协商)ibc域名信息
    private String ibcurl = "";    //(协商)ibc请求URL
    private String hashtype = "";  //(协商)did哈希计算规则
    //扩展信息
    private int didsync = 0;       //是否同步did

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRand() {
        return rand;
    }

    public void setRand(String rand) {
        this.rand = rand;
    }

    public int getIbcversion() {
        return ibcversion;
    }

    public void setIbcversion(int ibcversion) {
        this.ibcversion = ibcversion;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getIbcurl() {
        return ibcurl;
    }

    public void setIbcurl(String ibcurl) {
        this.ibcurl = ibcurl;
    }

    @Override
    public String toString() {
        // Omits hashtype and didsync, so output of this string does not show them.
        return "ScanGetJsonBean{" +
                "ver=" + ver +
                ", url='" + url + '\'' +
                ", rand='" + rand + '\'' +
                ", ibcversion=" + ibcversion +
                ", domain='" + domain + '\'' +
                ", ibcurl='" + ibcurl + '\'' +
                '}';
    }

    /**
     * A scanText shorter than 20 characters makes substring throw; unrecognised keys are ignored,
     * and a repeated key keeps its last value.
     */
    public void ParseFromURL(String scanText, Activity activity) {
        //1. 解析二维码
        String[] params = scanText.substring(20).split("&");
        // Example: after the prefix, "ver=2&rand=ab&x=1" sets ver to 2 and rand to "ab" and leaves
        // x unused.
        for(int i=0; i<params.length; i++) {
            // Split at the first '=' only, so "a=b=c" stores b=c. An empty value such as "rand=" is
            // skipped.
            String[] oneParam = params[i].split("=", 2);
            if(oneParam.length >= 2 && !oneParam[1].isEmpty()) {
                if (oneParam[0].equals("ver")) {
                    // A non-numeric value makes parseInt throw NumberFormatException, which leaves
                    // this method uncaught; the same holds for ibcversion and didsync below.
                    this.ver = Integer.parseInt(oneParam[1]);
                }
                if (oneParam[0].equals("url")) {
                    try {
                        // Only url is percent-decoded; the other values, including ibcurl, are
                        // stored exactly as they appear in the text.
                        this.url = URLDecoder.decode(oneParam[1], "utf-8");
                    } catch (Exception e) {
                        ShowToast.show(activity, "服务器返回的网址解析失败");
                        e.printStackTrace();
                        // Returning stops parsing, so pairs before the bad url stay set and pairs
                        // after it are never read.
                        return;
                    }
                }
                if (oneParam[0].equals("rand")) {
                    this.rand = oneParam[1];
                }
                if (oneParam[0].equals("ibcversion")) {
                    this.ibcversion = Integer.parseInt(oneParam[1]);
                }
                if (oneParam[0].equals("domain")) {
                    this.domain = oneParam[1];
                }
                if (oneParam[0].equals("ibcurl")) {
                    this.ibcurl = oneParam[1];
                }
                if (oneParam[0].equals("hashtype")) {
                    this.hashtype = oneParam[1];
                }
                if (oneParam[0].equals("didsync")) {
                    this.didsync = Integer.parseInt(oneParam[1]);
                }
            }
        }
    }

    public String getHashtype() {
        return hashtype;
    }

    public void setHashtype(String hashtype) {
        this.hashtype = hashtype;
    }

    public int getDidsync() {
        return didsync;
    }

    public void setDidsync(int didsync) {
        this.didsync = didsync;
    }
}
