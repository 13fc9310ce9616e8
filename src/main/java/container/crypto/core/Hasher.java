package container.crypto.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes a PIN for the container key: SHA-1 (20 bytes) of its UTF-8 bytes.
 */
public class Hasher {

    private Hasher() {
    }

    public static byte[] hash(String text) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
    }
}
