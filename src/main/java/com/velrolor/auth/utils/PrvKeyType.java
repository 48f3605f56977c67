/*
 * Names five private key types as enum constants with no fields or methods.
 */
package com.velrolor.auth.utils;

/**
 * 私钥类型
 */
public enum PrvKeyType {
    SM9,
    SM9_LITE,
    SM9_PCS,
    SM2_LITE,
    SM2
}
