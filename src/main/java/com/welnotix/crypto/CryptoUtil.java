package com.welnotix.crypto;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptographic utility functions.
 */
public class CryptoUtil
{
    /** Base62 alphabet: digits, uppercase, lowercase (in ASCII order) 10:26:26 */
    private static final char[] BASE62_ALPHABET =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    static {
        assert BASE62_ALPHABET.length == 62;
        try {
            Class<?> scProvider = Class.forName("org.spongycastle.jce.provider.BouncyCastleProvider");
            String SC_PROVIDER_NAME = (String)scProvider.getField("PROVIDER_NAME").get(null);
            if (Security.getProvider(SC_PROVIDER_NAME) == null) {
                Security.insertProviderAt((Provider)scProvider.newInstance(), 1);
                System.out.println("SC provider added to security providers");
            }
        } catch (ClassNotFoundException e) {
            // SC not on classpath, do not add
        } catch (NoSuchFieldException e) {
            System.err.println("SC provider's name not found");
        } catch (IllegalAccessException e) {
            System.err.println("error accessing SC provider's name");
        } catch (InstantiationException e) {
            System.err.println("error instantiating SC provider");
        }
    }

    /**
     * Generates the given number of random bytes.
     */
    public static byte[] randomBytes(int n)
    {
        SecureRandom rg = new SecureRandom();
        byte[] bytes = new byte[n];
        rg.nextBytes(bytes);
        return bytes;
    }

    /**
     * Generates SHA-256 digest in bytes from an UTF-8 string.
     */
    public static byte[] sha256OfString(String s) throws CryptoException
    {
        try {
            return sha256(s.getBytes("UTF-8"));
        }
        catch (Exception e) {
            throw new CryptoException("doSha256 error", e);
        }
    }

    /**
     * XOR of the SHA-256 digests of two UTF-8 strings.
     */
    public static byte[] xorSha256OfStrings(String hk, String s) throws CryptoException
    {
        try {
            return xorSha256(hk.getBytes("UTF-8"), s.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Generates SHA-256 digest in bytes from a byte array.
     */
    public static byte[] sha256(byte[] hk) throws CryptoException
    {
        try {
            MessageDigest sha_256 = MessageDigest.getInstance("SHA-256");
            return sha_256.digest(hk);
        }
        catch (Exception e) {
            throw new CryptoException("doSha256 error", e);
        }
    }

    /**
     * XOR of the SHA-256 digests of a byte array and an UTF-8 string.
     */
    public static byte[] xorSha256WithString(byte[] hk, String s) throws CryptoException
    {
        try {
            return xorSha256(hk, s.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * XOR of the SHA-256 digests of two byte arrays:
     * SHA-256(h1) XOR SHA-256(h2)
     */
    public static byte[] xorSha256(byte[] h1, byte[] h2) throws CryptoException {
        byte[] h1s = sha256(h1);
        byte[] h2s = sha256(h2);
        byte[] result = new byte[32];
        for (int i = 0; i < 32; ++i) {
            result[i] = (byte) (h1s[i] ^ h2s[i]);
        }
        return result;
    }

    /**
     * AES-CTR encryption. CTR mode does not use a padding.
     */
    public static byte[] aesCtrEncrypt(byte[] hk, byte[] iv, byte[] b, int off, int len) throws CryptoException {
        try {
            SecretKeySpec key = new SecretKeySpec(hk, "AES");
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            return cipher.doFinal(b, off, len);
        } catch (Exception e) {
            throw new CryptoException("doAesEnc error", e);
        }
    }

    /**
     * AES-CTR decryption to an UTF-8 string. CTR mode does not use a padding.
     */
    public static String decryptString(byte[] token, byte[] s) throws CryptoException
    {
        byte[] Plaintext = aesDecrypt(token, s);
        try {
            return new String(Plaintext, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * AES-CTR encryption of an UTF-8 string. CTR mode does not use a padding.
     */
    public static byte[] encryptString(byte[] token, String Plaintext) throws CryptoException
    {
        try {
            return aesEncrypt(token, Plaintext.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * AES-CTR decryption. CTR mode does not use a padding.
     */
    public static byte[] aesCtrDecrypt(byte[] hk, byte[] iv, byte[] b, int off, int len) throws CryptoException {
        try {
            SecretKeySpec key = new SecretKeySpec(hk, "AES");
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return cipher.doFinal(b, off, len);
        } catch (Exception e) {
            throw new CryptoException("doAesDec error", e);
        }
    }

    /**
     * Builds the AES-CTR encryption encapsulation: 16-byte random IV followed by the ciphertext.
     */
    public static byte[] aesEncrypt(byte[] hk, byte[] s) throws CryptoException {
        byte[] IV = randomBytes(16);
        byte[] cipherText = aesCtrEncrypt(hk, IV, s, 0, s.length);
        byte[] enc = new byte[16 + cipherText.length];
        System.arraycopy(IV, 0, enc, 0, 16);
        System.arraycopy(cipherText, 0, enc, 16, cipherText.length);
        return enc;
    }

    /**
     * Decipher the AES-CTR encryption.
     */
    public static byte[] aesDecrypt(byte[] hk, byte[] Ciphertext) throws CryptoException {
        if (Ciphertext.length < 16) {
            throw new CryptoException("doAesDec error", new IllegalArgumentException("ciphertext too short"));
        }
        byte[] IV = new byte[16];
        System.arraycopy(Ciphertext, 0, IV, 0, 16);
        return aesCtrDecrypt(hk, IV, Ciphertext, 16, Ciphertext.length - 16);
    }
}
