/*
 * Computes the MD5 digest of a string and returns it as lowercase hexadecimal, two characters per
 * digest byte, built by the byte-to-hex helpers below.
 */
package com.selnelix.itranslation;

import java.security.MessageDigest;

public class MD5Util {

    private static final String hexDigits[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d",
            "e", "f" };

    /** 转换字节数组为16进制字串 */
    private static String byteArrayToHexString(byte[] b) {
        StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            resultSb.append(byteToHexString(b[i]));
        }
        return resultSb.toString();
    }

    private static String byteToHexString(byte b) {
        // Java bytes are signed, so negatives are shifted into 0..255; for example -1 becomes 255,
        // which splits into 15 and 15 and gives "ff".
        int n = b;
        if (n < 0) {
            n = 256 + n;
        }
        int d1 = n / 16;
        int d2 = n % 16;
        return hexDigits[d1] + hexDigits[d2];
    }

    /** 对输入的字符进行MD5摘要，charsetname为空时使用默认编码 */
    public static String MD5Encode(String origin, String charsetname) {
        String resultString = null;
        try {
            resultString = new String(origin);
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null or empty charset name encodes the text with the platform default charset.
            if (charsetname == null || "".equals(charsetname))
                resultString = byteArrayToHexString(md.digest(resultString.getBytes()));
            else
                resultString = byteArrayToHexString(md.digest(resultString.getBytes(charsetname)));
        } catch (Exception exception) {
        }
        return resultString;
    }
}
