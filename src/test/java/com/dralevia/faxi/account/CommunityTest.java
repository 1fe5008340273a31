/*
 * Drives the account tab's community screens under Robolectric against BackendServer. One test
 * logs in as the admin, checks his created and joined lists, changes the default organisation
 * through SelectorActivity and follows the new-community dialog to FindCommunityActivity. The
 * other logs in as Alice, opens a joined community's details and saves status, car park and a
 * custom field, first failing the field's rule. Screens are reached through
 * AccountSettingsScreens, and Backend.await polls until asynchronous saves land in UserHelper. The
 * static helpers lay out lists and search view trees and dialogs for exact text, and
 * GroupAccountTest reuses them.
 */
package com.dralevia.faxi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.account.community.CommunityActivity;
import com.dralevia.faxi.account.community.CommunityDetailsActivity;
import com.dralevia.faxi.findCommunity.FindCommunityActivity;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.navigation.SelectorActivity;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    @Test
    public void anAdminSeesHisCommunitiesChangesTheDefaultAndFindsMore() throws Exception {
        AccountFragment account = AccountSettingsScreens.openAccountTab(BackendServer.ADMIN_EMAIL, BackendServer.ADMIN_PASSWORD);
        account.requireView().findViewById(R.id.account_community).performClick();
        CommunityActivity communities = AccountSettingsScreens.follow(account.requireActivity(), CommunityActivity.class);
        RecyclerView created = communities.findViewById(R.id.com_my_created_community_list);
        RecyclerView joined = communities.findViewById(R.id.com_joined_community_list);
        // The admin in BackendServer's data has two created and two joined communities and none
        // pending, so the pending list is hidden.
        assertEquals(2, created.getAdapter().getItemCount());
        assertEquals(2, joined.getAdapter().getItemCount());
        assertEquals(View.GONE, communities.findViewById(R.id.com_pending_community_list).getVisibility());

        communities.findViewById(R.id.com_change_default).performClick();
        // Picking a selector row must both finish the selector and store that organisation as
        // UserHelper's selected one.
        SelectorActivity selector = AccountSettingsScreens.follow(communities, SelectorActivity.class);
        clickRow(selector.findViewById(R.id.selector_list), "Thames Tech Park");
        assertTrue(selector.isFinishing());
        assertEquals("Thames Tech Park", UserHelper.getSelectedOrganisation().getName());

        communities.findViewById(R.id.com_new_community).performClick();
        // The new-community button opens a dialog; only its signup button leads on, and follow
        // fails if FindCommunityActivity was not started.
        ShadowDialog.getLatestDialog().findViewById(R.id.onb_dialog_signup_button).performClick();
        AccountSettingsScreens.follow(communities, FindCommunityActivity.class);
    }

    @Test
    public void aMemberSavesHisStatusOnceTheCustomFieldRuleIsShown() throws Exception {
        AccountFragment account = AccountSettingsScreens.openAccountTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        account.requireView().findViewById(R.id.account_community).performClick();
        CommunityActivity communities = AccountSettingsScreens.follow(account.requireActivity(), CommunityActivity.class);
        clickRow(communities.findViewById(R.id.com_joined_community_list), "Kennet Valley Hospital");
        CommunityDetailsActivity details = AccountSettingsScreens.follow(communities, CommunityDetailsActivity.class);
        ViewGroup fields = details.findViewById(R.id.community_details_dynamic_container);
        // findViewById returns the first match in the container, so this is the first custom field
        // editor the details screen built.
        EditText staffNumber = fields.findViewById(R.id.updf_edit_text);
        ((EditText) details.findViewById(R.id.community_details_status)).setText("Nights this month");
        ((android.widget.Spinner) details.findViewById(R.id.community_details_carparks)).setSelection(1);

        // The organisation's rule (digits only) holds the custom field back and shows its message.
        staffNumber.setText("A12");
        details.findViewById(R.id.community_details_save).performClick();
        // Every dialog shown so far is searched, not just the latest, so the check passes
        // whichever dialog ends up on top.
        boolean ruleShown = false;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(R.id.kd_message);
            ruleShown |= message != null && message.getText().toString().equals("Digits only");
        }
        assertTrue(ruleShown);
        // The rule dialog is dismissed with its negative button before the field is corrected.
        ShadowDialog.getLatestDialog().findViewById(R.id.kd_negative_button).performClick();

        staffNumber.setText("4711");
        Thread.sleep(600); // the save button's listener drops a second tap within 500 ms
        details.findViewById(R.id.community_details_save).performClick();
        // The second save asks for confirmation, and only the positive button sends it.
        ShadowDialog.getLatestDialog().findViewById(R.id.kd_positive_button).performClick();
        // The save has finished once organisation 1 in UserHelper holds the new status as its
        // ounote.
        Backend.await(() -> "Nights this month".equals(UserHelper.getOrganisation(1).getOunote()));
        // The custom fields are a JSON object keyed by organisation id ("1"), each holding that
        // organisation's fields by name.
        assertEquals("4711", new org.json.JSONObject(UserHelper.getUser().getCustom_fields())
                .getJSONObject("1").getString("staff_number"));
    }

    /** Clicks the row of a laid-out list that shows the text. */
    static void clickRow(RecyclerView list, String text) {
        // A RecyclerView makes rows only when measured and laid out, so the list gets 1080 px
        // exactly in width and up to 1920 px in height; rows beyond that height are never children
        // and give the AssertionError below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only the first row whose tree holds the exact text is clicked.
            if (contains(row, text)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Depth-first search: a TextView (an EditText or Button too) matches only on its whole text, a
     * ViewGroup matches if any descendant does, anything else never matches; a row showing "Thames
     * Tech Park" matches that text but not "Thames".
     */
    static boolean contains(View v, String text) {
        if (v instanceof TextView) {
            return text.equals(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (contains(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The message of the dialog on top (MessageDialog or KintoDialog). */
    static String dialogText() {
        // Only the latest dialog is read; kd_message is tried before the platform message id, and
        // null comes back when no dialog is shown or neither id is present.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.kd_message, android.R.id.message}) {
            TextView t = d == null ? null : d.findViewById(id);
            if (t != null) {
                return t.getText().toString();
            }
        }
        return null;
    }
}
