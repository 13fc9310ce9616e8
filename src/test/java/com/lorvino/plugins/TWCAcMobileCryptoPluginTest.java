/*
 * Runs the certificate plugin the way the page does. started() brings up the certificate gateway
 * and the app, and startCAOperation plus the dialog taps in applied() obtain a certificate.
 * finished() must run before the store is read, because the work happens on a worker thread. The
 * stored certificate is then checked against the gateway's CA and the certificate library's query,
 * and twcaSignature's P1 and P7 results are verified with its public key. The order path logs a
 * session in through FileManagerPlugin INIT and captures the signed order on a local HTTP server,
 * while an id with no certificate gets error codes instead.
 */
package com.lorvino.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvino.host.Host;
import com.welnotix.cert.CertClient;
import com.welnotix.cert.operation.CertConfig;
import com.welnotix.cert.storage.CertDatabase;
import com.welnotix.cert.storage.model.CertEntity;
import com.welnotix.cert.storage.types.CertState;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** The certificate as the page runs it: startCAOperation against the TWCA stand-in, then twcaSignature. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TWCAcMobileCryptoPluginTest {
    public static final String ID = "A123456789";
    /**
     * Base URL of the certificate gateway, passed to startCAOperation as its env argument.
     */
    static final String GATEWAY = "http://127.0.0.1:" + Host.TWCA_PORT + "/";

    private Host.Page page;

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /** Starts the app with the gateway stand-in and MPortal's page. */
    public static Host.Page started() throws Exception {
        // The gateway is started before the app that calls it.
        Host.startTwca();
        Host.start();
        return new Host.Page(Host.portal());
    }

    /** startCAOperation [caOperation, idno, isDev, env, phoneNo] as the page calls it. */
    public static void startCAOperation(Host.Page page, boolean isDev) {
        // isDev is concatenated in bare, so it arrives as a JSON boolean; the first element,
        // caOperation, is left empty.
        page.send("TWCAcMobileCryptoPlugin", "startCAOperation", "[\"\",\"" + ID + "\"," + isDev + ",\"" + GATEWAY + "\",\"0912345678\"]");
    }

    /** Applies for a certificate for ID, as the page and the user do. */
    public static Host.Page applied() throws Exception {
        Host.Page page = started();
        startCAOperation(page, false);
        // tapDialog returns the shown dialog's text and presses the named button: first the prompt
        // offering to apply for this id's certificate, then the completion notice.
        assertEquals(ID + " 沒有有效的憑證，是否申請憑證？", Host.tapDialog("申請憑證"));
        assertEquals("憑證申請完成", Host.tapDialog("確定"));
        // The apply flow runs off the main thread, so the store may only be read after it ends.
        finished();
        return page;
    }

    /** Waits until the certificate worker ("TwcaMobileCert #n") is done and its result reached the main thread. */
    public static void finished() throws Exception {
        // Polls for up to 15000 ms until no thread whose name starts with TwcaMobileCert is alive;
        // a timeout fails the assertion.
        assertTrue(Host.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("TwcaMobileCert")), 15000));
        // Runs the main looper so that results the worker posted are delivered.
        Host.idle();
    }

    /** The stored certificate of ID's newest active row. */
    public static X509Certificate storedCert() throws Exception {
        return x509(storedRow().getCert());
    }

    public static CertEntity storedRow() throws Exception {
        CertDatabase store = new CertDatabase(RuntimeEnvironment.getApplication());
        // Rows are matched by the configured company number, this id and the ACTIVE state; with no
        // such row, get(0) throws and the test errors.
        List<Long> rows = store.queryAttributes(CertConfig.get().getComNo(), ID, CertState.ACTIVE);
        return store.findInfo(rows.get(0));
    }

    public static X509Certificate standInCa() throws Exception {
        String pem = Host.control(Host.TWCA_PORT, "/control/ca", null);
        // The control endpoint answers PEM text; removing the BEGIN/END lines and MIME-decoding,
        // which skips line breaks, leaves the DER bytes.
        return x509(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")));
    }

    public static X509Certificate x509(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    public static JSONObject payload(String result) throws Exception {
        // Limit 3 splits only at the first two spaces, after the status and the callback id. A
        // payload with spaces such as {"a":"b c"} therefore stays whole.
        return new JSONObject(result.split(" ", 3)[2]);
    }

    public static boolean verifiesP1(X509Certificate cert, String text, String signed) throws Exception {
        // P1 is checked as a bare SHA256withRSA signature over the UTF-8 bytes of the text, with
        // the signature sent as Base64.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert);
        verifier.update(text.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(signed));
    }

    public static String sign(Host.Page page, String text, String seqno, String method, String idno) throws Exception {
        // The request is one JSON object sent as a string inside a one-element array, which is the
        // form the plugin takes.
        String request = new JSONObject().put("tosign", text).put("seqno", seqno).put("method", method).put("idno", idno).toString();
        return page.exec("TWCAcMobileCryptoPlugin", "twcaSignature", new JSONArray().put(request).toString(), 15000);
    }

    /** The page hands its login over (FileManagerPlugin INIT): the session's id signs the orders. */
    public static void login(Host.Page page, String idno) throws Exception {
        // INIT's first element sets the session's id, and its URL points at BACKEND_PORT, where
        // the order test listens.
        String body = new JSONObject().put("userProfile", new JSONObject().put("index", "Index")).put("token", "T0001")
                .put("accounts", "F018000123456").toString();
        page.exec("FileManagerPlugin", "INIT", new JSONArray().put(idno).put("F018000123456").put("").put("1.0.0")
                .put("http://127.0.0.1:" + Host.BACKEND_PORT + "/").put(body).toString(), 15000);
    }

    static String stockOrder() throws Exception {
        JSONObject order = new JSONObject().put("market", "S").put("prodId", "2330").put("buysell", "B").put("orderMode", "1")
                .put("orderKind", "0").put("orderRole", "R").put("orderInstruct", "0").put("price", "600").put("quantity", "1")
                .put("branch_id", "9A95").put("cust_id", "0123456");
        // The order travels as a string under data, inside an array holding one newOrder action.
        return new JSONArray().put(new JSONObject().put("action", "newOrder").put("data", order.toString())).toString();
    }

    @Test
    public void startCAOperationAppliesStoresAndQueriesCertificate() throws Exception {
        page = applied();
        X509Certificate cert = storedCert();
        // Throws, failing the test, unless the gateway's CA key signed the certificate.
        cert.verify(standInCa().getPublicKey());
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=" + ID + "::ANDROID"));
        // Reads the certificate back through the certificate library's own query for the same id.
        Map<String, String> info = CertClient.queryCertInfo(RuntimeEnvironment.getApplication(), ID);
        assertEquals("0000", info.get("errCode"));
        assertEquals("0", info.get("certStatus"));

        // isDev: the query flow shows the active certificate and applies for none
        startCAOperation(page, true);
        // With isDev true the flow only shows an info dialog, whose text names the certificate and
        // ends with its serial in uppercase hex.
        String shown = Host.tapDialog("確定");
        assertTrue(shown, shown.startsWith("憑證資訊\n憑證名稱：" + ID + "::ANDROID\n"));
        assertTrue(shown, shown.endsWith("憑證序號：" + cert.getSerialNumber().toString(16).toUpperCase()));
        // The serial is unchanged, so no second certificate was applied for.
        assertEquals(cert.getSerialNumber(), storedCert().getSerialNumber());
    }

    @Test
    public void twcaSignatureAndOrdersSignWithStoredKey() throws Exception {
        page = applied();
        X509Certificate cert = storedCert();
        String text = "2330,B,1000,600.5";

        // seqno 7 is echoed back. The payload carries the serial as sn, the signed text as base64
        // and the P1 signature as signed.
        JSONObject p1 = payload(sign(page, text, "7", "P1", ID));
        assertEquals("0000", p1.getString("code"));
        assertEquals("7", p1.getString("seqno"));
        assertEquals(cert.getSerialNumber().toString(16).toUpperCase(), p1.getString("sn"));
        assertEquals(text, new String(Base64.getDecoder().decode(p1.getString("base64")), StandardCharsets.UTF_8));
        assertTrue(verifiesP1(cert, text, p1.getString("signed")));

        JSONObject p7 = payload(sign(page, text, "8", "P7", ID));
        assertEquals("P7", p7.getString("method"));
        // P7 answers a CMS SignedData with the content attached. Its first signer must verify with
        // the certificate, and the embedded content must equal the text bytes.
        CMSSignedData signedData = new CMSSignedData(Base64.getDecoder().decode(p7.getString("signed")));
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), (byte[]) signedData.getSignedContent().getContent());

        // twcaSignatureAndSend: the order dispatcher signs the order for the session's id and posts it
        BlockingQueue<String> orders = new ArrayBlockingQueue<>(1);
        // Order endpoint on BACKEND_PORT. The handler only records the body and answers 500 with
        // no body (length -1); the test checks only the captured request.
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", Host.BACKEND_PORT), 0);
        backend.createContext("/StkOrd/FUN501", exchange -> {
            orders.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(500, -1);
        });
        backend.start();
        try {
            login(page, ID);
            page.send("TWCAcMobileCryptoPlugin", "twcaSignatureAndSend", stockOrder());
            // One-slot array so the lambda can hand the polled body back.
            String[] got = new String[1];
            assertTrue(Host.await(() -> (got[0] = orders.poll()) != null, 15000));
            JSONObject body = new JSONObject(got[0]).getJSONObject("body");
            String signedText = new String(Base64.getDecoder().decode(body.getString("b64data")), StandardCharsets.UTF_8);
            // The signed text is built from the session's id and the order fields, with prodId
            // sent as stock_no.
            assertTrue(signedText.contains("idno=" + ID + ",branch_id=9A95,cust_id=0123456,stock_no=2330,buysell=B"));
            // signcode carries the same certificate serial that P1 reported.
            assertEquals(p1.getString("sn"), body.getString("signcode"));
            assertTrue(verifiesP1(cert, signedText, body.getString("pkcs1")));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            backend.stop(0);
        }
    }

    @Test
    public void idWithoutCertificateAnswersSigningErrorCodes() throws Exception {
        page = started();
        // This id has no certificate, so the answer starts with F, the failure status.
        String p1 = sign(page, "2330", "1", "P1", "B987654321");
        assertTrue(p1.startsWith("F"));
        assertEquals("32772", payload(p1).getString("code"));
        // P1 and P7 report different numeric codes for the missing certificate.
        assertEquals("36869", payload(sign(page, "2330", "2", "P7", "B987654321")).getString("code"));

        login(page, "B987654321");
        JSONObject order = payload(page.exec("TWCAcMobileCryptoPlugin", "twcaSignatureAndSend", stockOrder(), 15000));
        // For the order, the code sits in the payload's header object rather than at its top
        // level.
        assertEquals("32772", order.getJSONObject("header").getString("code"));
    }
}
