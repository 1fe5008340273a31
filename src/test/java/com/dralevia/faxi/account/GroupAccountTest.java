/*
 * Exercises GroupAccountActivity for the admin's closed group "Thames Tech Park", organisation 2:
 * switching it open, authorising a waiting member, editing details, uploading and deleting the
 * logo, pre-approval, sharing and the group message. Every test starts from openThamesTechPark,
 * which goes from the account tab through CommunityActivity's created list and waits until the
 * load has filled the group name. Results are checked in three places: the screen's views,
 * UserHelper's cached organisation and BackendServer's own answers, fetched over HTTP in the
 * admin's session by open, read and organisation. Before a second tap on the same button the tests
 * sleep 600 ms.
 */
package com.dralevia.faxi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.account.community.CommunityActivity;
import com.dralevia.faxi.account.community.groupAccount.GroupAccountActivity;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.testsupport.Backend;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GroupAccountTest {

    /**
     * JUnit runs this before each test, ahead of any screen being opened.
     */
    @Before
    public void pointAppAtBackend() throws Exception {
        Backend.pointAppAtBackend();
    }

    @Test
    public void anAdminOpensHisClosedGroup() throws Exception {
        GroupAccountActivity group = openThamesTechPark();
        TextView restriction = group.findViewById(R.id.ga_group_restriction);
        // The group starts closed.
        assertEquals(group.getString(R.string.joinGroup_org_restriction_closed), restriction.getText().toString());

        group.findViewById(R.id.ga_btn_switch_group).performClick();
        // The organisation id comes from the "OID" extra the screen was started with, 0 if it is
        // absent.
        int oid = group.getIntent().getIntExtra("OID", 0);
        Backend.await(() -> "O".equals(UserHelper.getOrganisation(oid).getRestriction()));
        // Both the cached restriction and the label must change; once the group is open the
        // pre-approval button is hidden.
        Backend.await(() -> group.getString(R.string.joinGroup_org_restriction_open).equals(restriction.getText().toString()));
        assertEquals(View.GONE, group.findViewById(R.id.ga_btn_pre_approval).getVisibility());
    }

    @Test
    public void anAdminAuthorisesAMemberAwaitingIt() throws Exception {
        GroupAccountActivity group = openThamesTechPark();
        group.findViewById(R.id.ga_btn_manage).performClick();
        // The member list comes after a server call, so this waits until the latest dialog holds
        // the list view.
        Backend.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ga_list_of_members) != null);
        ListView members = ShadowDialog.getLatestDialog().findViewById(R.id.ga_list_of_members);
        int erin = rowOf(members, BackendServer.PENDING_EMAIL);
        assertEquals(group.getString(R.string.ga_member_list_button_authorise), authLabel(members, erin));

        // The item click passes the row view and its position; the confirm dialog it opens is
        // accepted to authorise Erin.
        members.performItemClick(members.getChildAt(erin), erin, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.kd_positive_button).performClick();
        // The row is looked up again on each poll, so the check does not depend on the list
        // keeping its order after the refresh.
        Backend.await(() -> group.getString(R.string.ga_member_list_button_authorised)
                .equals(authLabel(members, rowOf(members, BackendServer.PENDING_EMAIL))));
        Dialog done = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The done message is ga_msg_auth_pt1, the e-mail, a space and ga_msg_auth_pt2, and
            // contains needs that whole text in one TextView of a dialog's decor view.
            if (CommunityTest.contains(d.getWindow().getDecorView(), group.getString(R.string.ga_msg_auth_pt1)
                    + BackendServer.PENDING_EMAIL + " " + group.getString(R.string.ga_msg_auth_pt2))) {
                done = d;
            }
        }
        assertTrue(done != null);
    }

    @Test
    public void anAdminEditsAndSavesTheGroupsDetailsUniqueIdAndDescription() throws Exception {
        GroupAccountActivity group = openThamesTechPark();
        group.findViewById(R.id.ga_gd_button_edit).performClick();
        EditText name = group.findViewById(R.id.ga_gd_group_name);
        EditText email = group.findViewById(R.id.ga_gd_email);
        EditText uniqueId = group.findViewById(R.id.ga_gd_unique_id);
        EditText description = group.findViewById(R.id.ga_gd_description);
        // Tapping edit enables the detail fields.
        assertTrue(name.isEnabled());
        // A UK group has no street fields: the postcode alone is geocoded.
        assertEquals(View.GONE, group.findViewById(R.id.ga_gd_address1).getVisibility());
        name.setText("Thames Science Park");
        ((EditText) group.findViewById(R.id.ga_gd_postcode)).setText("RG40 9ZD");
        ((EditText) group.findViewById(R.id.ga_gd_phone)).setText("0118 496 0555");
        ((EditText) group.findViewById(R.id.ga_gd_status)).setText("Shuttle at 08:00");
        uniqueId.setText("TSP-2");
        description.setText("Car sharing for the science park.");

        // An invalid e-mail is caught on the device and nothing is sent.
        email.setText("travel@");
        // An invalid address shows ga_gd_error_invalid_email in the top dialog.
        group.findViewById(R.id.ga_gd_button_save).performClick();
        assertEquals(group.getString(R.string.ga_gd_error_invalid_email), CommunityTest.dialogText());
        email.setText("travel@thamestech.example");
        Thread.sleep(600);
        group.findViewById(R.id.ga_gd_button_save).performClick();
        // A valid save asks for confirmation before anything is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.kd_positive_button).performClick();

        // The save chain ends in the reload, which shows what the server now holds.
        Backend.await(() -> "Thames Science Park".equals(UserHelper.getOrganisation(2).getName()) && !loading());
        // After the reload the unique id field is no longer editable.
        assertFalse(uniqueId.isEnabled());
        // The full record comes from the query-less GET; the restriction stays "C" because editing
        // details leaves it alone.
        JsonObject org = organisation(2, "");
        assertEquals("Thames Science Park", org.get("name").getAsString());
        assertEquals("RG40 9ZD", org.get("postcode").getAsString());
        assertEquals("0118 496 0555", org.get("phone").getAsString());
        assertEquals("Shuttle at 08:00", org.get("note").getAsString());
        assertEquals("travel@thamestech.example", org.get("email").getAsString());
        // The latitude is compared to within 1e-6.
        assertEquals(51.4112, org.get("lat").getAsDouble(), 1e-6);
        assertEquals("C", org.get("restriction").getAsString());
        // The unique id and the description are stored apart from the record, each read with its
        // own key query whose answer carries "value".
        assertEquals("TSP-2", organisation(2, "?key=uIdentifier&app=A").get("value").getAsString());
        assertEquals("Car sharing for the science park.",
                organisation(2, "?key=gDesc&app=A").get("value").getAsString());
        // The fields show the saved values once the reload has refilled them.
        assertEquals("Thames Science Park", name.getText().toString());
        assertEquals("Car sharing for the science park.", description.getText().toString());
    }

    @Test
    public void anAdminUploadsAndDeletesTheGroupsLogo() throws Exception {
        GroupAccountActivity group = openThamesTechPark();
        ImageView logo = group.findViewById(R.id.ga_logo);

        group.findViewById(R.id.ga_change_logo).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        // With no logo yet, the options dialog hides the delete choice.
        assertEquals(View.GONE, options.findViewById(R.id.pp_dialog_delete).getVisibility());
        options.findViewById(R.id.pp_dialog_library).performClick();
        // A 900 by 300 green bitmap is handed back as if picked from the gallery as logo.png in
        // PNG form.
        Bitmap picture = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        AccountSettingsScreens.answerGalleryPick(group, "logo.png", picture, Bitmap.CompressFormat.PNG);

        // The upload ends in the reload (fillUI sets the spinners' adapters anew).
        Adapter filled = ((Spinner) group.findViewById(R.id.ga_gd_country)).getAdapter();
        // Cropping sets the logo view to a bitmap and starts the upload.
        AccountSettingsScreens.crop(group);
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
        // A non-zero tspic marks that the organisation now has a logo.
        Backend.await(() -> UserHelper.getOrganisation(2).getTspic() != 0);
        HttpURLConnection get = open("/api/organisation/2?file=LOGO");
        assertEquals(200, get.getResponseCode());
        // The server returns the logo as image/jpeg although a PNG was picked.
        assertEquals("image/jpeg", get.getContentType());

        // Once reloaded, the options offer the delete, which asks first.
        Backend.await(() -> ((Spinner) group.findViewById(R.id.ga_gd_country)).getAdapter() != filled);
        Thread.sleep(600);
        group.findViewById(R.id.ga_change_logo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pp_dialog_delete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete, tspic is back to 0, the logo GET answers 404 and the view shows the
        // placeholder drawable.
        Backend.await(() -> UserHelper.getOrganisation(2).getTspic() == 0);
        assertEquals(404, open("/api/organisation/2?file=LOGO").getResponseCode());
        assertEquals(R.drawable.ic_organisation_placeholder, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anAdminPreApprovesSharesAndMessagesTheGroup() throws Exception {
        GroupAccountActivity group = openThamesTechPark();
        BackendServer server = Backend.server();

        // Pre-approval (closed group): Erin, who waits for approval, is let in.
        group.findViewById(R.id.ga_btn_pre_approval).performClick();
        Dialog preApproval = ShadowDialog.getLatestDialog();
        ((EditText) preApproval.findViewById(R.id.ga_email_list)).setText(BackendServer.PENDING_EMAIL + ",\nnew.hire@thamestech.example");
        preApproval.findViewById(R.id.ga_dialog_button).performClick();
        Backend.await(() -> group.getString(R.string.ga_dialog_confirmation_text).equals(CommunityTest.dialogText()));
        // groupauthlist answers an "authlist" array; if no entry has Erin's e-mail, erin stays
        // null and the assertion fails.
        JsonArray auth = JsonParser.parseString(read(open("/api/admin/2/?groupauthlist="))).getAsJsonObject()
                .getAsJsonArray("authlist");
        String erin = null;
        for (int i = 0; i < auth.size(); i++) {
            JsonObject member = auth.get(i).getAsJsonObject();
            if (BackendServer.PENDING_EMAIL.equals(member.get("email").getAsString())) {
                erin = member.get("authorised").getAsString();
            }
        }
        assertEquals("Y", erin);

        // Share: a mail chooser with the group's link.
        group.findViewById(R.id.ga_btn_share_group).performClick();
        // Share starts a chooser that wraps a mailto SENDTO intent.
        Intent chooser = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String link = ((TextView) group.findViewById(R.id.ga_group_link)).getText().toString();
        assertTrue(link.endsWith("/@THAMES"));
        assertEquals(group.getString(R.string.ga_share_subject) + "Thames Tech Park", mail.getData().getQueryParameter("subject"));
        // The subject is ga_share_subject plus the group name, and the body holds the link shown
        // on screen, which ends in "/@THAMES".
        assertEquals("Join my group with this link: " + link, mail.getData().getQueryParameter("body"));

        // Group message: an empty one is refused on the device; a typed one reaches the members.
        View send = group.findViewById(R.id.ga_btn_send_msg);
        send.performClick();
        // An empty message shows ga_error_empty_msg and sends nothing.
        assertEquals(group.getString(R.string.ga_error_empty_msg), CommunityTest.dialogText());
        EditText text = group.findViewById(R.id.ga_group_msg_text);
        text.setText("The car park is closed on Friday.");
        Thread.sleep(600);
        send.performClick();
        Backend.await(() -> group.getString(R.string.ga_msg_message_sent).equals(CommunityTest.dialogText()));
        // Once sent, the text box is cleared.
        assertEquals("", text.getText().toString());
        // The waiting member's inbox holds exactly this one entry, and the mail itself carries
        // oid=2.
        assertEquals(List.of("A: The car park is closed on Friday."), server.inbox(BackendServer.PENDING_EMAIL));
        assertTrue(server.lastMail(BackendServer.PENDING_EMAIL).contains("oid=2"));
    }

    /**
     * Opens the admin's group through the same screens a user would tap.
     */
    private static GroupAccountActivity openThamesTechPark() throws Exception {
        AccountFragment account = AccountSettingsScreens.openAccountTab(BackendServer.ADMIN_EMAIL, BackendServer.ADMIN_PASSWORD);
        account.requireView().findViewById(R.id.account_community).performClick();
        CommunityActivity communities = AccountSettingsScreens.follow(account.requireActivity(), CommunityActivity.class);
        CommunityTest.clickRow(communities.findViewById(R.id.com_my_created_community_list), "Thames Tech Park");
        GroupAccountActivity group = AccountSettingsScreens.follow(communities, GroupAccountActivity.class);
        // The load chain ends in fillUI, which fills the group details.
        Backend.await(() -> ((TextView) group.findViewById(R.id.ga_gd_group_name)).getText().length() > 0);
        return group;
    }

    /** Lays the list out and returns the position of the row showing the e-mail. */
    private static int rowOf(ListView list, String email) {
        // Lays the ListView out like clickRow; freshly laid out from the top, child index i is
        // adapter position i, which performItemClick relies on.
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

    /** Whether a progress dialog of the screen is still up. */
    private static boolean loading() {
        // True while any shown ProgressDialog is still up, meaning a reload is still running.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** A GET of the stand-in in the admin's session. */
    private static HttpURLConnection open(String path) throws Exception {
        // The path is appended to the server's base URL, and the sid header carries UserHelper's
        // current session.
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.server().httpUrl() + path).openConnection();
        c.setRequestProperty("sid", UserHelper.getSid());
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        // getInputStream throws for error statuses, so read is used only on calls expected to
        // succeed; the body is decoded as UTF-8 and the stream closed.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The organisation as the stand-in answers it (query "" for the whole record). */
    private static JsonObject organisation(int oid, String query) throws Exception {
        JsonObject o = JsonParser.parseString(read(open("/api/organisation/" + oid + query))).getAsJsonObject();
        // A whole-record answer wraps the organisation in an "organisations" array whose first
        // item is taken; key queries come back as a bare object.
        return o.has("organisations") ? o.getAsJsonArray("organisations").get(0).getAsJsonObject() : o;
    }

    private static String authLabel(ListView list, int row) {
        // The label is read by child index, so the list must be laid out as rowOf leaves it.
        return ((TextView) list.getChildAt(row).findViewById(R.id.ga_member_item_auth)).getText().toString();
    }
}
