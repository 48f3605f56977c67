package com.velrolor;

/**
 * FPE input types are not contiguous: 0x0E and 0x17 to 0x1A are absent, so a range loop would
 * produce values that are not defined here.
 */
public class SecurityEngineConstant {


    /**
     * fpe inputkey type 数字类型数据加解密key
     *
     */
    public static final int FPE_INPUT_NUMBER           = 0x00000001;

    /**
     * fpe inputkey type 字节类型数据加解密key
     *
     */
    public static final int FPE_INPUT_STRING           = 0x00000002;

    /**
     * fpe inputkey type IPV4数据加解密key
     *
     */
    public static final int FPE_INPUT_IPV4             = 0x00000003;

    /**
     * fpe inputkey type IPV6数据加解密key
     *
     */
    public static final int FPE_INPUT_IPV6             = 0x00000004;

    /**
     * fpe inputkey type 时间戳类型数据加解密key
     *
     */
    public static final int FPE_INPUT_TIMESTAMP        = 0x00000005;

    /**
     * fpe inputkey type 十进制类型数据加解密key
     *
     */
    public static final int FPE_INPUT_STR_BASE10       = 0x00000006;

    /**
     * fpe inputkey type 52进制类型数据加解密key
     *
     */
    public static final int FPE_INPUT_STR_BASE52       = 0x00000007;

    /**
     * fpe inputkey type 62进制类型数据加解密key
     *
     */
    public static final int FPE_INPUT_STR_BASE62       = 0x00000008;

    /**
     * fpe inputkey type 95进制类型数据加解密key
     *
     */
    public static final int FPE_INPUT_STR_BASE95       = 0x00000009;

    /**
     * fpe inputkey type 编码类型数据加解密key
     *
     */
    public static final int FPE_INPUT_ENCODED          = 0x0000000A;

    /**
     * fpe inputkey type GBK类型数据加解密key
     *
     */
    public static final int FPE_INPUT_STR_GBK          = 0x0000000B;

    /**
     * fpe inputkey type UNICODE类型数据加解密key
     *
     */
    public static final int FPE_INPUT_STR_UNICODE      = 0x0000000C;

    /**
     * fpe inputkey type UTF8类型数据加解密key
     *
     */
    public static final int FPE_INPUT_STR_UTF8         = 0x0000000D;

    /**
     * fpe inputkey type 身份证类型数据加解密key
     *
     */
    public static final int FPE_INPUT_IDCARD           = 0x0000000F;

    /**
     * fpe inputkey type RFC822邮件小写模式类型数据加解密key
     *
     */
    public static final int FPE_INPUT_EMAIL_822_LOWC   = 0x00000010;

    /**
     * fpe inputkey type RFC822邮件格式数据加解密key
     *
     */
    public static final int FPE_INPUT_EMAIL_822        = 0x00000011;

    /**
     * fpe inputkey type GBKCN类型数据加解密key
     *
     */
    public static final int FPE_INPUT_STR_GBK_CN       = 0x00000012;

    /**
     * fpe inputkey type UNICODECN类型数据加解密key
     *
     */
    public static final int FPE_INPUT_STR_UNICODE_CN   = 0x00000013;

    /**
     * fpe inputkey type UTF8CN类型数据加解密key
     *
     */
    public static final int FPE_INPUT_STR_UTF8_CN      = 0x00000014;

    /**
     * fpe inputkey type 32位整数类型数据加解密key
     *
     */
    public static final int FPE_INPUT_INT32            = 0x00000015;

    /**
     * fpe inputkey type 64位整数类型数据加解密key
     *
     */
    public static final int FPE_INPUT_INT64            = 0x00000016;

    /**
     * fpe inputkey type  C语言32位浮点类型数据加解密key
     *
     */
    public static final int FPE_INPUT_IEEE754_B32      = 0x0000001B;

    /**
     * fpe inputkey type  C语言64位浮点类型数据加解密key
     *
     */
    public static final int FPE_INPUT_IEEE754_B64      = 0x0000001C;

    /**
     * fpe inputkey type  C语言32位规则化浮点类型数据加解密key
     *
     */
    public static final int FPE_INPUT_IEEE754_B32_NORM = 0x0000001D;

    /**
     * fpe inputkey type  C语言64位规则化浮点类型数据加解密key
     *
     */
    public static final int FPE_INPUT_IEEE754_B64_NORM = 0x0000001E;


    /**
     * 代理服务 消息通知机制相关
     *
     */
    public static final int PROXY_INST_NOTIFICATION_KICKOFF             = 0x0000001;


    /**
     * 设置网络监控 网络监控启动停止
     *
     */
    public static final int PROXY_NETWORK_MONITOR_SET           = 0x1001;

    /**
     * 设置网络监控 网络监控超时时间设置
     *
     */
    public static final int PROXY_NETWORK_MONITOR_INTERVAL_SET = 0x1002;

    /* 结构化加密算法类型 */
    public static final int ALG_FF1 = 0x00020000;
    public static final int ALG_FF3 = 0x00030000;
    public static final int ALG_SSE = 0xA0000000;
    /**
     * ALG_SSE is above Integer.MAX_VALUE, so every SSE combination is a negative int. For example,
     * 0xA0000000 is -1610612736. Compare these values with == or masks, never with < or >.
     */
    public static final int ALG_SSE_FF1 			= (ALG_SSE|ALG_FF1);
    /**
     * The ALG_CIPHER_* constants are referenced by class name because they are declared further
     * down. The simple names would not compile as forward references. 0xA0020000 | 0x10 | 0x3
     * gives 0xA0020013.
     */
    public static final int ALG_SSE_FF1_AES128_ECB 	= (ALG_SSE_FF1|SecurityEngineConstant.ALG_CIPHER_AES128|SecurityEngineConstant.ALG_CIPHER_BLOCK_ECB);
    public static final int ALG_SSE_FF1_SM4_ECB     = (ALG_SSE_FF1|SecurityEngineConstant.ALG_CIPHER_SM4|SecurityEngineConstant.ALG_CIPHER_BLOCK_ECB);
    /**
     * 0xA0000000 | 0x00030000 | 0x50 | 0x3 gives 0xA0030053.
     */
    public static final int ALG_SSE_FF3_SM4_ECB     = (ALG_SSE|ALG_FF3|SecurityEngineConstant.ALG_CIPHER_SM4|SecurityEngineConstant.ALG_CIPHER_BLOCK_ECB);


    /* 对称算法类型 */
    public static final int   ALG_CIPHER_BLOCK_CBC   = 0x00000001;
    /**
     * ECB (0x3) contains the CBC bit (0x1), so (alg & CBC) != 0 is true for ECB as well. Test both
     * low bits together.
     */
    public static final int   ALG_CIPHER_BLOCK_ECB   = 0x00000003;
    public static final int   ALG_CIPHER_AES128      = 0x00000010;
    public static final int   ALG_CIPHER_AES128_ECB  = (ALG_CIPHER_AES128 | ALG_CIPHER_BLOCK_ECB);
    public static final int   ALG_CIPHER_SM4         = 0x00000050;
    /**
     * 0x50 | 0x1 gives 0x51. SM4_ECB is 0x53 and AES128_ECB is 0x13.
     */
    public static final int   ALG_CIPHER_SM4_CBC     = (ALG_CIPHER_SM4 | ALG_CIPHER_BLOCK_CBC);
    public static final int   ALG_CIPHER_SM4_ECB     = (ALG_CIPHER_SM4 | ALG_CIPHER_BLOCK_ECB);
}
