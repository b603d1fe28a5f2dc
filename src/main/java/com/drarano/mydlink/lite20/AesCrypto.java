/*
 * Encrypts and decrypts strings with AES and carries the ciphertext as uppercase hex text. The
 * public encrypt and decrypt choose a path by Android API level. From API 28 up, the key bytes
 * come from KeyMixer and the cipher is AES/CBC/PKCS5Padding. Below API 28, a KeyGenerator fed by a
 * password-seeded SecureRandom makes the key and the cipher is AES/ECB/ZeroBytePadding. The two
 * paths differ in both key and mode, so hex text from one path is decrypted by the same path.
 */
package com.drarano.mydlink.lite20;

import android.os.Build;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    /**
     * The plain text becomes bytes in the platform default charset, and bytesToHex encodes the
     * cipher output.
     */
    public static String encrypt(String password, String plainText) throws Exception {

        if (Build.VERSION.SDK_INT >= 28) {
            SecretKey rawKey = deriveKey(password, 32);
            return bytesToHex(encryptAesCbc(rawKey.getEncoded(), plainText.getBytes()));
        }else {
            byte[] rawKey = generateAesKey(password.getBytes());
            return bytesToHex(encryptAesEcb(rawKey, plainText.getBytes()));
        }
    }

    /**
     * Mirrors encrypt step for step. hexToBytes turns the hex back into bytes, the key is rebuilt
     * from the same password, and the result is decoded with the default charset.
     */
    public static String decrypt(String password, String cipherText) throws Exception {
        if (Build.VERSION.SDK_INT >= 28) {
            SecretKey rawKey = deriveKey(password, 32);
            byte[] byteDecData = decryptAesCbc(rawKey.getEncoded(), hexToBytes(cipherText));
            return new String(byteDecData);
        } else {
            byte[] rawKey = generateAesKey(password.getBytes());
            byte[] byteDecData = decryptAesEcb(rawKey, hexToBytes(cipherText));
            return new String(byteDecData);
        }
    }

    /**
     * No key is stored; each call builds a new 256-bit KeyGenerator whose randomness comes from a
     * SecureRandom seeded with the password bytes, so decrypt relies on the same seed yielding the
     * same key.
     */
    private static byte[] generateAesKey(byte[] seed) throws Exception {

        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr;
        if (Build.VERSION.SDK_INT >= 24) {
            sr = SecureRandom.getInstance("", new CryptoProvider());
        } else {
            sr = SecureRandom.getInstance("", "Crypto");
        }
        // The seed is set before kgen.init hands sr to the generator that produces the key.
        sr.setSeed(seed);
        kgen.init(256, sr);

        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }

    private static byte[] encryptAesEcb(byte[] key, byte[] plainText) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(plainText);
    }

    private static byte[] decryptAesEcb(byte[] key, byte[] cipherText) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(cipherText);
    }

    /**
     * The password is encoded as UTF-8 here, unlike the default charset used on the lower-API
     * path. Both callers pass 32 as keySize.
     */
    private static SecretKey deriveKey(final String password, final int keySize) {
        final byte[] passwdBytes = password.getBytes(Charset.forName("UTF-8"));
        final byte[] keyBytes = KeyMixer.deriveKeyBytes(passwdBytes, keySize);
        return new SecretKeySpec(keyBytes, "AES");
    }

    private static byte[] encryptAesCbc(byte[] key, byte[] plainText) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is a fresh block-sized array (16 bytes for AES), and decryptAesCbc builds it the
        // same way, so both sides agree without any IV being sent with the ciphertext.
        final byte[] ivBytes = new byte[cipher.getBlockSize()];
        final IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

        return cipher.doFinal(plainText);
    }

    private static byte[] decryptAesCbc(byte[] key, byte[] cipherText) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        final byte[] ivBytes = new byte[cipher.getBlockSize()];
        final IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

        return cipher.doFinal(cipherText);
    }

    /**
     * Reads two hex digits per byte, so an odd trailing character is ignored. For example, "FF"
     * parses to 255 and byteValue gives -1. A non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String encrypted) {
        byte[] data = new byte[encrypted.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = Integer.valueOf(encrypted.substring(i * 2, (i * 2) + 2), 16).byteValue();
        }
        return data;
    }

    /**
     * A null array gives an empty string; otherwise each byte becomes exactly two hex digits.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(sb, bytes[i]);
        }
        return sb.toString();
    }

    private static void appendHexByte(StringBuffer buf, byte b) {
        final String nibbles = "0123456789ABCDEF";
        // The shifted value is masked because >> sign-extends. For b = -1 (0xFF), b >> 4 is -1,
        // and & 0xf gives 15, which maps to 'F'.
        buf.append(nibbles.charAt((b >> 4) & 0xf)).append(nibbles.charAt(b & 0xf));
    }

}
