/*
 * Tests the Vodacom merchant-account flow with Robolectric, on the activities and views and
 * against the backend server that AccountTab drives. The first test starts on the account tab and
 * reaches the AddMerchantID form by two routes: the journey tutorial, and the account row. It then
 * checks that a refused login links nothing, that an accepted one is stored, and that a reopened
 * form is filled back and can be edited. The second test checks the AES helpers directly: the
 * device key, padded short keys and round trips.
 */
package com.dralevia.faxi.vodacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.dralevia.faxi.R;
import com.dralevia.faxi.digitalWallet.AccountTab;
import com.dralevia.faxi.digitalWallet.Screen;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoInputForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backendstub.BackendServer;

/**
 * The Robolectric runner supplies the Android framework on the JVM, so activities, fragments and
 * views run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class VodacomTest {

    /**
     * Casts the view with this id to KintoInputForm and sets its text; a view of any other type
     * makes the cast throw.
     */
    private static void type(AddMerchantID screen, int id, String text) {
        ((KintoInputForm) screen.findViewById(id)).setText(text);
    }

    /**
     * On the South African platform the account tab's Vodacom row links the merchant account:
     * the stand-in checks the plain credentials, stores the secrets AES-encrypted, and the account
     * is marked linked; opened again, the form is filled back from the stand-in.
     */
    @Test
    public void theVodacomRowLinksAndReloadsTheMerchantAccount() throws Exception {
        // Logs in with the South African credentials, which are what turn the Vodacom feature and
        // its account row on.
        AccountTab tab = AccountTab.open(BackendServer.ZA_EMAIL, BackendServer.ZA_PASSWORD);
        assertTrue(ConfigurationUtils.isVodacomEnabled());
        assertEquals(View.VISIBLE, tab.account.requireView().findViewById(R.id.account_vodacom).getVisibility());

        // Not linked yet: starting a journey shows the Vodacom tutorial once, whose "link" button
        // opens the form directly.
        tab.navigation.findViewById(R.id.nav_secondTab).performClick();
        Screen.settle();
        // The fragment looked up by tag must exist by now, or findFragmentByTag returns null and
        // requireView fails.
        tab.drain();
        tab.navigation.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE").requireView()
                .findViewById(R.id.journeys_start).performClick();
        View tutorial = tab.navigation.findViewById(R.id.vodacom_introduction_tutorial);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        tutorial.findViewById(R.id.vit_link_account).performClick();
        // Robolectric records activities started for result; this pops the one the tutorial's
        // button started.
        ShadowActivity.IntentForResult fromTutorial = shadowOf(tab.navigation).getNextStartedActivityForResult();
        assertEquals(AddMerchantID.class.getName(), fromTutorial.intent.getComponent().getClassName());
        AddMerchantID form = AccountTab.follow(AddMerchantID.class, fromTutorial.intent).get();
        assertEquals(View.VISIBLE, form.findViewById(R.id.add_details_form_layout).getVisibility());
        // Finishing this form keeps it apart from the instance opened from the account row below.
        form.finish();

        Screen.beforeNextTap();
        tab.navigation.findViewById(R.id.nav_fourthTab).performClick();
        Screen.settle();
        tab.drain();
        tab.account.requireView().findViewById(R.id.account_vodacom).performClick();
        ShadowActivity.IntentForResult started = shadowOf(tab.navigation).getNextStartedActivityForResult();
        assertEquals(AddMerchantID.class.getName(), started.intent.getComponent().getClassName());

        AddMerchantID screen = AccountTab.follow(AddMerchantID.class, started.intent).get();
        // Opened from the account row, the form first shows its introduction; only the link button
        // reveals the fields, unlike the tutorial route.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_introduction_holder).getVisibility());
        screen.findViewById(R.id.add_link_account).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_details_form_layout).getVisibility());

        // Refused by the stand-in: the error for its errc is shown and nothing is linked.
        type(screen, R.id.add_merchant, "MERCHANT");
        type(screen, R.id.add_username, "zane");
        type(screen, R.id.add_password, "pw");
        type(screen, R.id.add_encryption, "key");
        screen.findViewById(R.id.add_authenticate).performClick();
        // Authentication runs asynchronously, so the test polls until an error dialog has text.
        Backend.await(() -> !Screen.latestDialogText().isEmpty());
        // The dialog text doubles as the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(Screen.latestDialogText(), Screen.latestDialogText().startsWith(screen.getString(R.string.Error)));
        assertFalse(ConfigurationUtils.isVodacomAccountLinked(screen));

        Screen.beforeNextTap();
        // The username "zane" typed earlier stays in its field; only merchant, password and key
        // are replaced.
        type(screen, R.id.add_merchant, "40012345");
        type(screen, R.id.add_password, "s3cret-pass");
        type(screen, R.id.add_encryption, "0123456789abcdef");
        screen.findViewById(R.id.add_authenticate).performClick();
        Backend.await(() -> screen.findViewById(R.id.add_congratulations_layout).getVisibility() == View.VISIBLE);
        assertTrue(ConfigurationUtils.isVodacomAccountLinked(screen));
        // Secure storage returns the password in plain text, so it is decrypted on read.
        assertEquals("s3cret-pass", VodacomUtils.getVodacomPasswordFromSecureStorage(screen));

        // Opened again, the form is filled from the stand-in, whose secrets decrypt with the key.
        AddMerchantID again = AccountTab.follow(AddMerchantID.class, started.intent).get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.add_details_form_layout).getVisibility());
        // The fill-back is asynchronous; once the password arrives, the merchant and key are
        // asserted from the same load.
        Backend.await(() -> ((KintoInputForm) again.findViewById(R.id.add_password)).getText().length() > 0);
        assertEquals("40012345", ((KintoInputForm) again.findViewById(R.id.add_merchant)).getText());
        assertEquals("s3cret-pass", ((KintoInputForm) again.findViewById(R.id.add_password)).getText());
        assertEquals("0123456789abcdef", ((KintoInputForm) again.findViewById(R.id.add_encryption)).getText());

        // Linked, the details open read-only; "edit" unlocks them, and the new name is checked and stored.
        assertEquals(View.VISIBLE, again.findViewById(R.id.add_edit_details).getVisibility());
        // Authenticate stays hidden on a linked account until edit is tapped.
        assertEquals(View.GONE, again.findViewById(R.id.add_authenticate).getVisibility());
        again.findViewById(R.id.add_edit_details).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.add_authenticate).getVisibility());
        // Only the username changes; the other fields keep the values loaded from the backend.
        type(again, R.id.add_username, "zane.naidoo");
        again.findViewById(R.id.add_authenticate).performClick();
        Backend.await(() -> again.findViewById(R.id.add_congratulations_layout).getVisibility() == View.VISIBLE);
        assertEquals("zane.naidoo", VodacomUtils.getVodacomUsernameFromSecureStorage(again));

        screen.findViewById(R.id.add_congratulations_start_journey).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric does not return results between activities by itself, so the form's result
        // is fed back to the navigation activity by hand.
        shadowOf(tab.navigation).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Screen.settle();
        assertTrue(tab.navigation.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE").isVisible());
    }

    /** AES round trip with the device key: what is encrypted decrypts back, each time with a new IV. */
    @Test
    public void secretsRoundTripThroughAesWithTheDeviceKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The device key has 32 characters, and a second call returns the same key, so it is kept
        // rather than regenerated.
        String key = VodacomUtils.getAES256EncryptionKey(context);
        assertEquals(32, key.length());
        assertEquals(key, VodacomUtils.getAES256EncryptionKey(context));

        String first = AESCrypt.encrypt(key, "s3cret-pass");
        String second = AESCrypt.encrypt(key, "s3cret-pass");
        // Equal ciphertexts would mean the IV was reused between encryptions.
        assertNotEquals(first, second);
        assertEquals("s3cret-pass", AESCrypt.decrypt(key, first));
        assertEquals("s3cret-pass", AESCrypt.decrypt(key, second));
        // A short value is left-padded with '0' to 16 characters: "1234" becomes twelve zeros
        // followed by 1234.
        assertEquals("0000000000001234", VodacomUtils.generateAES128Key("1234"));
        // Non-ASCII text checks that encryption and decryption agree on the character encoding.
        assertEquals("ünïcode", AESCrypt.decrypt(VodacomUtils.generateAES128Key("77"),
                AESCrypt.encrypt(VodacomUtils.generateAES128Key("77"), "ünïcode")));
    }
}
