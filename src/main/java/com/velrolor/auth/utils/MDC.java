/*
 * Produces SHA-256 digests as hex text, one for a string and one for a file's contents. Each
 * digest byte becomes two hex digits, with a leading zero for values below 16.
 */
package com.velrolor.auth.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 使用MessageDigest类加密
 */
public class MDC {
    /**
     * SHA-256 加密，将结果转换成16进制数对
     * @param inputMessage
     * @return
     */
    public static String sha256HexDigest(String inputMessage){
        // Starting from the input means a missing SHA-256 provider returns the input unchanged.
        String outputMessage = inputMessage;
        try {
            MessageDigest algorithm = MessageDigest.getInstance("sha-256");
            // getBytes uses the platform's default charset, so non-ASCII text hashes as those
            // bytes.
            algorithm.update(inputMessage.getBytes());
            byte messageDigest[] = algorithm.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF keeps negative bytes positive; 0x0A gives "a", padded to "0a",
                // so the lowercase result has 64 characters.
                String strTemp = Integer.toHexString(0XFF & messageDigest[i]);
                if (strTemp.length() == 1) {
                    strTemp = '0' + strTemp;
                }
                hexString.append(strTemp);
            }
            outputMessage = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return outputMessage;
    }

    public static String getFileSha256(String path) {
        StringBuilder sb = new StringBuilder();
        File file = new File(path);
        try (FileInputStream is = new FileInputStream(file)) {
            // 反复调用update直到文件结束
            MessageDigest digest = MessageDigest.getInstance("sha-256");
            // The file is fed in 10 KB chunks, passing only the bytes read each time.
            byte[] bytes = new byte[1024 * 10];
            int len = 0;
            while ((len = is.read(bytes)) != -1) {
                digest.update(bytes, 0, len);
            }
            for (byte b : digest.digest()){
                String hex = Integer.toHexString(0xFF & b);
                if(hex.length() == 1){
                    hex = "0" + hex;
                }
                // This digest is uppercase, unlike sha256HexDigest, so the two differ in case for
                // the same bytes.
                sb.append(hex.toUpperCase());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Hex is appended only after the whole file is read, so any failure returns an empty
        // string.
        return sb + "";

    }
}
