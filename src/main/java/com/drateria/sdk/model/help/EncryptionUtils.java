/*
 * Generates secret keys with the JCA KeyGenerator and turns data into lowercase hex SHA-1 or
 * SHA-256 digests. The String overloads hash the text's bytes in the platform default charset by
 * passing them to the byte[] versions.
 */
package com.drateria.sdk.model.help;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class EncryptionUtils {
    public static SecretKey generateSecretKey(String algorithm) throws NoSuchAlgorithmException {
        KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
        return keyGen.generateKey();
    }

    public static String toSHA1(String input) throws NoSuchAlgorithmException {
        return toSHA1(input.getBytes());
    }

    public static String toSHA1(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest mDigest = MessageDigest.getInstance("SHA1");
        mDigest.update(input);
        // The SHA-1 digest is 20 bytes, which BytesHelper.toHex turns into text that is then
        // lowercased, so the result does not depend on toHex's letter case.
        byte[] result = mDigest.digest();
        return BytesHelper.toHex(result).toLowerCase();
    }

    public static String toSHA256(String input) throws NoSuchAlgorithmException {
        return toSHA256(input.getBytes());
    }

    public static String toSHA256(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
        mDigest.update(input);
        byte[] result = mDigest.digest();
        return BytesHelper.toHex(result).toLowerCase();
    }
}
