/*
 * Turns bytes into uppercase hex, two characters per byte, and hands array serialization to
 * ArrayHelper unchanged.
 */
package com.drateria.sdk.model.help;

import java.io.IOException;

/**
 * Byte array helpers; the serialized form is {@link ArrayHelper}'s.
 */
public class BytesHelper {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // For byte 0xA5 (-91), shifting right by 4 gives -6 and & 0xF gives 10, so 'A'; the
            // low mask gives 5, so the result is "A5".
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }

    public static byte[] serialize(byte[][] elements) throws IOException {
        return ArrayHelper.serialize(elements);
    }

    public static byte[][] deserialize(byte[] data) throws IOException {
        return ArrayHelper.deserialize(data);
    }
}
