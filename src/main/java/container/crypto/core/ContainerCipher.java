package container.crypto.core;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts key containers: Triple DES (24-byte key) in CBC mode with an 8-byte IV
 * and PKCS#5 padding.
 */
public class ContainerCipher {

    private ContainerCipher() {
    }

    public static byte[] crypt(byte[] key, byte[] iv, byte[] data, boolean encrypt)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
