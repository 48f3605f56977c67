/*
 * Wraps the SecurityEngine singleton behind one facade object, covering signing, verifying,
 * envelope, encryption, file and hashing calls. Most methods log their name, pass their arguments
 * unchanged to SecurityEngine.getInstance() and rethrow any SecurityEngineException as a
 * SecEngineException that carries the same status. The overloads that return byte[] manage the
 * output buffer themselves. Some allocate a fixed or estimated capacity and then trim it to the
 * length the engine writes back into a one-element int array. Others call the engine twice: first
 * with a null buffer, then with a buffer sized from the length left by the first call. The batch
 * FPE method packs a list of FpeBean items into one tag-length-value byte array, makes a single
 * engine call and unpacks the reply using the same layout.
 */
package com.velrolor;

import android.util.Log;

import com.velrolor.api.FpeBean;
import com.velrolor.api.SecEngineException;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own apart from the shared instance and TAG. Every method fetches
 * SecurityEngine.getInstance() at call time and keeps no reference to it, so instances of this
 * class can be swapped freely.
 */
public class Olym_Cipher_SecurityEngine {
    /**
     * Tag for every Log.i call in this class. It is public and not final, so any code that
     * reassigns it changes the tag of all later log lines.
     */
    public static String TAG = "Olym_Cipher_SecurityEngine";
    /**
     * Stays null until the first getInstance call, then keeps the instance that call created.
     */
    private static Olym_Cipher_SecurityEngine olymCipherSecurityEngine = null;

    /**
     * Creates the instance when the field is still null and returns the stored one otherwise. The
     * null test runs before the lock is taken and is not repeated inside it, so the lock guards
     * only the assignment.
     */
    public static Olym_Cipher_SecurityEngine getInstance() {
        if (olymCipherSecurityEngine == null) {
            synchronized (Olym_Cipher_SecurityEngine.class) {
                olymCipherSecurityEngine = new Olym_Cipher_SecurityEngine();
            }
        }
        return olymCipherSecurityEngine;
    }

    /**
     * 对原文生成带原文的websign签名值,对证书显示的用户属性分量以及数字签名发布者证书列表存储属性分量值进行扩展制定
     */
    public void cryptSignDataEx(String keyName, byte[] csaKeyID, int csaKeyIDLen, byte[] pSigndata,
                                int[] iSignLen) throws SecEngineException {
        // Hands the caller's pSigndata and iSignLen arrays to the engine unchanged. Unlike the
        // byte[]-returning methods, this one allocates and trims nothing, so sizing the buffer is
        // up to the caller.
        try {
            Log.i(TAG, "cryptSignDataEx Method");
            SecurityEngine.getInstance().CryptSignDataEx(keyName, csaKeyID, csaKeyIDLen, pSigndata, iSignLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * @param Keyname  用于签名的非对称密钥别名，最大为32位
     * @param pData    输入要签名的原始数据，可以是文件的原始数据，也可以是TLV格式的数据
     * @param iBufLen  输入原始数据的原文字节长度
     * @param iFalg    输入签名模式
     *                 1：仅输出SIGNINFO属性值
     *                 2：仅输出SIGNDATA属性值
     *                 3：同时输出SIGNINFO属性值和SIGNDATA属性值
     * @param hashFlag hash值计算方法
     * @return signResult 返回的签名结果信息
     * @throws SecEngineException
     */
    public byte[] cryptSignHashDataEx2(String Keyname, byte[] pData, int iBufLen, int iFalg,
                                       int hashFlag) throws SecEngineException {
        try {
            Log.i(TAG, "CryptSignHashDataEx2 Method");
            // The output buffer has a fixed 256-byte capacity. The length slot starts at that
            // capacity, so the engine receives the room available in the same array it uses to
            // report the length written.
            byte[] signatureBuffer = new byte[256];
            int[] signatureBufferLen = new int[1];
            signatureBufferLen[0] = signatureBuffer.length;
            SecurityEngine.getInstance().CryptSignHashDataEx2(Keyname, pData, iBufLen, signatureBuffer, signatureBufferLen, iFalg, hashFlag);
            // Trims the buffer to the length the engine reported. For example, if
            // signatureBufferLen[0] comes back as 72, a new 72-byte array holding the first 72
            // bytes is returned. A reported length above 256 makes arraycopy throw
            // IndexOutOfBoundsException, which this catch does not handle.
            byte[] signatureData = new byte[signatureBufferLen[0]];
            System.arraycopy(signatureBuffer, 0, signatureData, 0, signatureBufferLen[0]);
            return signatureData;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 外设iKey验证完整原文数字签名，只需要进行签名名称以及签名值的tlv封装。
     *
     * @return 验证结果
     */
    public int cryptVerifySignHashDataEx2(String Keyname, byte[] pData, int iBufLen,
                                          byte[] pSignData, int iSignLen, String pUserName, int iFalg, int hashflag) throws SecEngineException {
        try {
            Log.i(TAG, "cryptVerifySignHashDataEx2 Method");
            // Returns the engine's int result as is. Only failures raised as
            // SecurityEngineException change form, becoming SecEngineException with the same
            // status.
            return SecurityEngine.getInstance().CryptVerifySignHashDataEx2(Keyname, pData, iBufLen,
                    pSignData, iSignLen, pUserName, iFalg, hashflag);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * Caller-buffer overload. The engine receives pSignResult and iSignResultLen directly, and
     * nothing is copied or trimmed here.
     */
    public void signData(byte[] pData, int iFlag, byte[] pSignResult,
                         int[] iSignResultLen) throws SecEngineException {
        try {
            Log.i(TAG, "signData Method");
            SecurityEngine.getInstance().CryptSignData(pData, iFlag, pSignResult, iSignResultLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public byte[] signData(byte[] pData, int iFlag) throws SecEngineException {
        try {
            // Uses the same fixed 256-byte buffer and trim-to-length pattern as the returning
            // cryptSignHashDataEx2. A signature longer than 256 bytes therefore cannot be returned
            // through this overload.
            byte[] signatureBuffer = new byte[256];
            int[] iSignResultLen = new int[1];
            iSignResultLen[0] = signatureBuffer.length;
            Log.i(TAG, "signData Method");
            SecurityEngine.getInstance().CryptSignData(pData, iFlag, signatureBuffer, iSignResultLen);
            // The copy length is whatever the engine left in iSignResultLen[0]. For example, a
            // value of 64 returns exactly 64 bytes.
            byte[] signatureData = new byte[iSignResultLen[0]];
            System.arraycopy(signatureBuffer, 0, signatureData, 0, iSignResultLen[0]);
            return signatureData;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }

    }

    public void verifySignData(byte[] pData, int iBufLen, byte[] pSignData, int iSignLen,
                               String pUserName) throws SecEngineException {
        try {
            Log.i(TAG, "verifySignData Method");
            // Nothing is returned, so the caller learns the outcome only from whether
            // SecEngineException is thrown.
            SecurityEngine.getInstance().CryptVerifySignData(pData, iBufLen, pSignData, iSignLen, pUserName);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 生成随机序列，生成的随机数可以作为会话密钥的原始关键材料。
     *
     * @param BytesRand 随机序列
     * @param iLength   要产生的字节长度
     */
    public void sMRand(byte[] BytesRand, int iLength) throws SecEngineException {
        try {
            Log.i(TAG, "sMRand Method");
            // Fills the caller's BytesRand in place. No array is allocated here, and iLength is
            // passed alongside it as a separate count.
            SecurityEngine.getInstance().SMRand(BytesRand, iLength);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void encryptP7Data(String strRecpList, byte[] pData, int iBufLen, byte[] pP7Data,
                              int[] iOutLen) throws SecEngineException {
        // Caller-buffer overload of encryptP7Data. The caller sizes pP7Data and iOutLen.
        try {
            Log.i(TAG, "encryptP7Data Method");
            SecurityEngine.getInstance().EncryptP7Data(strRecpList, pData, iBufLen, pP7Data, iOutLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public byte[] encryptP7Data(String strRecpList, byte[] pData, int iBufLen) throws SecEngineException {
        try {
            Log.i(TAG, "encryptP7Data Method");
            // Extra room reserved for each recipient on top of the plaintext length.
            int len = 512;
            // Recipients are counted by splitting on ';'. String.split drops trailing empty
            // entries, so "a;b;" counts as 2. An empty list string still yields one entry.
            String[] strRecps = strRecpList.split(";");
            int recpCnt = strRecps.length;
            // Capacity is plaintext length plus 512 per recipient. For example, 100 bytes of data
            // for "a;b" gives 100 + 2 * 512 = 1124 bytes.
            byte[] encryptData = new byte[pData.length + len * recpCnt];
            int[] iOutLen = new int[1];
            iOutLen[0] = encryptData.length;
            // The buffer is sized from pData.length, but the engine receives iBufLen as the input
            // length, so the two can differ if a caller passes a shorter iBufLen.
            SecurityEngine.getInstance().EncryptP7Data(strRecpList, pData, iBufLen, encryptData, iOutLen);
            // Trims to the length the engine reported. A reported length above the allocated
            // capacity makes arraycopy throw IndexOutOfBoundsException.
            byte[] outData = new byte[iOutLen[0]];
            System.arraycopy(encryptData, 0, outData, 0, iOutLen[0]);
            return outData;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void decryptP7Data(byte[] pP7Data, int iP7DataLen, byte[] pData, int[] iDataLen)
            throws SecEngineException {
        // Caller-buffer overload. The caller sizes pData and the length slot in iDataLen.
        try {
            Log.i(TAG, "decryptP7Data Method");
            SecurityEngine.getInstance().DecryptP7Data(pP7Data, iP7DataLen, pData, iDataLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public byte[] decryptP7Data(byte[] pP7Data, int iP7DataLen) throws SecEngineException {
        try {
            Log.i(TAG, "decryptP7Data Method");
            // Output capacity equals the envelope's own length. For example, a 600-byte pP7Data
            // gets a 600-byte buffer, and the result is then cut to iDataLen[0] bytes.
            byte[] decryptData = new byte[pP7Data.length];
            int[] iDataLen = new int[1];
            iDataLen[0] = decryptData.length;
            SecurityEngine.getInstance().DecryptP7Data(pP7Data, iP7DataLen, decryptData, iDataLen);
            byte[] outData = new byte[iDataLen[0]];
            System.arraycopy(decryptData, 0, outData, 0, iDataLen[0]);
            return outData;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public byte[] cryptSignP7Data(String keyname, byte[] pData, int iBufLen, int iFlag)
            throws SecEngineException {
        try {
            Log.i(TAG, "cryptSignP7Data Method");
            // The P7 signature output is capped at a fixed 1024 bytes, whatever the size of pData.
            byte[] p7data = new byte[1024];
            int[] iP7DataLen = new int[1];
            iP7DataLen[0] = p7data.length;
            SecurityEngine.getInstance().CryptSignP7Data(keyname, pData, iBufLen, iFlag, p7data, iP7DataLen);
            // Copies only the bytes reported in iP7DataLen[0]. A reported length above 1024 makes
            // arraycopy throw.
            byte[] outData = new byte[iP7DataLen[0]];
            System.arraycopy(p7data, 0, outData, 0, iP7DataLen[0]);
            return outData;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void cryptExportData(String strPubKeyId, byte[] pData, int iBufLen, byte[] pOutData,
                                int[] iOutLen) throws SecEngineException {
        // Pass-through overload that writes into the caller's pOutData and iOutLen.
        try {
            Log.i(TAG, "cryptExportData Method");
            SecurityEngine.getInstance().CryptExportData(strPubKeyId, pData, iBufLen, pOutData, iOutLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public byte[] cryptExportData(String strPubKeyId, byte[] pData, int iBufLen) throws SecEngineException {
        try {
            Log.i(TAG, "cryptExportData Method");
            // A null input returns null without calling the engine, so this overload never raises
            // an engine error for null data.
            if (pData == null) {
                return null;
            }
            int nBufLen = pData.length;
            int outLen[] = new int[1];
            // Two-pass call. With a null output buffer, the engine only reports the needed size in
            // outLen, and the second call fills a buffer of exactly that size. The length passed is
            // pData.length, so iBufLen has no effect.
            SecurityEngine.getInstance().CryptExportData(strPubKeyId, pData, nBufLen, null, outLen);
            byte[] bOut = new byte[outLen[0]];
            SecurityEngine.getInstance().CryptExportData(strPubKeyId, pData, nBufLen, bOut, outLen);
            // outLen[0] is not read after the second call, so bOut keeps the size reported by the
            // first call.
            return bOut;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void cryptImportData(byte[] pData, int iBufLen, byte[] pOutData, int[] iOutLen)
            throws SecEngineException {
        try {
            Log.i(TAG, "cryptImportData Method");
            // A null pData returns silently before the engine is reached, leaving pOutData and
            // iOutLen as the caller passed them.
            if (pData == null) {
                return;
            }
            SecurityEngine.getInstance().CryptImportData(pData, iBufLen, pOutData, iOutLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 导入数字信封的方法
     *
     * @param pszPrivKey    输入进行数字解封时使用的密钥别名。
     * @param pSourceData   输入需要解封数字信封数据，信封数据为tlv格式。
     * @param iSourceLength 输入需要解封的数字信封数据字节长度。
     * @param pOutData      输出指针，指向数字信封解封后的原始数据，为tlv格式。
     * @param iOutLength    输出pOutData参数中的内容长度。
     * @throws SecEngineException
     */

    public void cryptImportDataEx(String pszPrivKey, byte[] pSourceData, int iSourceLength, byte[] pOutData, int[] iOutLength) throws SecEngineException {
        try {
            Log.i(TAG, "cryptImportDataEx Method");
            // A null pSourceData returns without any engine call or exception, and the output
            // arrays are left untouched.
            if (pSourceData == null) {
                return;
            }
            SecurityEngine.getInstance().CryptImportDataEx(pszPrivKey, pSourceData, iSourceLength, pOutData, iOutLength);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }


    /**
     * 导出数字信封的方法
     *
     * @param pszPrivKey    输入对数据产生数字签名时使用的密钥别名。
     * @param pszPubKey     输入数字信封公钥加密时使用的密钥名称。
     * @param psourcedata   输入需要产生数字信封的原始数据。
     * @param iSourceLength 输入需要产生数字信封的原始数据字节长度。
     * @param poutdata      输出指针，指向输出的信封数据，为tlv格式。
     * @param iOutLength    输出poutdata参数中的内容长度。
     * @throws SecEngineException
     */

    public void cryptExportDataEx(String pszPrivKey, String pszPubKey, byte[] psourcedata, int iSourceLength, byte[] poutdata, int[] iOutLength) throws SecEngineException {
        try {
            Log.i(TAG, "cryptExportDataEx Method");
            // A null psourcedata returns quietly, so a caller cannot tell this case from a
            // successful call except by inspecting iOutLength.
            if (psourcedata == null) {
                return;
            }
            SecurityEngine.getInstance().CryptExportDataEx(pszPrivKey, pszPubKey, psourcedata, iSourceLength, poutdata, iOutLength);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * SM9加密数字信封的方法
     *
     * @param szPubKey      公钥别名
     * @param pSourceData   原文
     * @param iSourceLength 原文长度
     * @param pOutData      输出
     * @param iOutLength    输出数据长度
     * @throws SecEngineException
     */

    public void SM9P7DataEncrypt(String szPubKey, byte[] pSourceData, int iSourceLength
            , byte[] pOutData, int[] iOutLength) throws SecEngineException {
        try {
            Log.i(TAG, "SM9P7DataEncrypt Method");
            // A null pSourceData returns before the engine is reached, and pOutData and iOutLength
            // keep the values the caller gave them.
            if (pSourceData == null) {
                return;
            }
            SecurityEngine.getInstance().SM9P7DataEncrypt(szPubKey, pSourceData, iSourceLength, pOutData, iOutLength);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * SM9扩展加密数字信封的方法
     *
     * @param szPubKey      公钥别名
     * @param szUserID      对方SM9用户标识
     * @param pSourceData   原文
     * @param iSourceLength 原文长度
     * @param pOutData      输出
     * @param iOutLength    输出数据长度
     * @throws SecEngineException
     */
    public void encryptP7DataEx(String szPubKey, String szUserID, byte[] pSourceData, int iSourceLength
            , byte[] pOutData, int[] iOutLength) throws SecurityEngineException {
        try {
            Log.i(TAG, "encryptP7DataEx Method");
            // Returns quietly on null input, like the other envelope overloads. Otherwise it
            // forwards both the public key alias and szUserID to SM9P7DataEncryptEx.
            if (pSourceData == null) {
                return;
            }
            SecurityEngine.getInstance().SM9P7DataEncryptEx(szPubKey, szUserID, pSourceData, iSourceLength, pOutData, iOutLength);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * SM9扩展加密数字信封的方法，对文件进行加密。
     *
     * @param szPubKey     公钥别名
     * @param szUserID     对方SM9用户标识
     * @param pSM9File     本地保存的对方SM9EX文件
     * @param szSourceFile 原文件
     * @throws SecEngineException
     */
    public void encryptP7FileEx(String szPubKey, String szUserID, String pSM9File, String szSourceFile) throws SecEngineException {
        try {
            Log.i(TAG, "encryptP7FileEx Method");
            // Works on file paths only. No null check is made here, so argument validation is left
            // to the engine.
            SecurityEngine.getInstance().EncryptP7FileEx(szPubKey, szUserID, pSM9File, szSourceFile);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * Two-pass returning overload. The first call passes a null output buffer and the second fills
     * a buffer sized from outLen[0].
     */
    public byte[] cryptImportData(byte[] pData, int iBufLen) throws SecEngineException {
        try {
            Log.i(TAG, "cryptImportData Method");
            if (pData == null) {
                return null;
            }
            // The length sent to the engine is pData.length, so the iBufLen parameter has no
            // effect in this overload.
            int nBufLen = pData.length;
            int outLen[] = new int[1];
            SecurityEngine.getInstance().CryptImportData(pData, nBufLen, null, outLen);
            byte[] bOut = new byte[outLen[0]];
            SecurityEngine.getInstance().CryptImportData(pData, nBufLen, bOut, outLen);
            return bOut;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * Two-pass returning overload. Unlike cryptExportData, it passes the caller's iSourceLength to
     * both calls instead of the array length.
     */
    public byte[] cryptExportDataEx(String pszPrivKey, String pszPubKey, byte[] psourcedata, int iSourceLength) throws SecEngineException {
        try {
            Log.i(TAG, "cryptExportDataEx Method");
            if (psourcedata == null) {
                return null;
            }
            byte[] bOut;
            int[] iOutLength = new int[1];
            // The first pass supplies a null output array, and the length left in iOutLength[0]
            // sizes bOut. For example, a reported 300 gives a 300-byte array.
            SecurityEngine.getInstance().CryptExportDataEx(pszPrivKey, pszPubKey, psourcedata, iSourceLength, null, iOutLength);
            bOut = new byte[iOutLength[0]];
            // The second pass reuses the same iOutLength array, which now holds the size from the
            // first pass, as the capacity of bOut.
            SecurityEngine.getInstance().CryptExportDataEx(pszPrivKey, pszPubKey, psourcedata, iSourceLength, bOut, iOutLength);

            return bOut;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * Mirrors the returning cryptExportDataEx. It returns null on null input and otherwise makes a
     * sizing pass and then a filling pass, each using iSourceLength.
     */
    public byte[] cryptImportDataEx(String pszPrivKey, byte[] pSourceData, int iSourceLength) throws SecEngineException {
        try {
            Log.i(TAG, "cryptImportDataEx Method");
            if (pSourceData == null) {
                return null;
            }
            byte[] bOut;
            int[] iOutLength = new int[1];
            // A null output array on this pass means only iOutLength[0] is relied on afterwards,
            // to allocate bOut.
            SecurityEngine.getInstance().CryptImportDataEx(pszPrivKey, pSourceData, iSourceLength, null, iOutLength);
            bOut = new byte[iOutLength[0]];
            SecurityEngine.getInstance().CryptImportDataEx(pszPrivKey, pSourceData, iSourceLength, bOut, iOutLength);

            return bOut;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * Pass-through overload. Output sizing belongs to the caller's poutdata and iOutLength.
     */
    public void encryptSignData(String strRecpList, byte[] psourcedata, int iSourceLength, byte[] poutdata, int[] iOutLength) throws SecEngineException {
        try {
            Log.i(TAG, "encryptSignData Method");
            SecurityEngine.getInstance().EncryptSignData(strRecpList, psourcedata, iSourceLength, poutdata, iOutLength);

        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public byte[] encryptSignData(String strRecpList, byte[] psourcedata, int iSourceLength) throws SecEngineException {
        // The null check sits outside the try, so a null input returns null before anything is
        // logged.
        if (psourcedata == null)
            return null;
        try {
            Log.i(TAG, "encryptSignData Method");
            byte[] bOut;
            int[] iOutLength = new int[1];
            // Both passes send psourcedata.length as the input length, so the iSourceLength
            // parameter is not used in this overload.
            SecurityEngine.getInstance().EncryptSignData(strRecpList, psourcedata, psourcedata.length, null, iOutLength);
            bOut = new byte[iOutLength[0]];
            SecurityEngine.getInstance().EncryptSignData(strRecpList, psourcedata, psourcedata.length, bOut, iOutLength);

            return bOut;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public String decryptVerifyData(byte[] insigndata, int iSignDatalen, byte[] pData, int[] iDataLen) throws SecEngineException {
        // The empty default is never returned: it is either replaced by the engine's result or
        // skipped by the rethrow.
        String strResult = "";
        try {
            Log.i(TAG, "decryptVerifyData Method");
            // The returned String comes from the engine, while pData and iDataLen receive the
            // recovered bytes through the caller's arrays.
            strResult = SecurityEngine.getInstance().DecryptVerifyData(insigndata, iSignDatalen, pData, iDataLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
        return strResult;
    }

    public byte[] decryptVerifyData(byte[] insigndata, int iSignDatalen, StringBuilder strCertID) throws SecEngineException {
        // Null input returns null before logging or any engine call.
        if (insigndata == null)
            return null;
        try {
            Log.i(TAG, "decryptVerifyData Method");
            byte[] bOut;
            int[] iOutLength = new int[1];
            // First pass: the null buffer leaves the needed size in iOutLength[0], which then
            // sizes bOut.
            SecurityEngine.getInstance().DecryptVerifyData(insigndata, iSignDatalen, null, iOutLength);
            bOut = new byte[iOutLength[0]];
            SecurityEngine.getInstance().DecryptVerifyData(insigndata, iSignDatalen, bOut, iOutLength);
            // A third, identical call is made only to capture the String result, so the engine
            // processes the input three times in all.
            String certId = SecurityEngine.getInstance().DecryptVerifyData(insigndata, iSignDatalen, bOut, iOutLength);
            // A null strCertID is replaced by a new local builder, so the id appended next is
            // visible only to callers that pass their own non-null builder.
            if (strCertID == null) strCertID = new StringBuilder();
            strCertID.append(certId);
            return bOut;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }

    }

    public void cryptEncrypt(int iAlg, byte[] pEncryData, int iEncryLen, byte[] pOutData, int[] iOutLen,
                             byte[] pKey, int iKeyLen) throws SecEngineException {
        // Forwards the algorithm id, input, output buffer and key unchanged. pOutData and iOutLen
        // are filled by the engine, not allocated here.
        try {
            Log.i(TAG, "cryptEncrypt Method");
            SecurityEngine.getInstance().CryptEncrypt(iAlg, pEncryData, iEncryLen, pOutData, iOutLen, pKey, iKeyLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void cryptDecrypt(int iAlg, byte[] pDecryData, int iDecryLen, byte[] pOutData, int[] iOutLen,
                             byte[] pKey, int iKeyLen) throws SecEngineException {
        // Mirror of cryptEncrypt with the same parameter order, so the same iAlg, pKey and iKeyLen
        // are expected on both sides.
        try {
            Log.i(TAG, "cryptDecrypt Method");
            SecurityEngine.getInstance().CryptDecrypt(iAlg, pDecryData, iDecryLen, pOutData, iOutLen, pKey, iKeyLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void p7CryptEncrypt(int iAlg, byte[] pEncryData, int iEncryDataLen, byte[] pOutData, int[] iOutLen,
                               byte[] pKey, int iKeyLen) throws SecEngineException {
        // Pass-through whose output lands in the caller's pOutData and iOutLen.
        try {
            Log.i(TAG, "p7CryptEncrypt Method");
            SecurityEngine.getInstance().P7CryptEncrypt(iAlg, pEncryData, iEncryDataLen, pOutData, iOutLen, pKey, iKeyLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void p7CryptDecrypt(byte[] pInData, int iInDataLen, byte[] pOutData, int[] iOutLen, byte[] pKey,
                               int iKeyLen) throws SecEngineException {
        // Unlike p7CryptEncrypt, no algorithm id is passed, so only the input, output arrays and
        // key reach the engine.
        try {
            Log.i(TAG, "p7CryptDecrypt Method");
            SecurityEngine.getInstance().P7CryptDecrypt(pInData, iInDataLen, pOutData, iOutLen, pKey, iKeyLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public String getStringRecpList(byte[] pData, int iBufLen) throws SecEngineException {
        try {
            // Returns the engine's String as is. Only the thrown exception type is translated.
            Log.i(TAG, "getStringRecpList Method");
            return SecurityEngine.getInstance().GetStringRecpList(pData, iBufLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void cryptPBDecrypt(byte[] pbReqData, int ccbgReData, byte[] pbSalt, int ccbgSalt, int Count,
                               int HashKey, byte[] pbPasswd, int ccbgPasswd, byte[] pbIV, int[] pcbg,
                               byte[] chIV, int cchIV) throws SecEngineException {
        try {
            Log.i(TAG, "cryptPBDecrypt Method");
            // Passes all twelve arguments through in the same order. pbIV and pcbg are arrays the
            // engine may write into, so the caller must keep references to read them afterwards.
            SecurityEngine.getInstance().CryptPBDecrypt(pbReqData, ccbgReData, pbSalt, ccbgSalt, Count,
                    HashKey, pbPasswd, ccbgPasswd, pbIV, pcbg, chIV, cchIV);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void cryptPBEncrypt(byte[] pbInData, int iInLen, byte[] pbSalt, int iSaltLen, int iCount,
                               int iHashAlg, byte[] pAlgPara, int iAlgType, byte[] pbIv, int[] iIvLen,
                               byte[] pbOutData, int iOutLen) throws SecEngineException {
        try {
            Log.i(TAG, "cryptPBEncrypt Method");
            // Like cryptPBDecrypt, every argument goes through in order. Here iOutLen is a plain
            // int, not a one-element array, so no output length can come back through it.
            SecurityEngine.getInstance().CryptPBEncrypt(pbInData, iInLen, pbSalt, iSaltLen, iCount, iHashAlg, pAlgPara,
                    iAlgType, pbIv, iIvLen, pbOutData, iOutLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }


    public void encryptP7File(String strRecpCert, String strIn, String strOut) throws SecEngineException {
        try {
            Log.i(TAG, "encryptP7File Method");
            // File-to-file operation. Nothing is read, written or checked here apart from logging.
            SecurityEngine.getInstance().EncryptP7File(strRecpCert, strIn, strOut);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void decryptP7File(String strIn, String strOut) throws SecEngineException {
        try {
            Log.i(TAG, "decryptP7File Method");
            // Forwards the input and output paths unchanged.
            SecurityEngine.getInstance().DecryptP7File(strIn, strOut);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void signFile(String pszPrivKeyName, int iSignAlg, String strFileIn) throws SecEngineException {
        try {
            Log.i(TAG, "signFile Method");
            // Sends the key alias, algorithm id and input path, and returns nothing, so success is
            // signalled only by the absence of an exception.
            SecurityEngine.getInstance().SignFile(pszPrivKeyName, iSignAlg, strFileIn);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void exchangeDigitEnvelopeP7Data(String strIn, byte[] org_data, int org_len,
                                            byte[] out_data, int[] p_data_len) throws SecEngineException {
        try {
            Log.i(TAG, "exchangeDigitEnvelopeP7Data Method");
            // The caller's out_data and p_data_len receive the result. Nothing is allocated or
            // trimmed here.
            SecurityEngine.getInstance().ExchangeDigitEnvelopeP7Data(strIn, org_data, org_len,
                    out_data, p_data_len);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public String verifySignFile(String strIn, String strSignFile, String strCertID) throws SecEngineException {
        // The empty default is never what a caller receives: the engine's String replaces it, or
        // the catch throws.
        String strResult = "";
        try {
            Log.i(TAG, "verifySignFile Method");
            strResult = SecurityEngine.getInstance().VerifySignFile(strIn, strSignFile, strCertID);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
        return strResult;
    }

    public String getFileRecpList(String in) throws SecEngineException {
        try {
            Log.i(TAG, "getFileRecpList Method");
            // Returns the engine's String directly.
            return SecurityEngine.getInstance().GetFileRecpList(in);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void encryptSignFile(String strIn, String strOut, String signCert) throws SecEngineException {
        try {
            Log.i(TAG, "encryptSignFile Method");
            // Forwards the input path, output path and signing certificate value in that order.
            SecurityEngine.getInstance().EncryptSignFile(strIn, strOut, signCert);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public String decryptVerifyFile(String strIn, String strOut) throws SecEngineException {
        try {
            Log.i(TAG, "decryptVerifyFile Method");
            // Returns the engine's String result for the decrypted file.
            return SecurityEngine.getInstance().DecryptVerifyFile(strIn, strOut);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void p7CryptEncryptFile(int iAlg, byte[] Key, int cchKey, String strIn, String strOut) throws SecEngineException {
        try {
            Log.i(TAG, "p7CryptEncryptFile Method");
            // Sends the algorithm id, key bytes with their length, and the two paths. cchKey is
            // passed apart from Key, so the two are not checked against each other here.
            SecurityEngine.getInstance().P7CryptEncryptFile(iAlg, Key, cchKey, strIn, strOut);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void p7CryptDecryptFile(byte[] Key, int cchKey, String strIn, String strOut) throws SecEngineException {
        try {
            Log.i(TAG, "p7CryptDecryptFile Method");
            // Mirror of p7CryptEncryptFile without the algorithm id.
            SecurityEngine.getInstance().P7CryptDecryptFile(Key, cchKey, strIn, strOut);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void p7CheckFile(String strIn) throws SecEngineException {
        try {
            Log.i(TAG, "p7CheckFile Method");
            // No value is returned, so any failure is reported only as SecEngineException.
            SecurityEngine.getInstance().P7CheckFile(strIn);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void p7CheckData(byte[] pbInData, int cbIn) throws SecEngineException {
        try {
            Log.i(TAG, "p7CheckData Method");
            // Sends the data and its length to the engine without checking cbIn against
            // pbInData.length.
            SecurityEngine.getInstance().P7CheckData(pbInData, cbIn);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void encryptSignMailFile(String strRecpList, int iSignAlg, String strIn, String strOut) throws SecEngineException {
        try {
            Log.i(TAG, "encryptSignMailFile Method");
            // Forwards the recipient list, algorithm id and both paths unchanged.
            SecurityEngine.getInstance().EncryptSignMailFile(strRecpList, iSignAlg, strIn, strOut);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public String decryptSignMailFile(String strIn, String strOut) throws SecEngineException {
        try {
            Log.i(TAG, "decryptSignMailFile Method");
            // Returns the engine's String for the processed file.
            return SecurityEngine.getInstance().DecryptSignMailFile(strIn, strOut);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 解密依据邮件规范设计的数字信封文件
     *
     * @param strIn            输入文件
     * @param strOut           输出文件
     * @param piDigestAlgoType 返回摘要算法
     * @return 签名者名称
     */
    public String decryptSignMailFileEx(String strIn, String strOut, int[] piDigestAlgoType) throws SecEngineException {
        try {
            Log.i(TAG, "decryptSignMailFileEx Method");
            // piDigestAlgoType is handed to the engine as is, so a value written there by the
            // engine reaches the caller through this array.
            return SecurityEngine.getInstance().DecryptSignMailFileEx(strIn, strOut, piDigestAlgoType);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 产生数字信封的方法
     *
     * @param strRecpList  收件人列表
     * @param strPriKey    输入对数据产生数字签名时使用的密钥别名。
     * @param iSignhashalg 签名算法
     * @param strIn        输入需要产生信封的原文文件
     * @param strOut       输出产生的信封文件
     * @throws SecEngineException
     */
    public void encryptSignMailFileEx(String strRecpList, String strPriKey, int iSignhashalg, String strIn, String strOut) throws SecEngineException {
        try {
            Log.i(TAG, "encryptSignMailFileEx Method");
            // Forwards all five arguments unchanged.
            SecurityEngine.getInstance().EncryptSignMailFileEx(strRecpList, strPriKey, iSignhashalg, strIn, strOut);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public byte[] GenHashData(byte[] inData, int inDataLen) throws SecEngineException {
        try {
            Log.i(TAG, "GenHashData Method");
            // Returns whatever array the engine produces. No buffer is allocated or trimmed here.
            return SecurityEngine.getInstance().GenHashData(inData, inDataLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public int cryptVerifySignDataGeneric(long handle, byte[] pInData, int cbinDataLen, byte[] SignData,
                                          int cbSignDataLen, int iSignAlgoType) throws SecEngineException {
        // The local exists so the value can be returned after the try. It is assigned only on
        // success.
        int ret;
        try {
            Log.i(TAG, "cryptVerifySignDataGeneric Method");
            ret = SecurityEngine.getInstance().CryptVerifySignDataGeneric(handle, pInData, cbinDataLen, SignData, cbSignDataLen, iSignAlgoType);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
        return ret;
    }

    /**
     * Calls the engine with a null array and 0 in the third and fourth positions, and forwards
     * dwHandle, cbPara and both flags.
     */
    public byte[] cryptFpeEncrypt(byte[] inData, int iDataLen, byte[] dwHandle, int cbPara,
                                  int iFlag, int iType) throws SecEngineException {
        byte[] ret = null;
        try {
            Log.i(TAG, "cryptFpeEncrypt Method");
            ret = SecurityEngine.getInstance().CryptFpeEncrypt(inData, iDataLen, null, 0,
                    dwHandle, cbPara, iFlag, iType);

        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
        return ret;
    }

    /**
     * Mirror of cryptFpeEncrypt: the same null array and 0 go in the third and fourth positions.
     */
    public byte[] cryptFpeDecrypt(byte[] inData, int iDataLen, byte[] dwHandle, int cbPara,
                                  int iFlag, int iType) throws SecEngineException {
        byte[] ret = null;
        try {
            Log.i(TAG, "cryptFpeDecrypt Method");
            ret = SecurityEngine.getInstance().CryptFpeDecrypt(inData, iDataLen, null, 0,
                    dwHandle, cbPara, iFlag, iType);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
        return ret;
    }

    /**
     * 对原文生成带原文的websign签名值,对证书显示的用户属性分量以及数字签名发布者证书列表存储属性分量值进行扩展制定
     */
    public void cryptSignHashDataEx2(String Keyname, byte[] pData, int iBufLen, byte[] pSignData,
                                     int[] iSignDataLen, int iFalg, int iHashFalg) throws SecEngineException {
        // Caller-buffer overload of cryptSignHashDataEx2. pSignData and iSignDataLen go to the
        // engine unchanged, so the 256-byte cap of the returning overload does not apply.
        try {
            Log.i(TAG, "cryptSignHashDataEx2 Method");
            SecurityEngine.getInstance().CryptSignHashDataEx2(Keyname, pData, iBufLen, pSignData, iSignDataLen, iFalg, iHashFalg);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public int cryptVerifySignDataGenericEx(long handle, byte[] pInData, int cbinDataLen, byte[] SignData,
                                            int cbSignDataLen, int iAlgoType, int iChartEncode) throws SecEngineException {
        // Assigned only when the engine call succeeds, then returned after the try.
        int ret;
        try {
            Log.i(TAG, "cryptVerifySignDataGenericEx Method");
            ret = SecurityEngine.getInstance().CryptVerifySignDataGenericEx(handle, pInData, cbinDataLen, SignData, cbSignDataLen, iAlgoType, iChartEncode);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
        return ret;
    }

    /**
     * Pass-through overload. outData and iLen come from the caller and are filled by the engine.
     */
    public void cryptExportDataGeneric(long dwHandle, byte[] pOutData, int cbOut, byte[] outData, int[] iLen) throws SecEngineException {
        try {
            Log.i(TAG, "cryptExportDataGeneric Method");
            SecurityEngine.getInstance().CryptExportDataGeneric(dwHandle, pOutData, cbOut, outData, iLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public byte[] cryptExportDataGeneric(long dwHandle, byte[] pOutData, int cbOut, int iExportMode) throws SecEngineException {
        try {
            Log.i(TAG, "cryptExportDataGeneric Method");
            // Capacity is cbOut plus 1024 bytes of headroom. For example, cbOut = 200 gives a
            // 1224-byte buffer, and that starting value also tells the engine how much room it
            // has. iExportMode is not used.
            int iLen[] = {1024 + cbOut};
            byte[] exportbuf = new byte[iLen[0]];
            SecurityEngine.getInstance().CryptExportDataGeneric(dwHandle, pOutData, cbOut, exportbuf, iLen);
            // Trims to the length the engine reported. A value above the starting capacity makes
            // arraycopy throw.
            byte[] outData = new byte[iLen[0]];
            System.arraycopy(exportbuf, 0, outData, 0, iLen[0]);
            return outData;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public byte[] cryptImportDataGeneric(long dwHandle, byte[] pInData, int cbIn, int iImportMode) throws SecEngineException {
        try {
            // When pInData is longer than cbIn, only its first cbIn bytes are sent. For example, a
            // 64-byte array with cbIn = 48 sends 48 bytes. A cbIn larger than the array makes
            // arraycopy throw, and a null pInData throws NullPointerException, neither of which is
            // caught. iImportMode is not used.
            if (pInData.length != cbIn) {
                byte[] tmptbuf = new byte[cbIn];
                System.arraycopy(pInData, 0, tmptbuf, 0, cbIn);
                return SecurityEngine.getInstance().CryptImportDataGeneric(dwHandle, tmptbuf);
            } else {
                return SecurityEngine.getInstance().CryptImportDataGeneric(dwHandle, pInData);
            }
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public byte[] cryptSignDataGeneric(long dwHandle, byte[] pKhash, int iFlag) throws SecEngineException {
        try {
            // Delegates to the engine's GMCryptSignData and returns its array unchanged. This
            // method does no logging.
            return SecurityEngine.getInstance().GMCryptSignData(dwHandle, pKhash, iFlag);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * FPE格式保留加密算法，批量加密
     *
     * @param Kvalue 密钥值
     * @param keylen 密钥长度
     * @param pData  明文数据链表
     * @param iAlg   加密算法
     * @return 密文数据链表，为空时返回null
     * @throws SecurityEngineException
     */
    public List<FpeBean> cryptFpeBatchEnc(byte[] Kvalue, int keylen, List<FpeBean> pData, int iAlg) throws SecurityEngineException {

        // Unlike the other methods, this one does not translate exceptions: a
        // SecurityEngineException from the engine reaches the caller as is.
        List<FpeBean> out;
        // A null pData throws NullPointerException here. An empty list gives a zero-length TLV
        // array, a count of 0 and a maxlen of 0.
        int iCount = pData.size();

        int dwOlen = 0;
        int maxlen = 0;
        for (int i = 0; i < iCount; i++) {
            FpeBean temp = pData.get(i);
            byte[] body = temp.getMsg();
            int tlen = body.length;
            // Each record takes six bytes of overhead: one format byte, one padding byte and a
            // four-byte length. For example, bodies of 3 and 5 bytes give 9 + 11 = 20 bytes in
            // total.
            dwOlen += body.length + 6;

            // maxlen tracks the longest single body. It is sent to the engine together with the
            // item count.
            if (maxlen < tlen)
                maxlen = tlen;
        }
        byte[] pData_Temp = getTLVList(pData, dwOlen);
        // Reassigned from the built array, which getTLVList creates with exactly dwOlen bytes, so
        // the value does not change.
        dwOlen = pData_Temp.length;
        // The constant 81 and the null, 0 pair are fixed arguments in the engine call, and the
        // total length, maxlen and iCount describe the packed batch.
        byte[] restmp = SecurityEngine.getInstance().CryptFpeBatchEnc(Kvalue, keylen, null, 0, pData_Temp, dwOlen, maxlen, iCount, 81, iAlg);
        //将结果还原为List
        out = convertTLVList(restmp);

        // An empty result list is returned as null, so callers must check for null rather than for
        // an empty list.
        if (out.size() > 0)
            return out;

        return null;
    }

    /**
     * TLV格式的数据列表转换为List列表
     * @param pData_Temp
     * @return
     */
    private static List<FpeBean> convertTLVList(byte[] pData_Temp) {
        // Parses consecutive records of the form [format byte][ignored byte][4-byte little-endian
        // length][body] until the array is used up.
        List<FpeBean> out = new ArrayList<FpeBean>();
        FpeBean fpeBean = null;
        int i = 0;
        int tlen = 0;
        int restlen = pData_Temp.length;
        while (i < restlen) {
            byte cFormat = pData_Temp[i];//TAG
            fpeBean = new FpeBean();
            fpeBean.setFpeformat(cFormat);
            // Skips the format byte and the byte after it, which the parser ignores.
            i += 2;

            byte[] bBodyLen = new byte[4];
            System.arraycopy(pData_Temp, i, bBodyLen, 0, 4);
            // For example, length bytes 03 00 00 00 give tlen = 3. The record then spans 6 + 3 = 9
            // bytes, and i ends at the start of the next record.
            tlen = byteToInt(bBodyLen);
            i += 4;
            byte[] body = new byte[tlen];
            // A length that runs past the end of the array, or a header cut short, makes arraycopy
            // throw IndexOutOfBoundsException, which nothing here catches.
            System.arraycopy(pData_Temp, i, body, 0, tlen);

            i += tlen;
            fpeBean.setMsg(body);
            out.add(fpeBean);
        }
        return out;
    }

    /**
     * 将FPE数据列表转换为TLV格式的字节数组
     * @param pData
     * @param iLen_o 输出数组长度
     * @return
     */
    private static byte[] getTLVList(List<FpeBean> pData, int iLen_o) {
        int iCount = pData.size();
        // iLen_o must equal the sum of body.length + 6 over all items. A smaller value makes
        // arraycopy throw, and a larger one leaves zero bytes at the end.
        byte[] out = new byte[iLen_o];
        byte[] lenbyte = null;
        int i = 0;
        for (int j = 0; j < iCount; j++) {

            FpeBean temp = pData.get(j);
            byte[] body = temp.getMsg();
            // Only the low 8 bits of the format value are written.
            out[i++] = (byte) temp.getFpeformat();
            // The byte after the format is skipped and keeps its zero default from array creation.
            // convertTLVList skips the same position when reading.
            i += 1;

            // The body length is encoded little-endian so it matches byteToInt on the reading
            // side.
            lenbyte = intToByte(body.length);
            System.arraycopy(lenbyte, 0, out, i, 4);//首先复制长度值
            i += 4;
            System.arraycopy(body, 0, out, i, body.length);

            i += body.length;
        }
        return out;
    }

    // 小端序
    private static int byteToInt(byte[] b) {
        // Combines the bytes with b[0] as the least significant. For example, {0x10, 0x01, 0x00,
        // 0x00} gives 0x0110 = 272. A fourth byte of 0x80 or more gives a negative int.
        int mask = 0xff;
        int temp = 0;
        int res = 0;
        for (int i = 0; i < b.length; i++) {
            // The mask stops a negative Java byte from sign-extending before the shift. Without
            // it, 0xFF would add -1 instead of 255.
            temp = b[i] & mask;
            res += temp << i * 8;
        }
        return res;
    }

    private static byte[] intToByte(int mid) {

        // Inverse of byteToInt, least significant byte first. For example, 300 = 0x012C becomes
        // {0x2C, 0x01, 0x00, 0x00}, and byteToInt turns that back into 300.
        byte[] b = new byte[4];
        b[0] = (byte) (mid & 0xff);
        b[1] = (byte) (mid >> 8 & 0xff);
        b[2] = (byte) (mid >> 16 & 0xff);
        b[3] = (byte) (mid >> 24 & 0xff);
        return b;
    }
}
