/*
 * Protects a password with a gesture pattern. changePass derives an AES-256 key from the pattern
 * with PBKDF2-HMAC-SHA256 over a fresh random salt and seals the password with AES-GCM.
 * decryptPass reverses this and returns null when the pattern differs. getCipherText makes a
 * random salt, and getFingerRandom turns pattern plus that salt into a hex check value, so
 * patterns can be compared without decrypting. All randomness comes from one shared SecureRandom,
 * and all hex output is lowercase.
 */
package com.velrolor.auth.cipher;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 手势密码相关加解密：口令以手势派生的密钥加密保存，校验值只与同一手势相符
 */
public class CryptUtils {
    private static final String TAG = "CryptUtils";
    /**
     * 62 characters, so each generated character carries about 5.95 bits.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int SALT_LEN = 16;
    private static final int IV_LEN = 12;
    /**
     * Changing this count, SALT_LEN or IV_LEN means check values and ciphertexts stored earlier no
     * longer derive or decrypt.
     */
    private static final int ITERATIONS = 10000;
    private static final SecureRandom random = new SecureRandom();

    /**
     * 生成指定长度的随机字母数字串
     */
    public static String getStringRandom(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * HmacSHA256，结果为小写十六进制
     */
    public static String encryptHMAC(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The result is 64 hex characters; a null key or data throws inside the try and comes
            // back as null.
            return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Log.e(TAG, "encryptHMAC Method", e);
            return null;
        }
    }

    /**
     * 每个用户一份的随机盐，用于手势校验值
     */
    public static String getCipherText(Context context) {
        // The context is not used; 16 random bytes give 32 hex characters.
        byte[] salt = new byte[SALT_LEN];
        random.nextBytes(salt);
        return toHex(salt);
    }

    /**
     * 手势校验值：以盐派生，只有同一手势得到相同结果
     */
    public static String getFingerRandom(Context context, String pattern, String cipher) {
        if (pattern == null || cipher == null) {
            return null;
        }
        // The salt is the bytes of "check" followed by the hex salt, giving a 64-character result.
        // An exception from deriveKey is not caught here and propagates as IllegalStateException.
        return toHex(deriveKey(pattern, ("check" + cipher).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 以手势派生的密钥加密口令：Base64(盐|IV|密文)
     */
    public static String changePass(Context context, String password, String pattern) {
        try {
            byte[] salt = new byte[SALT_LEN];
            byte[] iv = new byte[IV_LEN];
            random.nextBytes(salt);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey(pattern, salt), "AES"), new GCMParameterSpec(128, iv));
            byte[] enc = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // Layout example: a 4-byte password gives 16 salt + 12 IV + 4 ciphertext + 16 GCM tag
            // = 48 bytes, encoded as 64 Base64 characters.
            byte[] out = new byte[SALT_LEN + IV_LEN + enc.length];
            System.arraycopy(salt, 0, out, 0, SALT_LEN);
            System.arraycopy(iv, 0, out, SALT_LEN, IV_LEN);
            System.arraycopy(enc, 0, out, SALT_LEN + IV_LEN, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "changePass Method", e);
            return null;
        }
    }

    /**
     * 解密口令；手势不对时返回null
     */
    public static String decryptPass(Context context, String cipherPass, String pattern) {
        if (TextUtils.isEmpty(cipherPass) || pattern == null) {
            return null;
        }
        try {
            // A wrong pattern derives a different key, so the GCM tag check in doFinal fails and
            // is caught as null. Tampered, truncated or non-Base64 input ends the same way.
            byte[] in = Base64.decode(cipherPass, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(pattern, Arrays.copyOfRange(in, 0, SALT_LEN)), "AES"),
                    new GCMParameterSpec(128, in, SALT_LEN, IV_LEN));
            return new String(cipher.doFinal(in, SALT_LEN + IV_LEN, in.length - SALT_LEN - IV_LEN), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "decryptPass Method: " + e);
            return null;
        }
    }

    private static byte[] deriveKey(String pattern, byte[] salt) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // 256 bits gives a 32-byte key, which makes the SecretKeySpec an AES-256 key.
            return factory.generateSecret(new PBEKeySpec(pattern.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Each byte becomes two digits, sign ignored: -1 gives "ff", 10 gives "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
