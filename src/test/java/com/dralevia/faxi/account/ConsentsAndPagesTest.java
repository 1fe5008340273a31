/*
 * Checks three account tab rows under Robolectric: the data consents, the FAQ and the terms and
 * privacy pages. Each test opens the account tab in NavigationActivity through
 * AccountSettingsScreens, taps a row, takes the Intent the tab started and launches the activity
 * from it, so the screen gets exactly the extras the tab set. Consent switches are checked through
 * UserHelper.getConsentValue after Backend.await, because each change reaches the server
 * asynchronously.
 */
package com.dralevia.faxi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.account.consents.ConsentActivity;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.navigation.FaxiWebViewActivity;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.support.SupportActivity;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.StaticConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ConsentsAndPagesTest {

    /** Each consent row is sent on its own: a plain one at once or after a confirm, a revocable one through its sheet. */
    @Test
    public void consentsAreToggledOneByOne() throws Exception {
        NavigationActivity nav = AccountSettingsScreens.accountTab(BackendServer.ADMIN_EMAIL, BackendServer.ADMIN_PASSWORD);
        AccountSettingsScreens.tapRow(nav, R.id.account_data_consent);
        Intent request = AccountSettingsScreens.started(nav, ConsentActivity.class);
        // From the account tab the consent screen is asked to hide its continue button, which the
        // view check below confirms.
        assertTrue(request.getBooleanExtra("hideContinueButton", false));
        ConsentActivity consents = AccountSettingsScreens.open(ConsentActivity.class, request);
        ViewGroup rows = consents.findViewById(R.id.consent_holder);
        // Rows are added only after the consents load; the admin's data yields five.
        Backend.await(() -> rows.getChildCount() == 5);
        assertEquals(View.GONE, consents.findViewById(R.id.consent_act_continue).getVisibility());
        // Row 0 drives the "per" consent and row 2 the "mkt" consent, as the awaited values show.
        View personal = rows.getChildAt(0).findViewById(R.id.consents_switch);
        View marketing = rows.getChildAt(2).findViewById(R.id.consents_switch);

        // Turning marketing on is sent at once; turning it off first asks, answered with the
        // positive button.
        marketing.performClick();
        Backend.await(() -> "Y".equals(UserHelper.getConsentValue("mkt")));
        marketing.performClick();
        AccountSettingsScreens.tapInDialog(R.id.kd_positive_button);
        Backend.await(() -> "N".equals(UserHelper.getConsentValue("mkt")));

        // The personal consent starts as "Y": switching it off is sent without a question,
        // switching it back on opens a sheet whose confirm button sends "Y".
        personal.performClick();
        Backend.await(() -> "N".equals(UserHelper.getConsentValue("per")));
        personal.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.consent_confirm).performClick();
        Backend.await(() -> "Y".equals(UserHelper.getConsentValue("per")));
    }

    /** The FAQ opens SupportActivity; a header tap unfolds its questions. */
    @Test
    public void faqListUnfolds() throws Exception {
        NavigationActivity nav = AccountSettingsScreens.accountTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        AccountSettingsScreens.tapRow(nav, R.id.account_faq);
        SupportActivity support = AccountSettingsScreens.open(SupportActivity.class,
                AccountSettingsScreens.started(nav, SupportActivity.class));
        ListView list = support.findViewById(R.id.faq_list_1);
        // The first header's questions are a string array whose resource id is item 0 of the typed
        // array faq_titles_list.
        String[] headers = support.getResources().getStringArray(R.array.faq_headers);
        String[] firstQuestions = support.getResources().getStringArray(
                support.getResources().obtainTypedArray(R.array.faq_titles_list).getResourceId(0, 0));
        // Folded, the list holds exactly one row per header.
        assertEquals(headers.length, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        // Unfolding header 0 inserts its questions right after it, so with 4 headers and 3
        // questions the count goes from 4 to 7 and position 1 is the first question.
        Backend.await(() -> list.getAdapter().getCount() == headers.length + firstQuestions.length);
        // A null convertView makes the adapter build a fresh row to read.
        View question = list.getAdapter().getView(1, null, list);
        assertEquals(firstQuestions[0], ((TextView) question.findViewById(R.id.support_title)).getText().toString());
    }

    /** The T&C and privacy rows open the server's pages in FaxiWebViewActivity. */
    @Test
    public void termsAndPrivacyPagesOpen() throws Exception {
        NavigationActivity nav = AccountSettingsScreens.accountTab(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        // Both pages are fixed paths under the server base that StaticConstants gives for this
        // context.
        String server = StaticConstants.getServer(nav);

        AccountSettingsScreens.tapRow(nav, R.id.account_terms_and_conditions);
        FaxiWebViewActivity terms = AccountSettingsScreens.open(FaxiWebViewActivity.class,
                AccountSettingsScreens.started(nav, FaxiWebViewActivity.class));
        WebView page = terms.findViewById(R.id.faxi_web_view);
        // Robolectric's WebView shadow records the last URL loaded, so the page is checked without
        // rendering it.
        assertEquals(server + "/en/terms-and-conditions-mobile.php", shadowOf(page).getLastLoadedUrl());

        // Each row tap starts its own FaxiWebViewActivity, so the started intent is taken again
        // after this tap.
        AccountSettingsScreens.tapRow(nav, R.id.account_privacy_policy);
        FaxiWebViewActivity privacy = AccountSettingsScreens.open(FaxiWebViewActivity.class,
                AccountSettingsScreens.started(nav, FaxiWebViewActivity.class));
        page = privacy.findViewById(R.id.faxi_web_view);
        assertEquals(server + "/en/privacy-policy-app.php", shadowOf(page).getLastLoadedUrl());
    }
}
