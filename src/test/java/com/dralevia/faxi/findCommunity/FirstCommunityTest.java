/*
 * Drives a new user end to end through the real activities under Robolectric, from sign-up on the
 * onboarding screen through consents, the community search, working hours and commute planning, to
 * the join form. The shared helper leaves each activity it passes in a field. The first test then
 * hands results back along that chain in reverse order to unwind it. Each step waits on
 * `Backend.await` for data loaded from the backend before tapping, because the screens fill their
 * views asynchronously.
 */
package com.dralevia.faxi.findCommunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.account.WorkingHoursActivity;
import com.dralevia.faxi.account.consents.ConsentActivity;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.onboarding.Accounts;
import com.dralevia.faxi.onboarding.OnboardingV2;
import com.dralevia.faxi.onboarding.Screen;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FirstCommunityTest {

    private BackendServer server;

    @Before
    public void pointAtBackend() throws Exception {
        // Runs before each test, so every test starts with the app pointed at the backend server
        // and with `Screen` reset by `begin()`.
        server = Backend.pointAppAtBackend();
        Screen.begin();
    }

    /**
     * Waits until the adapter holds at least one item, then forces a measure and layout pass at a
     * fixed 1080 by 1920 size. A RecyclerView only creates its child rows during layout, so
     * `getChildAt(0)` would have no row to tap without this pass.
     */
    private static void tapFirstRow(RecyclerView list) {
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        Screen.tap(list.getChildAt(0));
    }

    /**
     * Depth-first, pre-order search of the view tree: returns the view itself if it is an
     * EditText, otherwise the first match among its children in child order, or null if the
     * subtree has none.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Blocks until `Screen` reports that an activity of class `cls` has been started.
     */
    private static void awaitStarted(android.app.Activity parent, Class<?> cls) {
        Backend.await(() -> Screen.started(cls) != null);
    }

    /**
     * These activities are kept in fields rather than locals so that the first test can return
     * each one's result to its launcher after the join.
     */
    private NavigationActivity nav;
    private OnboardingV2 onb;
    private ConsentActivity consents;
    private FindCommunityActivity find;
    private WorkingHoursActivity hours;
    private PlanCommuteActivity plan;

    /** A new user signs in from the launcher, finds the community by name and plans the commute. */
    private JoinCommunityEssentialsActivity newUserReachesEssentials(String query) throws Exception {
        // Creates a fresh account at the example.com domain and returns the email that is typed
        // into the sign-in form below.
        String email = Accounts.signUp("example.com", true);
        nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        onb = Screen.follow(nav, OnboardingV2.class);
        Spinner platforms = onb.findViewById(R.id.onb_plaform_selector);
        // The platform list loads asynchronously, and `setSelection(1)` below needs a second
        // entry, so the test waits for more than one.
        Backend.await(() -> platforms.getCount() > 1);
        Screen.tap(onb, R.id.fwv_text_skip);
        platforms.setSelection(1);
        Screen.type(onb, R.id.onb_email, email);
        Screen.type(onb, R.id.onb_password, Accounts.PASSWORD);
        Screen.tap(onb, R.id.onb_checkButton);

        // Sign-in finishes asynchronously, so the consent screen is only followed once it has been
        // started.
        awaitStarted(onb, ConsentActivity.class);
        consents = Screen.follow(onb, ConsentActivity.class);
        ViewGroup rows = consents.findViewById(R.id.consent_holder);
        // Continue is tapped only after at least one consent row has been added, so the rows are
        // present when the screen moves on.
        Backend.await(() -> rows.getChildCount() > 0);
        Screen.tap(consents, R.id.consent_act_continue);

        awaitStarted(consents, FindCommunityActivity.class);
        find = Screen.follow(consents, FindCommunityActivity.class);
        ((KintoSearch) find.findViewById(R.id.fc_search_text)).setQuery(query, true);
        // The search results arrive from the backend, and `tapFirstRow` waits for them before
        // tapping.
        tapFirstRow(find.findViewById(R.id.fc_group_list));

        hours = Screen.follow(find, WorkingHoursActivity.class);
        Screen.tap(hours, R.id.working_hours_next);

        plan = Screen.follow(hours, PlanCommuteActivity.class);
        // The commute address typed here is what the first test later finds saved as the "Home"
        // place of the joined organisation.
        Screen.type(plan, R.id.pc_address_edittext, "8 Mill Lane, Wokingham RG40 9ZD");
        Screen.tap(plan, R.id.pc_next_button);

        awaitStarted(plan, JoinCommunityEssentialsActivity.class);
        JoinCommunityEssentialsActivity essentials = Screen.follow(plan, JoinCommunityEssentialsActivity.class);
        Screen.type(essentials, R.id.jce_first_name_text, "Nina");
        Screen.type(essentials, R.id.jce_last_name_text, "Patel");
        Screen.type(essentials, R.id.jce_phone_number_text, "07700 900456");
        return essentials;
    }

    // A new user of a domain with no community searches one by name, plans the commute and
    // joins it with the password; the status dialog, then the map tab of NavigationActivity.
    @Test
    public void newUserFindsPlansAndJoinsACommunity() throws Exception {
        // The query "Kennet" is expected to find the community whose name is asserted below as
        // "Kennet Valley Hospital".
        JoinCommunityEssentialsActivity essentials = newUserReachesEssentials("Kennet");
        ViewGroup custom = essentials.findViewById(R.id.jce_dynamic_container);
        // The community's custom fields are added to this container after they load, so the test
        // waits until an EditText exists and fills the first one.
        Backend.await(() -> firstEditText(custom) != null);
        firstEditText(custom).setText("40417");
        Screen.tap(essentials, R.id.jce_start_button);

        // Polls the texts of shown dialogs until the activated message appears, and only then taps
        // its button.
        Backend.await(() -> Screen.dialogTexts().contains(essentials.getString(R.string.joinGroup_dialog_msg_activated)));
        Screen.tap(Screen.latestDialog().findViewById(R.id.dialog_button));
        Backend.await(essentials::isFinishing);

        // Each activity's result is handed back to the one that started it, from the join form
        // back to onboarding, in the reverse order of the forward chain; the onboarding screen
        // only finishes after the last hand-back.
        Screen.returnResult(plan, essentials);
        Screen.returnResult(hours, plan);
        Screen.returnResult(find, hours);
        Screen.returnResult(consents, find);
        Screen.returnResult(onb, consents);
        Backend.await(onb::isFinishing);
        // After the join, the first organisation of the user is the searched community, and it
        // holds a place named "Home".
        assertEquals("Kennet Valley Hospital", UserHelper.getOrganisations().get(0).getName());
        assertTrue(UserHelper.getPlaceInOrganisation("Home", UserHelper.getOrganisations().get(0).getId()) != null);

        Screen.returnResult(nav, onb);
        // The journey ends when the navigation activity shows its fragment tagged "DISCOVERYMAP",
        // and that fragment is visible.
        Backend.await(() -> {
            Fragment map = nav.getSupportFragmentManager().findFragmentByTag("DISCOVERYMAP");
            return map != null && map.isVisible();
        });
    }

    // With a community that has no custom fields and one car park: the name and phone rows
    // still show, and the request to join the closed community goes to its administrator.
    @Test
    public void theNameAndPhoneRowsShowWithoutCommunityFields() throws Exception {
        // The "Thames" search leads to the community that has no custom fields, so the phone row
        // has to show on its own.
        JoinCommunityEssentialsActivity essentials = newUserReachesEssentials("Thames");
        assertTrue(essentials.findViewById(R.id.jce_phone_number_layout).isShown());
        Spinner carparks = essentials.findViewById(R.id.jce_carparks);
        // Start is only tapped once the car park spinner has its adapter, that is, after the
        // community's car parks have loaded.
        Backend.await(() -> carparks.getAdapter() != null);
        Screen.tap(essentials, R.id.jce_start_button);
        // The join of a closed community ends with the dialog telling the user that the request
        // went to the administrator.
        Screen.awaitText(null, essentials.getString(R.string.joinGroup_dialog_msg_admin));
    }
}
