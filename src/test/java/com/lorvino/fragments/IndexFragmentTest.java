package com.lorvino.fragments;

import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.ID;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.finished;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.login;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.standInCa;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.started;
import static com.lorvino.plugins.TWCAcMobileCryptoPluginTest.storedCert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvino.host.Host;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** J15 from the home screen: the certificate tile applies for the logged-in id's certificate at TWCA_URL. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndexFragmentTest {

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    @Test
    public void certificateTileAppliesForLoggedInId() throws Exception {
        Host.Page page = started();
        login(page, ID);
        page.exec("ViewManagerPlugin", "changeMainView", "[{\"viewId\":\"Index\"}]", 500);
        // the user scrolls the tiles until the certificate tile shows, and taps it
        RecyclerView tiles = BaseApplication.getInstance().getCurrentActivity().findViewById(R.id.indrx_rev);
        View tile = null;
        for (int pos = 0; tile == null; pos++) {
            tiles.scrollToPosition(pos);
            Host.idle();
            View item = tiles.findViewHolderForAdapterPosition(pos).itemView;
            if ("申請憑證".contentEquals(((TextView) item.findViewById(R.id.index_item_action_tv)).getText())) {
                tile = item.findViewById(R.id.index_item_cl);
            }
        }
        tile.performClick();
        assertEquals(ID + " 沒有有效的憑證，是否申請憑證？", Host.tapDialog("申請憑證"));
        assertEquals("憑證申請完成", Host.tapDialog("確定"));
        finished();
        X509Certificate cert = storedCert();
        cert.verify(standInCa().getPublicKey());
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=" + ID + "::ANDROID"));
    }
}
