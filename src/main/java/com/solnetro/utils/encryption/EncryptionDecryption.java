/*
 * Turns text into a Base64 string by XOR-ing its UTF-8 bytes with a repeating key, and back again.
 * XOR is its own inverse, so applying the same key bytes at the same indices restores the original
 * bytes.
 */
package com.solnetro.utils.encryption;

import com.solnetro.utils.bytearray.Base64;

import java.nio.charset.StandardCharsets;

public class EncryptionDecryption {

    private static final byte[] keyBytes = "elvalio".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String data) {
        byte dataInBytes[] = data.getBytes(StandardCharsets.UTF_8);

        for(int i = 0; i < dataInBytes.length; i++)
            dataInBytes[i] ^= keyBytes[i % keyBytes.length];

        return Base64.encode(dataInBytes);
    }

    public static String decrypt(String encryptedData) {
        byte decodedBytes[] = encryptedData.getBytes();
        // Only the first decodedLen bytes of the array hold decoded data afterwards.
        int decodedLen = Base64.base64Decode(decodedBytes, 0, decodedBytes.length);

        for(int i = 0; i < decodedLen; i++)
            decodedBytes[i] ^= keyBytes[i % keyBytes.length];

        return new String(decodedBytes, 0, decodedLen).trim(); // Removes any Null and other trailing characters.
    }
}
