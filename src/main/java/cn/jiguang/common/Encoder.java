/*
 * Hashes text to a lowercase hex MD5 string through one static, stateless method.
 */
package cn.jiguang.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 编码类
 */
public final class Encoder {

    /**
     * @param text 要编码的文本
     * @return 文本 UTF-8 字节的 MD5, 32 位小写十六进制
     */
    public static String encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a signed byte such as -1 into 255, so %02x prints it as
                // two digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
