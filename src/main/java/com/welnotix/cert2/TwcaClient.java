package com.welnotix.cert2;

import android.content.Context;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import bc138.crypto.d_2;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import common.pki.RecipientKey;
import common.util.codec.TextCodec;

import container.crypto.core.ContainerCipher;
import container.crypto.core.Hasher;
import container.crypto.core.Session;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

@SuppressWarnings("UnusedDeclaration")
public class TwcaClient
{
    /** Session loaded from the activation code */
    private Session session = null;

    /** Returned when generateCsr fails */
    public int errorCsr = 0x8001;
    /** Returned when the session cannot be loaded */
    public int errorLoad = 0x8003;
    /** Returned when decryptBytes fails */
    public int errorDecryptFile = 0x8004;
    /** Returned when authenticateChallenge fails */
    public int errorVerifyB = 0x8006;
    /** Returned when authenticate fails */
    public int errorVerifyA = 0x800B;
    /** Returned when encryptBytes fails */
    public int errorDecryptString = 0x9005;

    /** Fixed all-zero 8-byte nonce passed to the container cipher */
    static byte[] nonce = new byte[8];

    /** Payload bytes taken from the loaded session */
    private byte[] payload = null;

    /** Encoded token produced by authenticate, authenticateChallenge or generateCsr */
    private String token = null;

    private String encryptedCn = null;
    /** To save encrypt or decrypt results. */
    private String result = null;

    /**
     * Does nothing; always returns 0.
     */
    public
    int
    initialize(Context context)
    {

        return 0;
    }

    /**
     * Loads the session from the activation code and license key, then encrypts data
     * derived from the session with a key built from authKey and keeps it as the token.
     */
    public
    int
    authenticate
    (
        String actionCode,
        String licenseKey,
        String authKey
    )
    {

        int stateCode = 0;
        try {
            stateCode = loadSession(actionCode, licenseKey);
        }
        catch (Exception ex1) {
            return errorLoad;
        }

        if (stateCode != 0)
            return stateCode;

        try {

            // Use the encoded session payload as input for the request data
            String requestId = new String(TextCodec.encode(session.payload));
            byte[] requestKey = Session.derive(session.key, requestId);

            if (requestKey == null)
                return errorLoad;

            // 24-byte key: first 20 bytes of the hash followed by "TWCA"
            byte[] authKeyBS = Hasher.hash(new String(authKey));
            byte[] authKeyBuff = new byte[24];
            System.arraycopy(authKeyBS, 0, authKeyBuff, 0, 20);
            System.arraycopy("TWCA".getBytes(), 0, authKeyBuff, 20, 4); //Fixed length

            try {
                byte[] plain = ContainerCipher.crypt(authKeyBuff, TwcaClient.nonce, requestKey, true);
                this.token = new String(TextCodec.encode(plain));
            }
            catch (Exception exAu) {
                return errorVerifyA;
            }
        }
        catch (Exception anyEx) {
            stateCode = errorVerifyA;
        }

        return stateCode;
    }

    /**
     * Loads the session, then encrypts data derived from the session and the challenge
     * with a key built from the license key and keeps it as the token.
     * The last argument is not used.
     */
    public
    int
    authenticateChallenge
    (
        String actionCode,
        String licenseKey,
        String challenge,
        int option
    )
    {

        int stateCode = 0;
        try {
            stateCode = loadSession(actionCode, licenseKey);
        }
        catch (Exception ex1) {
            return errorLoad;
        }

        if (stateCode != 0)
            return stateCode;

        try {

            byte[] requestKey = Session.derive(session.key, challenge);

            if (requestKey == null)
                return errorLoad;

            // 24-byte key: first 20 bytes of the hash followed by "TWCA"
            byte[] lkBS = Hasher.hash(new String(licenseKey));
            byte[] licBuff = new byte[24];
            System.arraycopy(lkBS, 0, licBuff, 0, 20);
            System.arraycopy("TWCA".getBytes(), 0, licBuff, 20, 4); //Fixed length

            try {
                byte[] encrypted = ContainerCipher.crypt(licBuff, TwcaClient.nonce, requestKey, true);
                this.token = new String(TextCodec.encode(encrypted));
            }
            catch (Exception exAu) {
                return errorVerifyB;
            }
        }
        catch (Exception anyEx) {
            stateCode = errorVerifyB;
        }

        return stateCode;
    }

    /**
     * Generates an RSA key pair of the given size, builds the CSR for the subject and
     * keeps an encrypted session, keyed by the device code, as the token.
     */
    public
    int
    generateCsr(int keySize, String subjectDN, String deviceCode)
    {
        // Get the CN
        String cn = subjectDN.replaceAll("CN=", "");

        // Generate a new asymmetric key pair
        RSAPrivateCrtKey ivk = null;

        int stateCode = 0;
        boolean genKeyBitLength = false;
        try {
            KeyPairGenerator kg = KeyPairGenerator.getInstance("RSA");
            kg.initialize(keySize);

            // Retry until the modulus has exactly the requested bit length
            for (int i = 0; i < 10; i++) {

                KeyPair keyPair = kg.generateKeyPair();
                RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey)keyPair.getPrivate();
                RSAPublicKey publicKey = (RSAPublicKey)keyPair.getPublic();

                if (publicKey.getModulus().bitLength() == keySize) {
                    genKeyBitLength = true;
                    ivk = privateKey;
                    break;
                }
            }
            if (!genKeyBitLength) {
                throw new Exception("Genkey retrys more than ten times");
            }
        }
        catch (Exception ex) {
            try {
                String errMsg = "";
                errMsg = "MakeCSR Exception," + ex.getMessage();

                return errorCsr;
            }
            catch (Exception ex1) {
                return errorCsr; // error
            }
        }

        try {

            RSAKeyParameters publicParams =
                    new RSAKeyParameters(false, ivk.getModulus(), ivk.getPublicExponent());

            RSAPrivateCrtKeyParameters privateParams =
                new RSAPrivateCrtKeyParameters(ivk.getModulus(),
                                               ivk.getPublicExponent(),
                                               ivk.getPrivateExponent(),
                                               ivk.getPrimeP(),
                                               ivk.getPrimeQ(),
                                               ivk.getPrimeExponentP(),
                                               ivk.getPrimeExponentQ(),
                                               ivk.getCrtCoefficient());

            // Prepare parameters for CSR
            String encryptedCn = d_2.d(cn, new AsymmetricCipherKeyPair(publicParams, privateParams));
            this.encryptedCn = encryptedCn;

            byte[] newSession = Session.create(privateParams);

            // 24-byte key: first 20 bytes of the device code hash followed by "TWCA"
            byte[] deviceLicense = Hasher.hash(new String(deviceCode));
            byte[] licBuff = new byte[24];
            System.arraycopy(deviceLicense, 0, licBuff, 0, 20);
            System.arraycopy("TWCA".getBytes(), 0, licBuff, 20, 4); //Fixed length

            try {
                byte[] reLicense = ContainerCipher.crypt(licBuff, nonce, newSession, true);
                this.token = new String(TextCodec.encode(reLicense));
            }
            catch (Exception ex2) {
                return errorCsr;
            }
        }
        catch (Exception ex) {
            stateCode = errorCsr;
        }

        return stateCode;
    }

    /**
     * Loads given activation code to the global session.
     */
    public
    int
    loadSession
    (
        String actioncode,
        String licenseKey
    )
    {

        byte[] actcode = null;
        int stateCode = 0;

        try {
            actcode = TextCodec.decode(actioncode);

            // 24-byte key: first 20 bytes of the license key hash followed by "TWCA"
            byte[] licBuff = new byte[24];
            byte[] lkBS = Hasher.hash(new String(licenseKey));
            System.arraycopy(lkBS, 0, licBuff, 0, 20);
            System.arraycopy("TWCA".getBytes(), 0, licBuff, 20, 4); //Fixed length

            // Decrypt the activation code with the license key.
            try {
                byte[] plain = ContainerCipher.crypt(licBuff, nonce, actcode, false);

                this.session = Session.parse(plain);

                if (this.session.payload != null) {
                    this.payload = this.session.payload;
                }
            }
            catch (Exception ex) {
                stateCode = errorLoad;
            }
        }
        catch (Exception exl) {
            stateCode = errorLoad;
        }

        return stateCode;
    }

    /**
     * Decrypts the given bytes with the session key and keeps the encoded result.
     */
    public
    int
    decryptBytes(byte[] payload)
    {
        int stateCode = 0;
        byte[] bPayload = payload;

        byte[] Plaintext;
        try {
            Plaintext =
                d_2.q(bPayload,
                                session.key);
        }
        catch (Exception ex) {

            return errorDecryptFile;
        }
        this.result = new String(TextCodec.encode(Plaintext));

        return stateCode;
    }

    /**
     * Decrypts the bytes of the given string, see decryptBytes.
     */
    public
    int
    decryptString(String payload)
    {
        return decryptBytes(payload.getBytes());
    }

    /**
     * Encrypts the given bytes with the session key for the key built from the
     * session payload and keeps the result.
     */
    public
    int
    encryptBytes(byte[] toEncrypt)
    {
        int errorCode = 0;

        try {
            RecipientKey publicKey =
                RecipientKey.fromBytes(session.payload);

            String file = d_2.n(toEncrypt, session.key, publicKey, 0);
            this.result = file;
        }
        catch (Exception ex) {
            return errorDecryptString;
        }
        return errorCode;
    }

    /**
     * Encrypts the bytes of the given string, see encryptBytes.
     */
    public
    int
    encryptString(String toEncrypt)
    {
        return encryptBytes(toEncrypt.getBytes());
    }

    /**
     *
     * @return the value built by generateCsr.
     */
    public
    String
    getEncryptedCn()
    {
        return this.encryptedCn;
    }

    /**
     * Gets a value read from the session payload, or null if none was loaded.
     */
    public
    String
    getPayloadPlain()
    {
        String result = null;

        if
            (null == this.payload)
        {
            return result;
        }

        try {
            result = d_2.g(d_2.h(this.payload));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Gets a value read from the session payload, or null if none was loaded.
     */
    public
    String
    getPayloadRaw()
    {
        String result = null;
            if
                (null == this.payload)
            {
                return result;
            }

        try {
            result = d_2.l(d_2.h(this.payload));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     *
     * @return the token.
     */
    public
    String
    getToken()
    {
        return this.token;
    }
    /**
     * Gets the encrypted or decrypted result generated from decryptString/Bytes
     * or encryptString/Bytes method
     */
    public
    String
    getResult()
    {
        return this.result;
    }

}
