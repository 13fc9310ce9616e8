package com.welnotix.encoding.base64;

/**
 * Base64url (RFC 4648 section 5) for certificates, key hashes and MACs.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Encodes with the URL- and file-safe alphabet ('-', '_') and no '=' padding.
     */
    public static String encodeUrlSafe(byte[] data) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * Decodes Base64url and also plain Base64 ('+', '/'), with or without '=' padding; white
     * space (line breaks of a PEM body) is skipped.
     *
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static byte[] decodeUrlSafe(String text) {
        String s = text.replaceAll("\\s", "").replace('+', '-').replace('/', '_');
        return java.util.Base64.getUrlDecoder().decode(s);
    }
}
