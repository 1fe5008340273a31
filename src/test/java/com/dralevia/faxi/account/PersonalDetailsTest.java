/*
 * Drives the personal details screen as Alice against the test backend, in one sequence. An empty
 * last name is refused with a dialog. A first name and postcode change is confirmed and saved. A
 * password change with a wrong current password ends in the current-password error dialog. All
 * steps share one activity and its EditTexts, so later steps rely on the profile state and button
 * timing left by earlier ones.
 */
package com.dralevia.faxi.account;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalDetailsTest {

    /**
     * Runs before the test so the login inside openAccountTab and every later save reach the
     * backend.
     */
    @Before
    public void pointAppAtBackend() throws Exception {
        Backend.pointAppAtBackend();
    }

    @Test
    public void aMemberRenamesHimselfAndIsToldHisCurrentPasswordIsWrong() throws Exception {
        AccountFragment account = AccountSettingsScreens.openAccountTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        account.requireView().findViewById(R.id.account_personal_details).performClick();
        PersonalDetailsActivity details = AccountSettingsScreens.follow(account.requireActivity(), PersonalDetailsActivity.class);
        EditText firstName = details.findViewById(R.id.user_profile_firstName);
        assertEquals("Alice", firstName.getText().toString());

        // An empty last name is refused before anything is sent.
        EditText lastName = details.findViewById(R.id.user_profile_lastName);
        lastName.setText("");
        details.findViewById(R.id.user_profile_save).performClick();
        // The refusal shows in a dialog whose text must equal the last-name error string.
        assertEquals(details.getString(R.string.register_error_last_name), CommunityTest.dialogText());
        lastName.setText("Smith");
        Thread.sleep(600); // the save button's listener drops a second tap within 500 ms

        // A UK address needs its postcode, which the screen geocodes before the save.
        firstName.setText("Alicia");
        ((EditText) details.findViewById(R.id.user_profile_postcode)).setText("RG1 9ZZ");
        // The bottom layout is visible while edits are pending; the await below uses its return to
        // GONE as the sign that the save finished.
        assertEquals(View.VISIBLE, details.findViewById(R.id.user_profile_bottom_layout).getVisibility());
        details.findViewById(R.id.user_profile_save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until both the cached user has the new first name and the bottom layout is hidden,
        // so the asserts don't run before the asynchronous save returns.
        Backend.await(() -> "Alicia".equals(UserHelper.getUser().getFirstname())
                && details.findViewById(R.id.user_profile_bottom_layout).getVisibility() == View.GONE);
        assertEquals("Alicia", firstName.getText().toString());
        assertEquals("RG1 9ZZ", UserHelper.getUser().getPostcode());

        // A password change alone skips the confirmation; the stand-in refuses the wrong current one (1016).
        details.findViewById(R.id.user_profile_password_holder).performClick();
        ((EditText) details.findViewById(R.id.user_profile_current_password)).setText("notMyPassword1");
        ((EditText) details.findViewById(R.id.user_profile_new_password)).setText("Newpass1");
        ((EditText) details.findViewById(R.id.user_profile_confirm_password)).setText("Newpass1");
        Thread.sleep(600); // the save button's listener drops a second tap within 500 ms
        details.findViewById(R.id.user_profile_save).performClick();
        // The error arrives asynchronously, so this polls until the latest dialog shows the
        // current-password error text.
        Backend.await(() -> details.getString(R.string.userProfile_currentPassword_error).equals(CommunityTest.dialogText()));
    }
}
