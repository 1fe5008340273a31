package com.dralevia.faxi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.account.community.CommunityActivity;
import com.dralevia.faxi.account.community.groupAccount.GroupAccountActivity;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GroupAccountTest {

    @Test
    public void anAdminOpensHisClosedGroup() throws Exception {
        GroupAccountActivity group = openThamesTechPark();
        TextView restriction = group.findViewById(R.id.ga_group_restriction);
        assertEquals(group.getString(R.string.joinGroup_org_restriction_closed), restriction.getText().toString());

        group.findViewById(R.id.ga_btn_switch_group).performClick();
        int oid = group.getIntent().getIntExtra("OID", 0);
        Backend.await(() -> "O".equals(UserHelper.getOrganisation(oid).getRestriction()));
        Backend.await(() -> group.getString(R.string.joinGroup_org_restriction_open).equals(restriction.getText().toString()));
        assertEquals(View.GONE, group.findViewById(R.id.ga_btn_pre_approval).getVisibility());
    }

    @Test
    public void anAdminAuthorisesAMemberAwaitingIt() throws Exception {
        GroupAccountActivity group = openThamesTechPark();
        group.findViewById(R.id.ga_btn_manage).performClick();
        Backend.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ga_list_of_members) != null);
        ListView members = ShadowDialog.getLatestDialog().findViewById(R.id.ga_list_of_members);
        int erin = rowOf(members, BackendServer.PENDING_EMAIL);
        assertEquals(group.getString(R.string.ga_member_list_button_authorise), authLabel(members, erin));

        members.performItemClick(members.getChildAt(erin), erin, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.kd_positive_button).performClick();
        Backend.await(() -> group.getString(R.string.ga_member_list_button_authorised)
                .equals(authLabel(members, rowOf(members, BackendServer.PENDING_EMAIL))));
        Dialog done = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (CommunityTest.contains(d.getWindow().getDecorView(), group.getString(R.string.ga_msg_auth_pt1)
                    + BackendServer.PENDING_EMAIL + " " + group.getString(R.string.ga_msg_auth_pt2))) {
                done = d;
            }
        }
        assertTrue(done != null);
    }

    private static GroupAccountActivity openThamesTechPark() throws Exception {
        AccountFragment account = AccountScreens.openAccountTab(BackendServer.ADMIN_EMAIL, BackendServer.ADMIN_PASSWORD);
        account.requireView().findViewById(R.id.account_community).performClick();
        CommunityActivity communities = AccountScreens.follow(account.requireActivity(), CommunityActivity.class);
        CommunityTest.clickRow(communities.findViewById(R.id.com_my_created_community_list), "Thames Tech Park");
        GroupAccountActivity group = AccountScreens.follow(communities, GroupAccountActivity.class);
        // The load chain ends in fillUI, which fills the group details.
        Backend.await(() -> ((TextView) group.findViewById(R.id.ga_gd_group_name)).getText().length() > 0);
        return group;
    }

    /** Lays the list out and returns the position of the row showing the e-mail. */
    private static int rowOf(ListView list, String email) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (CommunityTest.contains(list.getChildAt(i), email)) {
                return i;
            }
        }
        throw new AssertionError("no row shows " + email);
    }

    private static String authLabel(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.ga_member_item_auth)).getText().toString();
    }
}
