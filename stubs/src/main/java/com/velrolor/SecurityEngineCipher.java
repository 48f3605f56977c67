// Stand-in for the cryptography of the native engine libSecurityEngine4j behind SecurityEngine:
// symmetric ciphers, random, SM3, PBE, SM2 signatures, digital envelopes on data and files and FPE,
// handed on to BouncyCastle's lightweight API. The engine's own envelope / signed / P7 formats are
// unknown; this stand-in uses one small format of its own (see seal, signed, P7CryptEncrypt).
package com.velrolor;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.fpe.FPEEngine;
import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.fpe.FPEFF3_1Engine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.velrolor.SecurityEngineConstant.*;

public abstract class SecurityEngineCipher extends SecurityEngineNtls {
    static final int ERR_PARAM = SecurityEngine.SM_ERR_PARAM;         // bad argument, unknown algorithm or type
    static final int ERR_NOT_LOGIN = SecurityEngine.SM_ERR_NOT_LOGIN; // signing needs a logged-in user
    static final int ERR_VERIFY = SecurityEngine.SM_ERR_VERIFY;       // signature does not verify
    static final int ERR_BUFFER = -2101;        // output buffer too small
    static final int ERR_FORMAT = -2102;        // not data of the expected format
    static final int ERR_DECRYPT = -2103;       // wrong key or tampered data
    static final int ERR_NOT_RECIPIENT = -2104; // no logged-in user is a recipient
    static final int ERR_FILE = -2105;          // file can't be read or written

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] P7 = {'S', 'P', '7'};
    private static final byte SYM = 'C', ENV = 'E', SIG = 'S';
    private static final String DIGITS = "0123456789";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    // ---- symmetric ----

    /** CBC takes its IV from key bytes 16..32 when given, else a zero IV */
    public void CryptEncrypt(int iAlg, byte[] in, int len, byte[] out, int[] outLen, byte[] key, int keyLen)
            throws SecurityEngineException {
        put(crypt(true, iAlg, key, keyLen, keyIv(key, keyLen), head(in, len)), out, outLen);
    }

    public void CryptDecrypt(int iAlg, byte[] in, int len, byte[] out, int[] outLen, byte[] key, int keyLen)
            throws SecurityEngineException {
        put(crypt(false, iAlg, key, keyLen, keyIv(key, keyLen), head(in, len)), out, outLen);
    }

    /** "SP7C", algorithm, IV, cipher text of data || SM3(data) */
    public void P7CryptEncrypt(int iAlg, byte[] in, int len, byte[] out, int[] outLen, byte[] key, int keyLen)
            throws SecurityEngineException {
        put(p7Encrypt(iAlg, head(in, len), key, keyLen), out, outLen);
    }

    public void P7CryptDecrypt(byte[] in, int len, byte[] out, int[] outLen, byte[] key, int keyLen)
            throws SecurityEngineException {
        put(p7Decrypt(head(in, len), key, keyLen), out, outLen);
    }

    public void P7CryptEncryptFile(int iAlg, byte[] key, int keyLen, String strIn, String strOut)
            throws SecurityEngineException {
        write(strOut, p7Encrypt(iAlg, read(strIn), key, keyLen));
    }

    public void P7CryptDecryptFile(byte[] key, int keyLen, String strIn, String strOut) throws SecurityEngineException {
        write(strOut, p7Decrypt(read(strIn), key, keyLen));
    }

    public void P7CheckData(byte[] in, int len) throws SecurityEngineException {
        byte[] d = head(in, len);
        if (d.length > 3 && (d[3] == ENV || d[3] == SIG)) {
            magic(d, d[3]);
        } else {
            checkSym(d);
        }
    }

    public void P7CheckFile(String strIn) throws SecurityEngineException {
        byte[] d = read(strIn);
        P7CheckData(d, d.length);
    }

    // ---- random, hash, PBE ----

    public void SMRand(byte[] buf, int len) throws SecurityEngineException {
        if (buf == null || len < 0 || len > buf.length) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        byte[] r = new byte[len];
        RANDOM.nextBytes(r);
        System.arraycopy(r, 0, buf, 0, len);
    }

    public byte[] GenHashData(byte[] in, int len) throws SecurityEngineException {
        return sm3(head(in, len));
    }

    /** key = PBKDF2-SM3(password, salt, count), SM4-CBC with a fresh IV handed out in pbIv */
    public void CryptPBEncrypt(byte[] in, int inLen, byte[] salt, int saltLen, int count, int hashAlg,
                               byte[] passwd, int passwdLen, byte[] pbIv, int[] ivLen, byte[] out, int outLen)
            throws SecurityEngineException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        byte[] c = crypt(true, ALG_CIPHER_SM4_CBC, pbKey(salt, saltLen, count, passwd, passwdLen), 16, iv, head(in, inLen));
        if (pbIv == null || pbIv.length < 16 || ivLen == null || out == null || Math.min(out.length, outLen) < c.length) {
            throw new SecurityEngineException(ERR_BUFFER);
        }
        System.arraycopy(iv, 0, pbIv, 0, 16);
        ivLen[0] = 16;
        System.arraycopy(c, 0, out, 0, c.length);
    }

    /** the plain text goes to pbOut / pcbOut; chIV is the IV CryptPBEncrypt handed out */
    public void CryptPBDecrypt(byte[] in, int inLen, byte[] salt, int saltLen, int count, int hashAlg,
                               byte[] passwd, int passwdLen, byte[] pbOut, int[] pcbOut, byte[] chIV, int cchIV)
            throws SecurityEngineException {
        byte[] iv = head(chIV, cchIV);
        if (iv.length != 16) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        put(crypt(false, ALG_CIPHER_SM4_CBC, pbKey(salt, saltLen, count, passwd, passwdLen), 16, iv, head(in, inLen)),
                pbOut, pcbOut);
    }

    // ---- signatures ----

    /** the whole pData is signed; the int is a flag for one caller and the length for the other */
    public void CryptSignData(byte[] pData, int iFlag, byte[] out, int[] outLen) throws SecurityEngineException {
        put(sign(null, head(pData, pData == null ? 0 : pData.length)), out, outLen);
    }

    public void CryptVerifySignData(byte[] pData, int len, byte[] sig, int sigLen, String user)
            throws SecurityEngineException {
        verify(user, head(pData, len), head(sig, sigLen));
    }

    public void CryptSignDataEx(String keyName, byte[] data, int len, byte[] out, int[] outLen)
            throws SecurityEngineException {
        put(signed(keyName, 0, head(data, len), true), out, outLen);
    }

    /** detached: signer and signature, its size the same for any data */
    public void CryptSignP7Data(String keyName, byte[] data, int len, int iFlag, byte[] out, int[] outLen)
            throws SecurityEngineException {
        put(signed(keyName, iFlag, head(data, len), false), out, outLen);
    }

    /** flag 1: SIGNINFO (signer, hash flag, SM3 of the data), 2: SIGNDATA (SM2 signature), 3: both */
    public void CryptSignHashDataEx2(String keyName, byte[] data, int len, byte[] out, int[] outLen, int iFlag,
                                     int hashFlag) throws SecurityEngineException {
        byte[] d = head(data, len);
        if ((iFlag & 3) == 0) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        try {
            if ((iFlag & 1) != 0) {
                o.writeUTF(user(keyName));
                o.writeInt(hashFlag);
                o.write(sm3(d));
            }
            if ((iFlag & 2) != 0) {
                o.write(sign(keyName, d));
            }
        } catch (IOException e) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        put(b.toByteArray(), out, outLen);
    }

    public int CryptVerifySignHashDataEx2(String keyName, byte[] data, int len, byte[] sig, int sigLen,
                                          String userName, int iFlag, int hashFlag) throws SecurityEngineException {
        byte[] d = head(data, len);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(head(sig, sigLen)));
        try {
            String signer = userName;
            if ((iFlag & 1) != 0) {
                signer = in.readUTF();
                in.readInt();
                byte[] h = new byte[32];
                in.readFully(h);
                if (!Arrays.equals(h, sm3(d)) || userName != null && !userName.isEmpty() && !userName.equals(signer)) {
                    throw new SecurityEngineException(ERR_VERIFY);
                }
            }
            if ((iFlag & 2) != 0) {
                verify(signer, d, in.readAllBytes());
            }
        } catch (IOException e) {
            throw new SecurityEngineException(ERR_FORMAT);
        }
        return 0;
    }

    /** the handle stands for the logged-in user's session */
    public byte[] GMCryptSignData(long handle, byte[] hash, int iFlag) throws SecurityEngineException {
        return sign(null, head(hash, hash == null ? 0 : hash.length));
    }

    public int CryptVerifySignDataGeneric(long handle, byte[] in, int len, byte[] sig, int sigLen, int iAlg)
            throws SecurityEngineException {
        verify(user(), head(in, len), head(sig, sigLen));
        return 0;
    }

    public int CryptVerifySignDataGenericEx(long handle, byte[] in, int len, byte[] sig, int sigLen, int iAlg,
                                            int iCharEncode) throws SecurityEngineException {
        return CryptVerifySignDataGeneric(handle, in, len, sig, sigLen, iAlg);
    }

    // ---- envelopes on data ----

    public void EncryptP7Data(String recpList, byte[] data, int len, byte[] out, int[] outLen)
            throws SecurityEngineException {
        put(seal(recpList, head(data, len)), out, outLen);
    }

    public void DecryptP7Data(byte[] p7, int len, byte[] out, int[] outLen) throws SecurityEngineException {
        put(open(head(p7, len)), out, outLen);
    }

    public void CryptExportData(String pubKeyId, byte[] data, int len, byte[] out, int[] outLen)
            throws SecurityEngineException {
        put(seal(pubKeyId, head(data, len)), out, outLen);
    }

    public void CryptImportData(byte[] data, int len, byte[] out, int[] outLen) throws SecurityEngineException {
        put(open(head(data, len)), out, outLen);
    }

    public void CryptExportDataEx(String privKey, String pubKey, byte[] data, int len, byte[] out, int[] outLen)
            throws SecurityEngineException {
        put(seal(pubKey, signed(privKey, 0, head(data, len), true)), out, outLen);
    }

    public void CryptImportDataEx(String privKey, byte[] data, int len, byte[] out, int[] outLen)
            throws SecurityEngineException {
        put(unsign(open(head(data, len))).data, out, outLen);
    }

    public void SM9P7DataEncrypt(String pubKey, byte[] data, int len, byte[] out, int[] outLen)
            throws SecurityEngineException {
        put(seal(pubKey, head(data, len)), out, outLen);
    }

    public void SM9P7DataEncryptEx(String pubKey, String userId, byte[] data, int len, byte[] out, int[] outLen)
            throws SecurityEngineException {
        put(seal(userId, head(data, len)), out, outLen);
    }

    public void EncryptSignData(String recpList, byte[] data, int len, byte[] out, int[] outLen)
            throws SecurityEngineException {
        put(seal(recpList, signed(null, 0, head(data, len), true)), out, outLen);
    }

    /** returns the signer */
    public String DecryptVerifyData(byte[] in, int len, byte[] out, int[] outLen) throws SecurityEngineException {
        Signed s = unsign(open(head(in, len)));
        put(s.data, out, outLen);
        return s.signer;
    }

    /** opens the envelope as the logged-in recipient and seals it again for strRecpList */
    public void ExchangeDigitEnvelopeP7Data(String strRecpList, byte[] in, int len, byte[] out, int[] outLen)
            throws SecurityEngineException {
        put(seal(strRecpList, open(head(in, len))), out, outLen);
    }

    public String GetStringRecpList(byte[] data, int len) throws SecurityEngineException {
        return String.join(";", recipients(head(data, len)));
    }

    /** envelope for the logged-in user's own key */
    public void CryptExportDataGeneric(long handle, byte[] in, int len, byte[] out, int[] outLen)
            throws SecurityEngineException {
        put(seal(user(), head(in, len)), out, outLen);
    }

    public byte[] CryptImportDataGeneric(long handle, byte[] in) throws SecurityEngineException {
        return open(head(in, in == null ? 0 : in.length));
    }

    // ---- files ----

    public void EncryptP7File(String recpList, String strIn, String strOut) throws SecurityEngineException {
        write(strOut, seal(recpList, read(strIn)));
    }

    public void DecryptP7File(String strIn, String strOut) throws SecurityEngineException {
        write(strOut, open(read(strIn)));
    }

    /** the call names no output: the source file is replaced by its envelope for szUserID */
    public void EncryptP7FileEx(String pubKey, String userId, String sm9File, String srcFile)
            throws SecurityEngineException {
        write(srcFile, seal(userId, read(srcFile)));
    }

    public String GetFileRecpList(String strIn) throws SecurityEngineException {
        return String.join(";", recipients(read(strIn)));
    }

    /** writes the detached signature to strIn + ".sig" */
    public void SignFile(String privKeyName, int iSignAlg, String strIn) throws SecurityEngineException {
        write(strIn + ".sig", signed(privKeyName, iSignAlg, read(strIn), false));
    }

    /** returns the signer; a non-empty strCertID must name him */
    public String VerifySignFile(String strIn, String strSignFile, String strCertID) throws SecurityEngineException {
        Signed s = parseSigned(read(strSignFile));
        if (strCertID != null && !strCertID.isEmpty() && !strCertID.equals(s.signer)) {
            throw new SecurityEngineException(ERR_VERIFY);
        }
        verify(s.signer, read(strIn), s.sig);
        return s.signer;
    }

    /** signCert: the recipient list */
    public void EncryptSignFile(String strIn, String strOut, String signCert) throws SecurityEngineException {
        write(strOut, seal(signCert, signed(null, 0, read(strIn), true)));
    }

    public String DecryptVerifyFile(String strIn, String strOut) throws SecurityEngineException {
        return DecryptSignMailFileEx(strIn, strOut, null);
    }

    public void EncryptSignMailFile(String recpList, int iSignAlg, String strIn, String strOut)
            throws SecurityEngineException {
        EncryptSignMailFileEx(recpList, null, iSignAlg, strIn, strOut);
    }

    public void EncryptSignMailFileEx(String recpList, String priKey, int iSignHashAlg, String strIn, String strOut)
            throws SecurityEngineException {
        write(strOut, seal(recpList, signed(priKey, iSignHashAlg, read(strIn), true)));
    }

    public String DecryptSignMailFile(String strIn, String strOut) throws SecurityEngineException {
        return DecryptSignMailFileEx(strIn, strOut, null);
    }

    public String DecryptSignMailFileEx(String strIn, String strOut, int[] digestAlg) throws SecurityEngineException {
        Signed s = unsign(open(read(strIn)));
        write(strOut, s.data);
        if (digestAlg != null) {
            digestAlg[0] = s.alg;
        }
        return s.signer;
    }

    // ---- FPE ----

    /** iFlag: ALG_SSE_* id, iType: FPE_INPUT_* type, dwHandle: the key */
    public byte[] CryptFpeEncrypt(byte[] in, int len, byte[] tweak, int tweakLen, byte[] key, int keyLen, int iFlag,
                                  int iType) throws SecurityEngineException {
        return fpe(true, head(in, len), tweak == null ? null : head(tweak, tweakLen), key, keyLen, iFlag, iType);
    }

    public byte[] CryptFpeDecrypt(byte[] in, int len, byte[] tweak, int tweakLen, byte[] key, int keyLen, int iFlag,
                                  int iType) throws SecurityEngineException {
        return fpe(false, head(in, len), tweak == null ? null : head(tweak, tweakLen), key, keyLen, iFlag, iType);
    }

    /** records: format byte, a zero byte, 4-byte little-endian length, body; the format is the FPE_INPUT_* type */
    public byte[] CryptFpeBatchEnc(byte[] key, int keyLen, byte[] tweak, int tweakLen, byte[] data, int len,
                                   int maxLen, int count, int iFlag, int iAlg) throws SecurityEngineException {
        byte[] d = head(data, len);
        byte[] tw = tweak == null ? null : head(tweak, tweakLen);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        for (int n = 0; n < count; n++) {
            if (i + 6 > d.length) {
                throw new SecurityEngineException(ERR_FORMAT);
            }
            int bl = (d[i + 2] & 0xff) | (d[i + 3] & 0xff) << 8 | (d[i + 4] & 0xff) << 16 | (d[i + 5] & 0xff) << 24;
            if (bl < 0 || bl > d.length - i - 6) {
                throw new SecurityEngineException(ERR_FORMAT);
            }
            byte[] r = fpe(true, Arrays.copyOfRange(d, i + 6, i + 6 + bl), tw, key, keyLen, iAlg, d[i] & 0xff);
            out.write(d[i]);
            out.write(0);
            out.write(r.length);
            out.write(r.length >> 8);
            out.write(r.length >> 16);
            out.write(r.length >> 24);
            out.write(r, 0, r.length);
            i += 6 + bl;
        }
        return out.toByteArray();
    }

    private static byte[] fpe(boolean enc, byte[] in, byte[] tweak, byte[] key, int keyLen, int alg, int type)
            throws SecurityEngineException {
        if (key == null || keyLen != 16 || key.length < 16 || (alg & ALG_SSE) != ALG_SSE) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        int ff = alg & 0x000F0000;
        BlockCipher bc = cipher(alg);
        FPEEngine e = ff == ALG_FF1 ? new FPEFF1Engine(bc) : ff == ALG_FF3 ? new FPEFF3_1Engine(bc) : null;
        if (e == null) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        byte[] tw = tweak != null ? tweak : new byte[ff == ALG_FF3 ? 7 : 0];
        String s = new String(in, StandardCharsets.UTF_8);
        try {
            switch (type) {
                case FPE_INPUT_NUMBER:
                case FPE_INPUT_STR_BASE10:
                case FPE_INPUT_TIMESTAMP:
                case FPE_INPUT_IDCARD:
                    return alpha(e, enc, key, tw, DIGITS, s, 0);
                case FPE_INPUT_STR_BASE52:
                    return alpha(e, enc, key, tw, LOWER + UPPER, s, 0);
                case FPE_INPUT_STR_BASE62:
                    return alpha(e, enc, key, tw, DIGITS + LOWER + UPPER, s, 0);
                case FPE_INPUT_STR_BASE95: {
                    StringBuilder abc = new StringBuilder();
                    for (char c = ' '; c <= '~'; c++) {
                        abc.append(c);
                    }
                    return alpha(e, enc, key, tw, abc.toString(), s, 0);
                }
                case FPE_INPUT_IPV6:
                    return alpha(e, enc, key, tw, DIGITS + "abcdefABCDEF", s, 0);
                case FPE_INPUT_EMAIL_822_LOWC:
                case FPE_INPUT_EMAIL_822: {
                    int at = s.lastIndexOf('@');
                    if (at < 1) {
                        throw new SecurityEngineException(ERR_PARAM);
                    }
                    return alpha(e, enc, key, tw, type == FPE_INPUT_EMAIL_822 ? DIGITS + LOWER + UPPER : DIGITS + LOWER, s, at);
                }
                case FPE_INPUT_IPV4: {
                    String[] p = s.split("\\.", -1);
                    if (p.length != 4) {
                        throw new SecurityEngineException(ERR_PARAM);
                    }
                    byte[] a = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        int v = Integer.parseInt(p[i]);
                        if (v < 0 || v > 255) {
                            throw new SecurityEngineException(ERR_PARAM);
                        }
                        a[i] = (byte) v;
                    }
                    byte[] r = run(e, enc, key, tw, 256, a);
                    return ((r[0] & 0xff) + "." + (r[1] & 0xff) + "." + (r[2] & 0xff) + "." + (r[3] & 0xff))
                            .getBytes(StandardCharsets.UTF_8);
                }
                case FPE_INPUT_STRING:
                case FPE_INPUT_ENCODED:
                case FPE_INPUT_STR_GBK:
                case FPE_INPUT_STR_UNICODE:
                case FPE_INPUT_STR_UTF8:
                case FPE_INPUT_STR_GBK_CN:
                case FPE_INPUT_STR_UNICODE_CN:
                case FPE_INPUT_STR_UTF8_CN:
                case FPE_INPUT_INT32:
                case FPE_INPUT_INT64:
                case FPE_INPUT_IEEE754_B32:
                case FPE_INPUT_IEEE754_B64:
                case FPE_INPUT_IEEE754_B32_NORM:
                case FPE_INPUT_IEEE754_B64_NORM:
                    return run(e, enc, key, tw, 256, in);
                default:
                    throw new SecurityEngineException(ERR_PARAM);
            }
        } catch (IllegalArgumentException ex) {
            throw new SecurityEngineException(ERR_PARAM, ex.getMessage());
        }
    }

    /** enciphers the characters of s from the alphabet abc (from index end on, when end > 0, none), others stay */
    private static byte[] alpha(FPEEngine e, boolean enc, byte[] key, byte[] tw, String abc, String s, int end) {
        char[] cs = s.toCharArray();
        int stop = end > 0 ? end : cs.length;
        int[] pos = new int[stop];
        byte[] sym = new byte[stop];
        int n = 0;
        for (int i = 0; i < stop; i++) {
            int k = abc.indexOf(cs[i]);
            if (k >= 0) {
                pos[n] = i;
                sym[n++] = (byte) k;
            }
        }
        byte[] r = run(e, enc, key, tw, abc.length(), Arrays.copyOf(sym, n));
        for (int i = 0; i < n; i++) {
            cs[pos[i]] = abc.charAt(r[i] & 0xff);
        }
        return new String(cs).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] run(FPEEngine e, boolean enc, byte[] key, byte[] tw, int radix, byte[] sym) {
        e.init(enc, new FPEParameters(new KeyParameter(key, 0, 16), radix, tw));
        byte[] r = new byte[sym.length];
        e.processBlock(sym, 0, sym.length, r, 0);
        return r;
    }

    // ---- helpers ----

    /** the first len bytes of b */
    static byte[] head(byte[] b, int len) throws SecurityEngineException {
        if (b == null || len < 0 || len > b.length) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        return Arrays.copyOf(b, len);
    }

    /** reports the size; with a null buffer only the size (the facade's first pass) */
    static void put(byte[] res, byte[] out, int[] outLen) throws SecurityEngineException {
        if (outLen == null) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        if (out != null) {
            if (out.length < res.length) {
                throw new SecurityEngineException(ERR_BUFFER);
            }
            System.arraycopy(res, 0, out, 0, res.length);
        }
        outLen[0] = res.length;
    }

    static byte[] sm3(byte[] d) {
        SM3Digest dg = new SM3Digest();
        dg.update(d, 0, d.length);
        byte[] h = new byte[32];
        dg.doFinal(h, 0);
        return h;
    }

    private static BlockCipher cipher(int alg) throws SecurityEngineException {
        switch (alg & 0xF0) {
            case ALG_CIPHER_SM4:
                return new SM4Engine();
            case ALG_CIPHER_AES128:
                return AESEngine.newInstance();
            default:
                throw new SecurityEngineException(ERR_PARAM);
        }
    }

    private static byte[] crypt(boolean enc, int alg, byte[] key, int keyLen, byte[] iv, byte[] in)
            throws SecurityEngineException {
        if (key == null || keyLen < 16 || keyLen > key.length) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        BlockCipher c = cipher(alg);
        CipherParameters p = new KeyParameter(key, 0, 16);
        if ((alg & 3) == ALG_CIPHER_BLOCK_CBC) {
            c = CBCBlockCipher.newInstance(c);
            p = new ParametersWithIV(p, iv);
        } else if ((alg & 3) != ALG_CIPHER_BLOCK_ECB) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        PaddedBufferedBlockCipher b = new PaddedBufferedBlockCipher(c, new PKCS7Padding());
        b.init(enc, p);
        byte[] out = new byte[b.getOutputSize(in.length)];
        try {
            int n = b.processBytes(in, 0, in.length, out, 0);
            n += b.doFinal(out, n);
            return Arrays.copyOf(out, n);
        } catch (Exception e) {
            throw new SecurityEngineException(ERR_DECRYPT);
        }
    }

    private static byte[] keyIv(byte[] key, int keyLen) {
        return key != null && keyLen >= 32 && key.length >= 32 ? Arrays.copyOfRange(key, 16, 32) : new byte[16];
    }

    private static byte[] p7Encrypt(int alg, byte[] d, byte[] key, int keyLen) throws SecurityEngineException {
        byte[] iv = new byte[16];
        if ((alg & 3) == ALG_CIPHER_BLOCK_CBC) {
            RANDOM.nextBytes(iv);
        }
        byte[] plain = Arrays.copyOf(d, d.length + 32);
        System.arraycopy(sm3(d), 0, plain, d.length, 32);
        byte[] c = crypt(true, alg, key, keyLen, iv, plain);
        byte[] out = new byte[8 + 16 + c.length];
        System.arraycopy(P7, 0, out, 0, 3);
        out[3] = SYM;
        for (int i = 0; i < 4; i++) {
            out[4 + i] = (byte) (alg >> (24 - 8 * i));
        }
        System.arraycopy(iv, 0, out, 8, 16);
        System.arraycopy(c, 0, out, 24, c.length);
        return out;
    }

    private static byte[] p7Decrypt(byte[] d, byte[] key, int keyLen) throws SecurityEngineException {
        checkSym(d);
        int alg = (d[4] & 0xff) << 24 | (d[5] & 0xff) << 16 | (d[6] & 0xff) << 8 | (d[7] & 0xff);
        byte[] p = crypt(false, alg, key, keyLen, Arrays.copyOfRange(d, 8, 24), Arrays.copyOfRange(d, 24, d.length));
        if (p.length < 32) {
            throw new SecurityEngineException(ERR_DECRYPT);
        }
        byte[] data = Arrays.copyOf(p, p.length - 32);
        if (!Arrays.equals(sm3(data), Arrays.copyOfRange(p, p.length - 32, p.length))) {
            throw new SecurityEngineException(ERR_DECRYPT);
        }
        return data;
    }

    private static void checkSym(byte[] d) throws SecurityEngineException {
        magic(d, SYM);
        if (d.length < 8 + 16 + 48 || (d.length - 8) % 16 != 0) {
            throw new SecurityEngineException(ERR_FORMAT);
        }
    }

    private static byte[] pbKey(byte[] salt, int saltLen, int count, byte[] pwd, int pwdLen)
            throws SecurityEngineException {
        if (count <= 0) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        PKCS5S2ParametersGenerator g = new PKCS5S2ParametersGenerator(new SM3Digest());
        g.init(head(pwd, pwdLen), head(salt, saltLen), count);
        return ((KeyParameter) g.generateDerivedParameters(128)).getKey();
    }

    private static String user() throws SecurityEngineException {
        String u = SecurityEngineKeys.loggedInUser();
        if (u == null) {
            throw new SecurityEngineException(ERR_NOT_LOGIN);
        }
        return u;
    }

    /** the account of the named key, which must be logged in; no name: the current user */
    private static String user(String keyName) throws SecurityEngineException {
        if (keyName == null || keyName.isEmpty()) {
            return user();
        }
        if (!SecurityEngineKeys.isLoggedIn(keyName)) {
            throw new SecurityEngineException(ERR_NOT_LOGIN);
        }
        return keyName;
    }

    /** SM2 signature with the named key (no name: the logged-in user's) */
    private static byte[] sign(String keyName, byte[] d) throws SecurityEngineException {
        SM2Signer s = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
        s.init(true, new ParametersWithRandom(SecurityEngineKeys.keyPair(user(keyName)).getPrivate(), RANDOM));
        s.update(d, 0, d.length);
        try {
            return s.generateSignature();
        } catch (Exception e) {
            throw new SecurityEngineException(ERR_PARAM);
        }
    }

    private static void verify(String signer, byte[] d, byte[] sig) throws SecurityEngineException {
        if (signer == null || signer.isEmpty()) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        SM2Signer s = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
        s.init(false, SecurityEngineKeys.keyPair(signer).getPublic());
        s.update(d, 0, d.length);
        if (!s.verifySignature(sig)) {
            throw new SecurityEngineException(ERR_VERIFY);
        }
    }

    static final class Signed {
        String signer;
        int alg;
        byte[] sig;
        byte[] data;
    }

    /** "SP7S", signer, algorithm, signature, then the data when attached */
    private static byte[] signed(String keyName, int alg, byte[] d, boolean attach) throws SecurityEngineException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        try {
            o.write(P7);
            o.write(SIG);
            o.writeUTF(user(keyName));
            o.writeInt(alg);
            byte[] sig = sign(keyName, d);
            o.writeShort(sig.length);
            o.write(sig);
            if (attach) {
                o.write(d);
            }
        } catch (IOException e) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        return b.toByteArray();
    }

    private static Signed parseSigned(byte[] b) throws SecurityEngineException {
        DataInputStream in = magic(b, SIG);
        try {
            Signed s = new Signed();
            s.signer = in.readUTF();
            s.alg = in.readInt();
            s.sig = new byte[in.readUnsignedShort()];
            in.readFully(s.sig);
            s.data = in.readAllBytes();
            return s;
        } catch (IOException e) {
            throw new SecurityEngineException(ERR_FORMAT);
        }
    }

    private static Signed unsign(byte[] b) throws SecurityEngineException {
        Signed s = parseSigned(b);
        verify(s.signer, s.data, s.sig);
        return s;
    }

    private static DataInputStream magic(byte[] b, byte type) throws SecurityEngineException {
        if (b.length < 4 || !Arrays.equals(Arrays.copyOf(b, 3), P7) || b[3] != type) {
            throw new SecurityEngineException(ERR_FORMAT);
        }
        return new DataInputStream(new ByteArrayInputStream(b, 4, b.length - 4));
    }

    /**
     * "SP7E", recipient count, per recipient its name and SM2(session key || SM3 of the data),
     * IV, SM4-CBC cipher text
     */
    private static byte[] seal(String recpList, byte[] d) throws SecurityEngineException {
        List<String> recps = new ArrayList<>();
        for (String r : recpList == null ? new String[0] : recpList.split(";")) {
            if (!r.trim().isEmpty()) {
                recps.add(r.trim());
            }
        }
        if (recps.isEmpty()) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(iv);
        byte[] kh = Arrays.copyOf(key, 48);
        System.arraycopy(sm3(d), 0, kh, 16, 32);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        try {
            o.write(P7);
            o.write(ENV);
            o.writeShort(recps.size());
            for (String r : recps) {
                SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
                sm2.init(true, new ParametersWithRandom(SecurityEngineKeys.keyPair(r).getPublic(), RANDOM));
                byte[] ek = sm2.processBlock(kh, 0, kh.length);
                o.writeUTF(r);
                o.writeShort(ek.length);
                o.write(ek);
            }
            o.write(iv);
            o.write(crypt(true, ALG_CIPHER_SM4_CBC, key, 16, iv, d));
        } catch (Exception e) {
            throw new SecurityEngineException(ERR_PARAM);
        }
        return b.toByteArray();
    }

    /** opened by the first listed recipient who is logged in */
    private static byte[] open(byte[] b) throws SecurityEngineException {
        DataInputStream in = magic(b, ENV);
        byte[] kh = null;
        try {
            int n = in.readUnsignedShort();
            for (int i = 0; i < n; i++) {
                String r = in.readUTF();
                byte[] ek = new byte[in.readUnsignedShort()];
                in.readFully(ek);
                if (kh == null && SecurityEngineKeys.isLoggedIn(r)) {
                    SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
                    sm2.init(false, SecurityEngineKeys.keyPair(r).getPrivate());
                    try {
                        kh = sm2.processBlock(ek, 0, ek.length);
                    } catch (Exception e) {
                        throw new SecurityEngineException(ERR_DECRYPT);
                    }
                }
            }
            if (kh == null) {
                throw new SecurityEngineException(ERR_NOT_RECIPIENT);
            }
            if (kh.length != 48) {
                throw new SecurityEngineException(ERR_DECRYPT);
            }
            byte[] iv = new byte[16];
            in.readFully(iv);
            byte[] d = crypt(false, ALG_CIPHER_SM4_CBC, kh, 16, iv, in.readAllBytes());
            if (!Arrays.equals(sm3(d), Arrays.copyOfRange(kh, 16, 48))) {
                throw new SecurityEngineException(ERR_DECRYPT);
            }
            return d;
        } catch (IOException e) {
            throw new SecurityEngineException(ERR_FORMAT);
        }
    }

    private static List<String> recipients(byte[] b) throws SecurityEngineException {
        DataInputStream in = magic(b, ENV);
        List<String> out = new ArrayList<>();
        try {
            int n = in.readUnsignedShort();
            for (int i = 0; i < n; i++) {
                out.add(in.readUTF());
                in.skipNBytes(in.readUnsignedShort());
            }
        } catch (IOException e) {
            throw new SecurityEngineException(ERR_FORMAT);
        }
        return out;
    }

    private static byte[] read(String path) throws SecurityEngineException {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            throw new SecurityEngineException(ERR_FILE);
        }
    }

    private static void write(String path, byte[] d) throws SecurityEngineException {
        try {
            Files.write(new File(path).toPath(), d);
        } catch (Exception e) {
            throw new SecurityEngineException(ERR_FILE);
        }
    }
}
