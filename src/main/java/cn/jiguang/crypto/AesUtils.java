/*
 * Wraps javax.crypto ciphers for two jobs: Base64 string encryption and decryption under a
 * caller-supplied 16-character key, and packet encryption under a key derived from a number.
 * encryptPacket asks generateToken to turn either the Clock time or the stored seed into a key
 * string, which is also recorded in token. It then encrypts everything after a fixed 24-byte
 * header and writes the new length into that header. Transformations, algorithm names and charsets
 * all come from the strings table built in the static block, which class initialization runs
 * before any method.
 */
package cn.jiguang.crypto;

import android.util.Base64;

import cn.jiguang.common.Encoder;
import cn.jiguang.core.state.Clock;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Aes加密类
 */
public final class AesUtils {

    /**
     * Indexed by the methods below: entries 0, 3 and 5 serve as cipher transformations, 1 as the
     * key algorithm, 4 and 6 as charset names, and 2 as the prefix added before a generated token.
     */
    private static final String[] strings;
    /**
     * Key string from the most recent generateToken call, shared by all callers and replaced on
     * every encryptPacket call with way 0 or 1.
     */
    private static String token;
    /**
     * Number that encryptPacket turns into a key when way is 0; changed only through setSeed.
     */
    private static int seed;

    // Decodes the string table by XOR-ing each char with a repeating five-value key
    static {
        String[] tmp = new String[7];
        for (int index = 0; index < tmp.length; index++) {
            char[] chars = "".toCharArray();
            int length = chars.length;
            int pos = 0;
            while (pos < length) {
                chars[pos] ^= pos % 5 == 0 ? 127 : pos % 5 == 1 ? 2 : pos % 5 == 2 ? 116 : pos % 5 == 3 ? 89 : 99;
                pos++;
            }
            tmp[index] = new String(chars).intern();
        }
        strings = tmp;
        token = "";
        seed = 0;
    }

    public static String getToken() {
        return token;
    }

    /**
     * Picks a multiplier and modulus from the last decimal digit of id, e.g. id 1234 gives last
     * digits "34", 34 % 10 = 4, so 1234 * 13 + 1234 % 96 = 16042 + 82 = 16124.
     */
    private static String generateToken(long id) {
        String lastDigits;
        long token;
        int length = String.valueOf(id).length();
        if (length < 2) {
            lastDigits = String.valueOf(id);
        } else {
            lastDigits = String.valueOf(id).substring(length - 2, length);
        }
        // For negative ids the text may keep the minus sign, e.g. -5 parses to -5, and -5 % 10 is
        // -5 in Java, which matches no case and falls to default.
        switch (Integer.parseInt(lastDigits) % 10) {
            case 1:
                token = id * 5 + (id % 88);
                break;
            case 2:
                token = id * 23 + (id % 15);
                break;
            case 3:
                token = id * 3 + (id % 73);
                break;
            case 4:
                token = id * 13 + (id % 96);
                break;
            case 5:
                token = id * 17 + (id % 49);
                break;
            case 6:
                token = id * 7 + (id % 68);
                break;
            case 7:
                token = id * 31 + (id % 39);
                break;
            case 8:
                token = id * 29 + (id % 41);
                break;
            case 9:
                token = id * 37 + (id % 91);
                break;
            case 0:
            default:
                token = id * 8 + (id % 74);
                break;
        }
        // Assigns the shared field as well as returning it, so getToken reports the key used by
        // the last packet.
        return AesUtils.token = Encoder.encode(strings[2] + String.valueOf(token));
    }

    /**
     * base64 加密
     *
     * @param content 要加密的数据
     * @param key     秘钥
     * @return String
     * @throws InvalidAlgorithmParameterException 非法密码
     * @throws InvalidKeyException                非法key
     * @throws NoSuchAlgorithmException           没有该算法
     * @throws BadPaddingException                非法数据
     * @throws IllegalBlockSizeException          非法数据
     * @throws NoSuchPaddingException             没有padding
     */
    public static String encryptBase64(String content, String key) throws
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String encryptStr;
        // Any other length returns null without encrypting, but a null key throws at length()
        // instead.
        if (key.length() != 16) {
            encryptStr = null;
        } else {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), strings[1]);
            Cipher cipher = Cipher.getInstance(strings[0]);
            // The key bytes double as the IV, so decryptBase64 needs the very same 16-character
            // key to rebuild both.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(key.getBytes()));
            byte[] encrypted = cipher.doFinal(content.getBytes());
            encryptStr = Base64.encodeToString(encrypted, Base64.NO_WRAP);

        }
        return encryptStr;
    }

    /**
     * base64 解密
     *
     * @param content 要解密的数据
     * @param key     秘钥
     * @return String
     */
    public static String decryptBase64(String content, String key) {
        String decryptStr = null;
        if (key != null && key.length() == 16) {
            try {
                SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(strings[6]), strings[1]);
                Cipher cipher = Cipher.getInstance(strings[0]);
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(key.getBytes()));
                // Expects unwrapped Base64, the form encryptBase64 produces.
                byte[] encrypted = Base64.decode(content, Base64.NO_WRAP);
                byte[] original = cipher.doFinal(encrypted);
                decryptStr = new String(original);
            } catch (Exception e) {
                decryptStr = null;
            }
        }
        return decryptStr;
    }

    public static void setSeed(int seed) {
        AesUtils.seed = seed;
    }

    /**
     * content must hold at least the 24 header bytes; a shorter array makes the size below
     * negative and throws before the try block.
     */
    public static byte[] encryptPacket(byte[] content, int way) {
        int headLen = 24;
        String key = "";
        byte[] headArr = new byte[headLen];
        byte[] encContent = new byte[content.length - headLen];
        System.arraycopy(content, 0, headArr, 0, headLen);
        System.arraycopy(content, headLen, encContent, 0, content.length - headLen);
        // way 1 keys on the current Clock time and way 0 on the stored seed; either call also
        // replaces the shared token.
        if (way == 1) {
            key = generateToken(Clock.getTime());
        } else if (way == 0) {
            key = generateToken(seed);
        }
        byte[] result = null;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(strings[4]), strings[1]);
            Cipher cipher = Cipher.getInstance(strings[3]);
            // No IV is passed here, unlike the Base64 methods.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] encrypted = cipher.doFinal(encContent);
            result = new byte[headLen + encrypted.length];
            System.arraycopy(headArr, 0, result, 0, headLen);
            System.arraycopy(encrypted, 0, result, headLen, encrypted.length);
            // Overwrites the first two header bytes with the total length, big-endian, with the
            // top bit then set: a 300-byte result (0x012C) gives 0x81 and 0x2C.
            result[0] = (byte) (result.length >>> 8 & 0xff);
            result[1] = (byte) (result.length & 0xff);
            result[0] |= 0x80;

        } catch (Exception e) {
            // Failure is only printed, and the method returns null.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reverses packet encryption using a different transformation entry; any failure, including a
     * bad key or padding, returns null instead of throwing.
     */
    public static byte[] decryptBytes(String key, byte[] content) {
        byte[] decryptBytes = null;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(strings[4]), strings[1]);
            Cipher cipher = Cipher.getInstance(strings[5]);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            decryptBytes = cipher.doFinal(content);
        } catch (Exception e) {
            decryptBytes = null;
        }
        return decryptBytes;
    }

}
