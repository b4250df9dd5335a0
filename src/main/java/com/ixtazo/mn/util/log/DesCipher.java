/*
 * Encrypts strings with DES in CBC mode with PKCS5 padding and carries the ciphertext as Base64
 * text through Base64Codec; decrypt reverses this. Both methods build the key and the IV from the
 * same fixed string literal. The two literals must stay equal for decrypt to read what encrypt
 * wrote.
 */
package com.ixtazo.mn.util.log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher
{
    public static String encrypt(String plaintext) throws UnsupportedEncodingException,
        InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException
    {
        String key = "CHANGEME";
        String IV = key;
        // PKCS5 padding rounds the ciphertext up to a multiple of 8 bytes, so a 5-byte input gives
        // 8 bytes and 12 Base64 chars.
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // DESKeySpec uses the first 8 bytes and throws InvalidKeyException if there are fewer.
        DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        Key desKey = factory.generateSecret(keySpec);

        IvParameterSpec ivSpecy;
        try
        {
            // A DES CBC IV must be exactly 8 bytes; init rejects any other length with
            // InvalidAlgorithmParameterException.
            ivSpecy = new IvParameterSpec(IV.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, desKey, ivSpecy);
            byte[] encryptedContent = cipher.doFinal(plaintext.getBytes("UTF-8"));
            String encryptStr = new String(Base64Codec.encode(encryptedContent));
            return encryptStr;
        }
        catch (Exception e)
        {
            // Rethrown unchanged, so callers see only the checked exceptions declared above.
            throw e;
        }
    }

    public static String decrypt(String plaintext) throws InvalidAlgorithmParameterException,
        InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException
    {
        String key = "CHANGEME";
        String IV = key;

        IvParameterSpec ivspec = new IvParameterSpec(IV.getBytes());
        // The key bytes go straight into SecretKeySpec and use the platform charset. decrypt
        // reverses encrypt only while this gives the same 8 key bytes as the DESKeySpec path in
        // encrypt.
        SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "DES");
        Cipher decrypt = Cipher.getInstance("DES/CBC/PKCS5Padding");
        decrypt.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        // The argument is Base64 ciphertext as made by encrypt. A different key or IV, or damaged
        // text, makes doFinal throw BadPaddingException, and text that decodes to the wrong length
        // makes decode throw Error.
        byte[] byteEncryptedText = decrypt.doFinal(Base64Codec.decode(plaintext.toCharArray()));
        // The bytes become a String in the platform default charset.
        return new String(byteEncryptedText);
    }
}
