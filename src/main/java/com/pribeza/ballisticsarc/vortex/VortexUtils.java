/*
 * Converts between byte arrays and hex strings. Each toString overload delegates to the
 * four-argument form, and uppercase is the default.
 */
package com.pribeza.ballisticsarc.vortex;

public class VortexUtils {
    public static String BytesToHexStringForLog(byte[] bytes) {
        // Marks an empty array explicitly in logs, where plain conversion would give an empty
        // string.
        if (bytes.length == 0) return "ERROR: EMPTY";
        return BytesToHexString(bytes, 0, bytes.length, true);
    }

    public static String BytesToHexString(byte[] bytes) {
        return BytesToHexString(bytes, 0, bytes.length, true);
    }

    public static String BytesToHexString(byte[] bytes, boolean uppercase) {
        return BytesToHexString(bytes, 0, bytes.length, uppercase);
    }

    public static String BytesToHexString(byte[] bytes, int start, int len) {
        return BytesToHexString(bytes, start, len, true);
    }

    /**
     * Covers bytes start through start+len-1, and len 0 returns an empty string. Each byte prints
     * as two unsigned digits, so {0x0A,(byte)0xFF} gives "0AFF".
     */
    public static String BytesToHexString(byte[] bytes, int start, int len, boolean uppercase) {
        StringBuilder stringBuilder = new StringBuilder();
        int end = start + len - 1;
        for (int i=start; i <=end; i++) {
            if (uppercase) {
                stringBuilder.append(String.format("%02X", bytes[i]));
            } else {
                stringBuilder.append(String.format("%02x", bytes[i]));
            }
        }
        return stringBuilder.toString();
    }

    public static byte[] HexStringToBytes(String hexString) {
        return HexStringToBytes(hexString, 0);
    }

    /**
     * Reads from start to the end of the string. An odd remaining length returns null, and a
     * non-hex pair throws NumberFormatException. Example: "0aff" gives {0x0A,(byte)0xFF}.
     */
    public static byte[] HexStringToBytes(String hexString, int start) {
        int len = hexString.length() - start;
        if (len % 2 != 0) return null;
        int byteLen = len / 2;
        byte[] bytes = new byte[byteLen];

        for (int i = 0; i < byteLen; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i*2 + start, i*2+2 + start), 16);
        }
        return bytes;
    }
}
