package common.util.codec;

import org.bouncycastle.util.encoders.Base64;

/**
 * Base64 (standard alphabet, padded, no line breaks) for key containers and signatures.
 */
public class TextCodec {

    private TextCodec() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.encode(data);
    }

    /**
     * White space in the text is skipped.
     */
    public static byte[] decode(String text) {
        return Base64.decode(text);
    }
}
