/*
 * Encrypts and decrypts byte arrays with Triple DES in CBC mode through Method, using one fixed
 * class-wide key.
 */
package com.qualenor.utils;

public class Encrypt {
    private static byte[] key = "REPLACE_WITH_3DES_KEY_24".getBytes();

    public static byte[] encoding(byte[] src) {
        return Method.performEncrypt(key, src);
    }

    public static byte[] decoding(byte[] src) {
        return Method.performDecrypt(key, src);
    }
}
