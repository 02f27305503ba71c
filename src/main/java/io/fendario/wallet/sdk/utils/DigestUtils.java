/*
 * Computes the SHA-1 digest of a string's UTF-8 bytes and returns it as lowercase hex, 40
 * characters for the 20-byte result.
 */
package io.fendario.wallet.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class DigestUtils {

    public static String sha1(String input) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(input.getBytes(StandardCharsets.UTF_8));

            final byte[] hashBytes = digest.digest();

            final StringBuilder sb = new StringBuilder();
            for (final byte hashByte : hashBytes) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the low two, so byte
                // 0x0a gives "10a" and then "0a", keeping the leading zero.
                sb.append(Integer.toString((hashByte & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException("Unable to compute SHA-1", e);
        }
    }
}
