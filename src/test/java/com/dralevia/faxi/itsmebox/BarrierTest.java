package com.dralevia.faxi.itsmebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.dralevia.faxi.itsmebox.adapter.ItsmeBoxAdapter;
import com.dralevia.faxi.tickets.carparkTicketDetails;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** C11 and C12: the barrier ticket over NFC (HCE) and over BLE. */
@RunWith(RobolectricTestRunner.class)
public class BarrierTest {

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    private static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = (byte) b[i];
        }
        return out;
    }

    private static byte[] join(byte[] head, String tail) {
        byte[] t = tail.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[head.length + t.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(t, 0, out, head.length, t.length);
        return out;
    }

    @Test
    public void aReaderSelectingTheServiceGetsTheTicketAndItsReplyIsReported() {
        List<TicketResponse> replies = new ArrayList<>();
        BarrierAccessControl.get(app).sendTicketViaNFC("PASS-4711").subscribe(replies::add, e -> { });
        NFCAccessControl hce = Robolectric.setupService(NFCAccessControl.class);
        byte[] select = bytes(0x00, 0xA4, 0x04, 0x00, 0x07, 0xF0, 0x46, 0x41, 0x58, 0x49, 0x00, 0x01);

        // Anything before the SELECT is answered with 00 only.
        assertArrayEquals(bytes(0x00), hce.processCommandApdu(bytes(0x00, 0xB0, 0x00, 0x00), null));
        assertArrayEquals("PASS-4711".getBytes(), hce.processCommandApdu(select, null));

        hce.processCommandApdu(join(bytes(0x00, 0xD0, 0x00, 0x00), "error:12:Barrier closed"), null);
        assertEquals(1, replies.size());
        assertFalse(replies.get(0).isSuccessful());
        assertEquals("12", replies.get(0).getErrorCode());
        assertEquals("Barrier closed", replies.get(0).getErrorMessage());
        assertEquals("PASS-4711", replies.get(0).getTicketData());

        // The ticket is sent once: a new SELECT gets no ticket until the app offers one again.
        assertArrayEquals(bytes(0x00), hce.processCommandApdu(select, null));
    }

    @Test
    public void ticketOptionsFlagTheNfcOptionForTheTicketScreen() throws Exception {
        Map<String, String> params = new HashMap<>();

        ItsmeBoxAdapter.get(app).processTicketOptions(new JSONObject("{\"nfc\":true}"), carparkTicketDetails.class, params);

        assertEquals("yes", params.get("nfc"));
    }
}
