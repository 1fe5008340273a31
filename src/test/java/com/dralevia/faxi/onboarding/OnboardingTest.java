/*
 * Drives the onboarding screens end to end under Robolectric against the backend. Each test opens
 * NavigationActivity, follows it to OnboardingV2, then taps and types through the Screen helpers
 * and waits with Backend.await for the server's answers. signUp and logIn both run choosePlatform
 * first, which skips the walkthrough and picks the first real platform. Accounts prepares
 * server-side users beforehand. Later screens are reached by following the intents the activities
 * start, and nav is kept so results can be handed back to it.
 */
package com.dralevia.faxi.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.dralevia.faxi.FaxiApp;
import com.dralevia.faxi.R;
import com.dralevia.faxi.account.consents.ConsentActivity;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Platform;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.StaticConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private BackendServer server;
    /**
     * Set by openApp to the latest NavigationActivity, to which finished onboarding screens return
     * their result.
     */
    private NavigationActivity nav;

    @Before
    public void pointAtBackend() throws Exception {
        // Every test gets the app pointed at the backend before any activity is built.
        server = Backend.pointAppAtBackend();
        Screen.begin();
    }

    /** The program's start (or a link it is opened with): the launcher, then OnboardingV2. */
    private OnboardingV2 openApp(Intent launch) {
        // A null launch starts the app plainly. A given Intent, such as an ACTION_VIEW for a
        // mailed link, becomes the activity's start intent.
        nav = launch == null ? Robolectric.buildActivity(NavigationActivity.class).setup().get()
                : Robolectric.buildActivity(NavigationActivity.class, launch).setup().get();
        return Screen.follow(nav, OnboardingV2.class);
    }

    private static Spinner platforms(OnboardingV2 onb) {
        return onb.findViewById(R.id.onb_plaform_selector);
    }

    /** Past the walkthrough, with the country chosen in the spinner. */
    private static void choosePlatform(OnboardingV2 onb) {
        // Position 0 is the select-platform prompt, so a count above one means the server's list
        // has arrived.
        Backend.await(() -> platforms(onb).getCount() > 1);
        // The walkthrough is skipped only while it still shows, so the helper works both on a
        // fresh screen and after the walkthrough is gone.
        if (onb.findViewById(R.id.onb_faxi_walkthrough).getVisibility() == View.VISIBLE) {
            Screen.tap(onb, R.id.fwv_text_skip);
        }
        // Index 1 is the first platform from the server, never the prompt.
        platforms(onb).setSelection(1);
        Screen.tap(platforms(onb));
    }

    private static void signUp(OnboardingV2 onb, String email, String password, boolean tick) {
        choosePlatform(onb);
        Screen.tap(onb, R.id.onb_signup_layout);
        Screen.type(onb, R.id.onb_email, email);
        Screen.type(onb, R.id.onb_password, password);
        // Leaving tick false keeps the consent switch off, which the mistakes test relies on.
        if (tick) {
            Screen.tap(onb, R.id.onb_tacSwitch);
        }
        Screen.tap(onb, R.id.onb_checkButton);
    }

    private static void logIn(OnboardingV2 onb, String email, String password) {
        choosePlatform(onb);
        Screen.tap(onb, R.id.onb_login_layout);
        Screen.type(onb, R.id.onb_email, email);
        Screen.type(onb, R.id.onb_password, password);
        Screen.tap(onb, R.id.onb_checkButton);
    }

    /**
     * Returns true only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shows(OnboardingV2 onb, int id) {
        return onb.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String verifyTitle(OnboardingV2 onb) {
        return Screen.texts(onb.findViewById(R.id.onb_verify_tittle)).trim();
    }

    // Walkthrough pages, then the platform spinner filled from GET /api/platform/list.
    @Test
    public void walkthroughThenPlatformsFromTheServer() {
        OnboardingV2 onb = openApp(null);

        assertTrue(shows(onb, R.id.onb_faxi_walkthrough));
        String first = Screen.texts(onb.findViewById(R.id.fwv_text_tittle));
        // Each next tap moves the walkthrough on. The title must change after the first tap, and
        // after the third the walkthrough is gone.
        Screen.tap(onb, R.id.fwv_text_next);
        assertFalse(first.equals(Screen.texts(onb.findViewById(R.id.fwv_text_tittle))));
        Screen.tap(onb, R.id.fwv_text_next);
        Screen.tap(onb, R.id.fwv_text_next);
        assertFalse(shows(onb, R.id.onb_faxi_walkthrough));

        // Three entries means the prompt at index 0 plus two platforms from the server.
        Backend.await(() -> platforms(onb).getCount() == 3);
        assertEquals(onb.getString(R.string.onboarding_select_platform),
                ((Platform) platforms(onb).getItemAtPosition(0)).getName());
        assertEquals("United Kingdom", ((Platform) platforms(onb).getItemAtPosition(1)).getName());
        Screen.tap(onb, R.id.onb_signup_layout);
        assertTrue(shows(onb, R.id.onb_platform_holder));
    }

    // No list to be had -> the retry dialog after the walkthrough; reload fills the spinner.
    @Test
    public void platformListThatCannotBeHadOffersAReload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Points the app, before it opens, at an address from which no platform list arrives.
        StaticConstants.updateSelectedServer(context, "https://127.0.0.1:1");
        OnboardingV2 onb = openApp(null);
        // Waits for only the prompt entry, with no dialog yet while the walkthrough is up.
        Backend.await(() -> platforms(onb).getCount() == 1 && Screen.dialogTexts().isEmpty());
        // Lets two seconds of main-looper time pass, so the failure is handled before the
        // walkthrough is left.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        Screen.tap(onb, R.id.fwv_text_skip);
        // The retry dialog appears once the walkthrough is skipped with the list still missing.
        Screen.awaitText(null, onb.getString(R.string.onboarding_platform_retrieval_error_title));

        // Restores the working server before tapping reload, so the retried fetch fills the
        // spinner.
        StaticConstants.updateSelectedServer(context, server.httpsUrl());
        Screen.tap(Screen.latestDialog().findViewById(R.id.kd_positive_button));
        Backend.await(() -> platforms(onb).getCount() == 3);
    }

    // Sign up -> POST /api/user/, then the verify-e-mail panel.
    @Test
    public void signUpLeadsToTheVerifyPanel() {
        OnboardingV2 onb = openApp(null);
        String email = Accounts.freshEmail("example.com");

        signUp(onb, email, Accounts.PASSWORD, true);

        // The panel appears only after the server accepts the sign-up, and the mail to the new
        // address carries an activation link.
        Backend.await(() -> shows(onb, R.id.onb_verify_holder));
        assertEquals(onb.getString(R.string.verify_your_email), verifyTitle(onb));
        assertTrue(server.lastMail(email).contains("/activate.php?code="));
    }

    // Rules: malformed e-mail, short password, unticked consent, an e-mail already registered.
    @Test
    public void signUpMistakesShowTheCodesMessages() {
        OnboardingV2 onb = openApp(null);

        // On the first try consent is left unticked, but the malformed e-mail is the one reported.
        signUp(onb, "not-an-email", Accounts.PASSWORD, false);
        assertTrue(Screen.dialogTexts().contains(onb.getString(R.string.register_error_valid_email)));

        Screen.type(onb, R.id.onb_email, Accounts.freshEmail("example.com"));
        // With the address now valid, a three-letter password fails the length rules.
        Screen.type(onb, R.id.onb_password, "abc");
        Screen.tap(onb, R.id.onb_checkButton);
        Screen.awaitText(null, onb.getString(R.string.Password_reset_limitations));

        Screen.type(onb, R.id.onb_password, Accounts.PASSWORD);
        Screen.tap(onb, R.id.onb_checkButton);
        // Consent is still unticked from the first try, so the terms message comes next.
        assertTrue(Screen.dialogTexts().contains(onb.getString(R.string.register_error_terms)));

        // This address is already on the server. The tap turns consent on, so the 1035 error comes
        // back from the server and the verify panel stays hidden.
        Screen.type(onb, R.id.onb_email, BackendServer.ALICE_EMAIL);
        Screen.tap(onb, R.id.onb_tacSwitch);
        Screen.tap(onb, R.id.onb_checkButton);
        Screen.awaitText(null, onb.getString(R.string.error_1035));
        assertFalse(shows(onb, R.id.onb_verify_holder));
    }

    // Resend (then the one-hour cooldown on 9025), the activation link, the verified panel, on.
    @Test
    public void verifyEmailThroughResendAndTheActivationLink() {
        OnboardingV2 onb = openApp(null);
        String email = Accounts.freshEmail("example.com");
        signUp(onb, email, Accounts.PASSWORD, true);
        Backend.await(() -> shows(onb, R.id.onb_verify_holder));

        // The first resend succeeds. The second falls inside the cooldown and disables the button.
        Screen.tap(onb, R.id.onb_resend_button);
        Screen.awaitText(null, onb.getString(R.string.verification_mail_sent));
        Screen.tap(onb, R.id.onb_resend_button);
        Screen.awaitText(null, onb.getString(R.string.verification_too_many_attempts_title));
        assertFalse(onb.findViewById(R.id.onb_resend_button).isClickable());
        // The cooldown end is stored per address, in preferences named by the e-mail, under DELAY
        // (-1 if absent). More than 59 minutes remaining shows it was set about an hour ahead.
        long end = onb.getSharedPreferences(email, Context.MODE_PRIVATE).getLong("DELAY", -1);
        assertTrue(end - System.currentTimeMillis() > 59 * 60_000L);

        // Opening the mailed activation link starts a fresh NavigationActivity. Its onboarding
        // verifies the code and shows the verified title with the address filled in.
        OnboardingV2 linked = openApp(new Intent(Intent.ACTION_VIEW, Uri.parse(server.lastMail(email))));
        Backend.await(() -> shows(linked, R.id.onb_verify_holder)
                && linked.getString(R.string.title_verified).equals(verifyTitle(linked)));
        assertEquals(email, ((EditText) linked.findViewById(R.id.onb_email)).getText().toString());

        Screen.tap(linked, R.id.onb_continue_button);
        // Continue from the verified panel leads to the consent screen.
        Backend.await(() -> Screen.started(ConsentActivity.class) != null);
    }

    // A good log-in stores the user and NavigationActivity shows the journeys tab.
    @Test
    public void logInReachesTheJourneysTab() {
        OnboardingV2 onb = openApp(null);

        logIn(onb, BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);

        // A successful log-in finishes OnboardingV2. Its result is then handed back to the
        // navigation activity, which must end up showing the CARPOOLSCHEDULE fragment.
        Backend.await(onb::isFinishing);
        assertEquals(BackendServer.ALICE_EMAIL, UserHelper.getUser().getEmail());
        Screen.returnResult(nav, onb);
        Backend.await(() -> {
            Fragment f = nav.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE");
            return f != null && f.isVisible();
        });
    }

    /**
     * Reads a TextView inside the onb_notification view, used to check its title, text or action
     * label.
     */
    private static String notice(OnboardingV2 onb, int id) {
        return ((android.widget.TextView) onb.findViewById(R.id.onb_notification).findViewById(id)).getText().toString();
    }

    // Errors: unknown e-mail (1001), unverified (1005 -> verify panel), wrong password (1038)
    // and the lock-out after five (1040), each as the code shows it.
    @Test
    public void logInErrorsShowAsTheCodeShowsThem() throws Exception {
        OnboardingV2 onb = openApp(null);

        // An address the server does not know gives the not-recognised message.
        logIn(onb, "nobody@example.com", Accounts.PASSWORD);
        Screen.awaitText(null, onb.getString(R.string.Error_email_not_recognised));

        // A fresh verified account, so the five wrong tries lock out only this one.
        String email = Accounts.signUp("example.com", true);
        Screen.type(onb, R.id.onb_email, email);
        Screen.type(onb, R.id.onb_password, "Wrong123");
        // Each wrong password shows error_1038 with the placeholder set to the tries left, so the
        // first tap shows 4 and the fourth shows 1.
        for (int left = 4; left > 0; left--) {
            Screen.tap(onb, R.id.onb_checkButton);
            Screen.awaitText(onb.findViewById(R.id.onb_notification),
                    onb.getString(R.string.error_1038).replace("%%PLACEHOLDER_VALUE%%", String.valueOf(left)));
            // The notice's title is the warning, its text the server's message.
            assertEquals(onb.getString(R.string.lockout_warning), notice(onb, R.id.nv_title));
            assertEquals(onb.getString(R.string.error_1038).replace("%%PLACEHOLDER_VALUE%%", String.valueOf(left)),
                    notice(onb, R.id.nv_text));
        }
        // The fifth wrong try locks the account: the notice's title becomes error_1040_subtitle
        // and no user is stored.
        Screen.tap(onb, R.id.onb_checkButton);
        Screen.awaitText(onb.findViewById(R.id.onb_notification), onb.getString(R.string.error_1040_subtitle));
        assertEquals(onb.getString(R.string.error_1040_subtitle), notice(onb, R.id.nv_title));
        assertNull(UserHelper.getUser());
        // Its one action, OK, dismisses it.
        assertEquals(onb.getString(R.string.ok), notice(onb, R.id.nv_action_second));
        onb.findViewById(R.id.nv_action_second).performClick();
        assertEquals(View.GONE, onb.findViewById(R.id.onb_notification).getVisibility());

        // An unverified account with the right password is sent to the verify panel, and its
        // address is kept in FaxiApp.userEmail.
        Screen.type(onb, R.id.onb_email, BackendServer.UNVERIFIED_EMAIL);
        Screen.type(onb, R.id.onb_password, BackendServer.UNVERIFIED_PASSWORD);
        Screen.tap(onb, R.id.onb_checkButton);
        Backend.await(() -> shows(onb, R.id.onb_verify_holder));
        assertEquals(onb.getString(R.string.verify_your_email), verifyTitle(onb));
        assertEquals(BackendServer.UNVERIFIED_EMAIL, FaxiApp.userEmail);
    }

    // The request, the mailed link -> PasswordResetActivity (which checks the two entries) -> the
    // new password (GET /api/user/?newpwd=<token>&password=<new>), which then logs in.
    @Test
    public void forgottenPasswordThroughTheMailedLink() throws Exception {
        // The account is created on the server before the app opens, so the reset request targets
        // a known address.
        String email = Accounts.signUp("example.com", true);
        OnboardingV2 onb = openApp(null);
        choosePlatform(onb);
        Screen.type(onb, R.id.onb_email, email);
        Screen.tap(onb, R.id.onb_forgotten);
        // Confirming the forgotten-password dialog sends the reset request for the typed address.
        Screen.tap(Screen.latestDialog().findViewById(R.id.kd_positive_button));
        Screen.awaitText(null, onb.getString(R.string.Email_sent_message));
        String link = server.lastMail(email);
        assertTrue(link.contains("/login.php?resetpwd="));

        // The link starts a new NavigationActivity, whose onboarding forwards to
        // PasswordResetActivity.
        OnboardingV2 linked = openApp(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        PasswordResetActivity reset = Screen.follow(linked, PasswordResetActivity.class);
        Screen.type(reset, R.id.pwdResetPassword, "Newpass34");
        // Two different entries are rejected on the screen itself with the not-match status.
        Screen.type(reset, R.id.pwdResetPassword2, "Newpass35");
        Screen.tap(reset, R.id.pwdResetDone);
        assertTrue(Screen.texts(reset.findViewById(R.id.pwdResetStatus))
                .contains(reset.getString(R.string.Password_reset_not_match)));
        Screen.type(reset, R.id.pwdResetPassword2, "Newpass34");
        Screen.tap(reset, R.id.pwdResetDone);
        // Once matching entries are sent, the done button stops being clickable. The server's
        // reset token for the address turns null once used.
        assertFalse(reset.findViewById(R.id.pwdResetDone).isClickable());
        Backend.await(() -> server.lastResetToken(email) == null);
        Screen.awaitText(null, reset.getString(R.string.Password_reset_success));
        Screen.tap(Screen.latestDialog().findViewById(R.id.kd_positive_button));
        // Returns the reset screen's result to the onboarding, which fills in the e-mail field.
        Screen.returnResult(linked, reset);
        assertEquals(email, ((EditText) linked.findViewById(R.id.onb_email)).getText().toString());

        // The new password logs in, so the server stored it.
        assertNull(Backend.logIn(email, "Newpass34"));
    }

    // Error path: an e-mail the server does not know (1009).
    @Test
    public void resetRequestForAnUnknownEmail() {
        OnboardingV2 onb = openApp(null);
        choosePlatform(onb);
        Screen.type(onb, R.id.onb_email, "nobody@example.com");
        Screen.tap(onb, R.id.onb_forgotten);
        Screen.tap(Screen.latestDialog().findViewById(R.id.kd_positive_button));
        // The unknown address gives the same not-recognised message as at log-in.
        Screen.awaitText(null, onb.getString(R.string.Error_email_not_recognised));
    }

    // A verified user in no community -> ConsentActivity (GET consents), continue writes them
    // (PUT /api/user/{uid}) and goes on to the community search (no community for the domain).
    @Test
    public void consentsAfterTheFirstLogInThenOnToFindACommunity() throws Exception {
        String email = Accounts.signUp("example.com", true);
        OnboardingV2 onb = openApp(null);
        // A verified user who belongs to no community goes on to the consent screen after log-in.
        logIn(onb, email, Accounts.PASSWORD);

        Backend.await(() -> Screen.started(ConsentActivity.class) != null);
        ConsentActivity consents = Screen.follow(onb, ConsentActivity.class);
        android.view.ViewGroup rows = consents.findViewById(R.id.consent_holder);
        // Rows are filled after the consents arrive from the server, so the test waits for at
        // least one before continuing.
        Backend.await(() -> rows.getChildCount() > 0);
        Screen.tap(consents, R.id.consent_act_continue);
        Class<?> find = com.dralevia.faxi.findCommunity.FindCommunityActivity.class;
        Backend.await(() -> Screen.started(find) != null);
        // NO_RESULTS true means the search found no community for the address's domain.
        assertTrue(Screen.started(find).getBooleanExtra("NO_RESULTS", false));
    }

    // A consent given before (Carol's personal data) stays given when the consent screen is
    // passed on, and one she switches on there (incentives, which has no revoke step) is given.
    @Test
    public void consentsGivenBeforeStayGivenThroughTheConsentScreen() {
        OnboardingV2 onb = openApp(null);
        logIn(onb, BackendServer.CAROL_EMAIL, BackendServer.CAROL_PASSWORD);

        Backend.await(() -> Screen.started(ConsentActivity.class) != null);
        ConsentActivity consents = Screen.follow(onb, ConsentActivity.class);
        android.view.ViewGroup rows = consents.findViewById(R.id.consent_holder);
        Backend.await(() -> rows.getChildCount() > 0);
        // The second row's switch is the incentives consent, turned on here.
        Screen.tap(rows.getChildAt(1).findViewById(R.id.consents_switch));
        Screen.tap(consents, R.id.consent_act_continue);
        Backend.await(() -> Screen.started(com.dralevia.faxi.findCommunity.FindCommunityActivity.class) != null);
        // Logs in again so UserHelper holds the consents as the server now has them.
        assertNull(Backend.logIn(BackendServer.CAROL_EMAIL, BackendServer.CAROL_PASSWORD));
        assertEquals("Y", UserHelper.getConsentValue("per"));
        assertEquals("Y", UserHelper.getConsentValue("inc"));
    }

    // A member who has not accepted the T&C gets the T&C dialog at log-in; unticked, agree
    // says so; ticked, it writes consent t&c=Y (PUT /api/user/{uid}) and the log-in finishes.
    @Test
    public void termsDialogAtLogInWritesTheConsent() throws Exception {
        String email = Accounts.member(false);
        OnboardingV2 onb = openApp(null);
        logIn(onb, email, Accounts.PASSWORD);

        // The T&C dialog is a DialogFragment tagged TACDIALOG, and its window's decor view holds
        // the switch and the agree button.
        Backend.await(() -> onb.getSupportFragmentManager().findFragmentByTag("TACDIALOG") != null);
        View tac = ((androidx.fragment.app.DialogFragment) onb.getSupportFragmentManager()
                .findFragmentByTag("TACDIALOG")).getDialog().getWindow().getDecorView();
        assertFalse(com.dralevia.faxi.utils.Utils.checkTacAgreed());
        // Agree without the switch ticked shows the terms error. Ticking and agreeing writes the
        // consent and finishes onboarding.
        Screen.tap(tac.findViewById(R.id.tac_agree));
        Screen.awaitText(null, onb.getString(R.string.register_error_terms));
        Screen.tap(tac.findViewById(R.id.tac_tacSwitch));
        Screen.tap(tac.findViewById(R.id.tac_agree));
        Backend.await(onb::isFinishing);

        // Logging in again refreshes the stored consents, so checkTacAgreed now sees t&c accepted.
        assertNull(Backend.logIn(email, Accounts.PASSWORD));
        assertTrue(com.dralevia.faxi.utils.Utils.checkTacAgreed());
    }
}
