/*
 * Maps engine status codes to readable Chinese messages, so callers can show getMessage directly.
 * SecurityEngineException keeps the status itself, and getStatus still returns it. describe runs
 * before the superclass constructor stores the message, which is why it is static.
 */
package com.velrolor.api;

import com.velrolor.SecurityEngineException;

/**
 * 安全引擎错误，getMessage 为可以直接展示给用户的说明
 */
public class SecEngineException extends SecurityEngineException {

    public SecEngineException(int status) {
        super(status, describe(status));
    }

    /**
     * Only the listed codes have their own text. Any other code, for example -2005 or 0, falls to
     * the default and reads as a generic engine error with the number in brackets.
     */
    private static String describe(int status) {
        switch (status) {
            case 26:
                return "该账号已被禁用";
            case -2001:
                return "账号不存在";
            case -2002:
                return "密码错误";
            case -2003:
                return "验证码错误或已失效";
            case -2004:
                return "账号已注册";
            case -2006:
                return "本机没有该账号的密钥";
            case -2007:
                return "用户未登录";
            case -2008:
                return "签名验证失败";
            case -2009:
                return "证书申请无效";
            case -2010:
                return "密钥同步尚未完成";
            case -2011:
                return "参数错误";
            case -2012:
                return "密钥属性不存在";
            case -2101:
                return "输出缓冲区不足";
            case -2102:
                return "数据格式错误";
            case -2103:
                return "解密失败，密钥错误或数据已被篡改";
            case -2104:
                return "当前用户不是该数据的接收方";
            case -2105:
                return "文件读写失败";
            case -2023:
                return "账号状态异常，请联系管理员";
            case -3001:
                return "未获得VPN授权";
            case -3002:
                return "安全通道连接失败";
            case -3003:
                return "安全通道地址无效";
            case -3004:
                return "安全通道路由无效";
            case -3005:
                return "安全通道建立失败";
            case -3006:
                return "安全通道关闭失败";
            case -4001:
                return "连接安全网关失败";
            case -4002:
                return "安全通道未连接";
            case -4003:
                return "用户未登录，无法建立安全通道";
            case -4004:
                return "安全通道参数错误";
            default:
                return "安全引擎错误（" + status + "）";
        }
    }
}
