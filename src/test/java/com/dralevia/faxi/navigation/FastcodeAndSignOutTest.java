/*
 * Checks how NavigationActivity handles fastcode links, both the /@code form and
 * register.php?fastcode=, for signed-out and signed-in users. It also checks signing out from the
 * account tab. Each test points the app at a fresh backend and calls Screen.begin before building
 * any activity. Screen.follow returns the OnboardingV2 activity reached from the navigation
 * screen. The awaits poll until backend replies have updated the screen or the stored user.
 */
package com.dralevia.faxi.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.onboarding.Accounts;
import com.dralevia.faxi.onboarding.OnboardingV2;
import com.dralevia.faxi.onboarding.Screen;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FastcodeAndSignOutTest {

    private BackendServer server;

    @Before
    public void pointAtBackend() throws Exception {
        server = Backend.pointAppAtBackend();
        Screen.begin();
    }

    // Logged out: the /@<code> link opens OnboardingV2 on sign-up with the fastcode notice.
    @Test
    public void fastcodeLinkWhenLoggedOutGoesToSignUp() {
        // The link is built on the backend's own https URL, so the app treats it as a link to its
        // service.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.httpsUrl() + "/@KENNET"));
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, link).setup().get();

        OnboardingV2 onb = Screen.follow(nav, OnboardingV2.class);
        // The code after "/@" reaches onboarding as the FASTCODE extra, and the sign-up view shows
        // the fastcode notice.
        assertEquals("KENNET", onb.getIntent().getStringExtra("FASTCODE"));
        assertEquals(View.VISIBLE, onb.findViewById(R.id.onb_signup_indicator).getVisibility());
        assertTrue(Screen.texts(onb.findViewById(R.id.onb_notification))
                .contains(onb.getString(R.string.fastcode_login_popup_title)));
    }

    // Logged in: /register.php?fastcode= of the user's own community -> "already joined".
    @Test
    public void fastcodeLinkOfAnOwnCommunitySaysAlreadyJoined() {
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.httpsUrl() + "/register.php?fastcode=KENNET"));
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, link).setup().get();

        // The signed-in user already belongs to this community, so once the backend answers, a
        // dialog naming the community appears.
        Backend.await(() -> Screen.dialogTexts().contains("Kennet Valley Hospital"));
    }

    // Logged in: /@<code> of another community -> JoinCommunityBottomSheet -> join (joino and
    // the Home place) -> the status dialog (closed community: admin approval).
    @Test
    public void fastcodeLinkWhenLoggedInJoinsFromTheSheet() throws Exception {
        // Signs in with the account that Accounts.member(true) returns, not the shared test
        // account.
        String email = Accounts.member(true);
        assertNull(Backend.logIn(email, Accounts.PASSWORD));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.httpsUrl() + "/@THAMES"));
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, link).setup().get();

        RecyclerView list = nav.findViewById(R.id.join_community_bottom_sheet).findViewById(R.id.jc_group_list);
        // Waits until the bottom sheet's list holds exactly the one community the link refers to.
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // The list is measured and laid out at 1080 by 1920 so that it creates the child row the
        // next line taps.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        Screen.tap(list.getChildAt(0));

        // The community is closed, so joining shows the admin-approval message. Its button then
        // dismisses the dialog.
        Screen.awaitText(null, nav.getString(R.string.joinGroup_dialog_msg_admin));
        Screen.tap(Screen.latestDialog().findViewById(R.id.dialog_button));
        // The test is done once the stored user has the pending organisation with id 2.
        Backend.await(() -> UserHelper.organisation_NAExists(2)); // Thames Tech Park, pending
    }

    // Account tab -> sign out -> yes: user cleared, OnboardingV2 with the e-mail filled in.
    @Test
    public void signOutFromTheAccountTab() {
        assertNull(Backend.logIn(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD));
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // Waits for the journeys fragment, which shows the main screen has loaded, before
        // switching tabs.
        Backend.await(() -> nav.getSupportFragmentManager().findFragmentByTag("CARPOOLSCHEDULE") != null);

        Screen.tap(nav, R.id.nav_fourthTab);
        // The account tab's content arrives asynchronously, so the test polls for the sign-out
        // button.
        Backend.await(() -> nav.findViewById(R.id.account_sign_out) != null);
        Screen.tap(nav, R.id.account_sign_out);
        // Confirms sign-out with the dialog's positive button.
        Screen.tap(Screen.latestDialog().findViewById(R.id.kd_positive_button));

        // After sign-out no user is stored, and onboarding opens with the signed-out e-mail
        // already filled in.
        assertNull(UserHelper.getUser());
        OnboardingV2 onb = Screen.follow(nav, OnboardingV2.class);
        assertEquals(BackendServer.ALICE_EMAIL,
                ((android.widget.EditText) onb.findViewById(R.id.onb_email)).getText().toString());
    }
}
