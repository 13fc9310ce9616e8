/*
 * Runs the certificate flow under Robolectric. The first two tests set the TWCA side's state for
 * ID through Host.control, start a CA operation, tap dialog buttons by label, and compare the text
 * that tapDialog returns. They then check the serials and signatures that signing produces. The
 * last two tests check PIN checking on a stored key, and that ExecutorUtils.runInBackground does
 * not block a caller while queued tasks run.
 */
package com.welnotix.cert.operation;

import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.ID;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.applied;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.finished;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.payload;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.sign;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.startCAOperation;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.storedCert;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.storedRow;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.verifiesP1;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.x509;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lorvino.host.Host;
import com.welnotix.cert.agent.CertUtil;
import com.welnotix.cert.storage.CertDatabase;
import com.welnotix.cert.storage.model.CertEntity;
import com.welnotix.cert.storage.types.CertState;
import com.welnotix.cert.util.ExecutorUtils;
import com.welnotix.crypto.CryptoException;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** The gateway's certificate states as CertRequestTask reads them, the renewal, and the stored key's PIN. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CertRequestTaskTest {

    /**
     * Runs after every test, failed ones included, so the Host each test used is stopped before
     * the next test begins.
     */
    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    @Test
    public void expiringCertificateIsRenewedWithOldKeysSignature() throws Exception {
        Host.Page page = applied();
        BigInteger old = storedCert().getSerialNumber();
        Host.control(Host.TWCA_PORT, "/control/expiring", "{\"id\": \"" + ID + "\"}");

        startCAOperation(page, false);
        // tapDialog presses the button with the given label and returns the dialog's text; only
        // the start of that text is compared here.
        assertTrue(Host.tapDialog("更新憑證").startsWith(ID + " 的憑證將於 "));
        assertEquals("憑證更新完成", Host.tapDialog("確定"));
        finished();
        // BigInteger.toString(16) gives hex without leading zeros, and it is upper-cased here, so
        // a serial of 255 must appear in the log as FF.
        assertTrue(new String(Files.readAllBytes(Paths.get("target/twca.log"))).contains("renewal sign verified (SHA256withRSA) with "
                + old.toString(16).toUpperCase()));

        // the renewed key signs from now on, with the new certificate stored beside the old one
        JSONObject p1 = payload(sign(page, "2330", "1", "P1", ID));
        BigInteger renewed = new BigInteger(p1.getString("sn"), 16);
        assertNotEquals(old, renewed);
        CertDatabase store = new CertDatabase(RuntimeEnvironment.getApplication());
        X509Certificate cert = null;
        // Any number of ACTIVE rows can match, and the loop keeps the one whose serial equals the
        // renewed serial; cert stays null if none does, which fails the check below.
        for (long row : store.queryAttributes(CertConfig.get().getComNo(), ID, CertState.ACTIVE)) {
            X509Certificate stored = x509(store.findInfo(row).getCert());
            cert = stored.getSerialNumber().equals(renewed) ? stored : cert;
        }
        assertTrue(verifiesP1(cert, "2330", p1.getString("signed")));
    }

    @Test
    public void revokedAndExpiredCertificatesAskForANewOne() throws Exception {
        Host.Page page = applied();
        BigInteger first = storedCert().getSerialNumber();

        // The revoked case is cancelled, so only the expired case goes on to a new application.
        Host.control(Host.TWCA_PORT, "/control/revoke", "{\"id\": \"" + ID + "\"}");
        startCAOperation(page, true);
        assertEquals(ID + " 沒有有效的憑證，是否申請憑證？", Host.tapDialog("取消"));

        Host.control(Host.TWCA_PORT, "/control/expired", "{\"id\": \"" + ID + "\"}");
        startCAOperation(page, true);
        assertEquals(ID + " 的憑證已過期，是否重新申請憑證？", Host.tapDialog("申請憑證"));
        assertEquals("憑證申請完成", Host.tapDialog("確定"));
        finished();
        assertNotEquals(first, new BigInteger(payload(sign(page, "2330", "1", "P1", ID)).getString("sn"), 16));
    }

    @Test
    public void storedKeyOpensOnlyWithItsPin() throws Exception {
        applied();
        CertEntity row = storedRow();
        // Opening with the row's own pwd must not throw, while the value ID with "0" appended must
        // fail with CryptoException.
        CertUtil.changePin(row.getKey(), row.getPwd(), ID);
        assertThrows(CryptoException.class, () -> CertUtil.changePin(row.getKey(), ID + "0", ID));
    }

    @Test
    public void queuingATaskWhileAChainedOneRunsReturnsAtOnce() throws Exception {
        CountDownLatch firstGate = new CountDownLatch(1), secondStarted = new CountDownLatch(1), secondGate = new CountDownLatch(1), allDone = new CountDownLatch(3);
        ExecutorUtils.runInBackground(() -> { await(firstGate); allDone.countDown(); });
        ExecutorUtils.runInBackground(() -> { secondStarted.countDown(); await(secondGate); allDone.countDown(); });
        // Releasing the first task lets the second one start and then wait on secondGate, so a
        // queued task is running when the third task is submitted.
        firstGate.countDown();
        assertTrue(secondStarted.await(5, TimeUnit.SECONDS));
        // The task is submitted from a separate thread, so a blocking runInBackground shows up as
        // that thread still being alive after the 2000 ms join.
        Thread caller = new Thread(() -> ExecutorUtils.runInBackground(allDone::countDown));
        caller.start();
        caller.join(2000);
        boolean blocked = caller.isAlive();
        // The gate opens before the assertion, so a failure does not leave the second task and the
        // caller thread waiting.
        secondGate.countDown();
        assertFalse(blocked);
        assertTrue(allDone.await(5, TimeUnit.SECONDS));
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the task then returns and counts down without its gate
            // having opened.
            Thread.currentThread().interrupt();
        }
    }
}
