package com.drateria.sdk.model.help;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.security.InvalidParameterException;

/**
 * Helpers for creating, merging and serializing arrays.
 *
 */
public class ArrayHelper {
    private static final String EMPTY_STRING = "";

    /**
     * Creates new type array instance
     *
     * @param clazz the type of the array
     * @param length the length to preallocate to the array
     * @return the created instance
     */
    public static <T> T[] newInstance(Class<T> clazz, int length) {
        // clazz must be an array class such as String[].class. The new array uses its component
        // type.
        return (T[]) Array.newInstance(clazz.getComponentType(), length);
    }

    /**
     * Merges a new array from given ones. The created will be self-allocated with size len(first)+len(second).
     *
     * @param first the first array
     * @param second the second array
     * @return the merged array of first+second
     */
    public static <T> T[] merge(T[] first, T[] second) {
        final int lenFirst = first.length;
        final int lenSecond = second.length;
        // The result takes the runtime array type of first. Elements of second must fit that type,
        // or System.arraycopy throws ArrayStoreException.
        return merge(first, second, (T[]) newInstance(first.getClass(), lenFirst+lenSecond));
    }

    /**
     * Merges first and second in provided &quot;destination&quot; array
     *
     * @param first the first array
     * @param second the second array
     * @param destination the destination array. Shall not be smaller than length(first+second).
     * @return the destination array after copying
     */
    public static <T> T[] merge(T[] first, T[] second, T[] destination) {
        final int lenFirst = first.length;
        final int lenSecond = second.length;
        // The destination may be larger than needed. Slots after lenFirst+lenSecond are left
        // untouched.
        if (lenFirst+lenSecond > destination.length) {
            throw new InvalidParameterException("Length of destination array is not big enough.");
        }
        System.arraycopy(first, 0, destination, 0, lenFirst);
        System.arraycopy(second, 0, destination, lenFirst, lenSecond);
        return destination;
    }

    /**
     * Returns the first entry that starts with prefixKey, or null if none does. Entries must be
     * non-null.
     */
    public static String findFirstPrefixInStrArr(String prefixKey, String[] strArr) {
        if (prefixKey == null || EMPTY_STRING.equals(prefixKey)) {
            throw new IllegalArgumentException("Invalid prefix " + prefixKey);
        }
        for (String strEntry: strArr) {
            if (strEntry.startsWith(prefixKey)) {
                return strEntry;
            }
        }
        return null;
    }


    /**
     * Big-endian layout: an int count, then for each element an int length followed by its bytes.
     * Example: {{1,2},{3}} gives 4+4+2+4+1 = 15 bytes.
     */
    public static byte[] serialize(byte[][] elements) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(elements.length);
        for(int i=0; i<elements.length; i++) {
            dos.writeInt(elements[i].length);
            dos.write(elements[i]);
        }
        dos.flush();
        bos.flush();
        return bos.toByteArray();
    }

    /**
     * Reads the layout written by serialize. Truncated input makes readInt or readFully throw
     * EOFException. A count of 0 gives an empty array.
     */
    public static byte[][] deserialize(byte[] arr) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(arr));
        final int count = dis.readInt();
        byte[][] elements = new byte[count][];
        if(count>0) {
            for(int i=0; i<count; i++) {
                int len = dis.readInt();
                byte[] element = new byte[len];
                dis.readFully(element);
                elements[i] = element;
            }
        }
        return elements;
    }
}
