/*
 * Reports screen views to Firebase Analytics for the app's activities, fragments, bottom sheets
 * and dialogs, with one static method per screen that the screen calls with its host Activity.
 * Most methods pass the simple name of a screen class to track, which asks AnalyticsHelper for a
 * label and hands the result to trackScreenName. trackConsentActivity and trackFaxiWebView skip
 * that lookup and send the caller's string as it is. Every path ends in the FirebaseTracker
 * singleton, so FirebaseTracker.init must have run before any of these methods, or
 * getFirebaseTracker throws IllegalStateException. No state is kept in this class.
 */
package com.dralevia.faxi.events.firebase;

import android.app.Activity;

import com.dralevia.faxi.account.AccountFragment;
import com.dralevia.faxi.account.AccountLastActivity;
import com.dralevia.faxi.account.CarpoolingPreferencesActivity;
import com.dralevia.faxi.account.NotificationsActivity;
import com.dralevia.faxi.account.PersonalDetailsActivity;
import com.dralevia.faxi.account.VehicleInformationActivity;
import com.dralevia.faxi.account.WorkingHoursActivity;
import com.dralevia.faxi.account.community.CommunityActivity;
import com.dralevia.faxi.account.community.CommunityDetailsActivity;
import com.dralevia.faxi.account.community.groupAccount.GroupAccountActivity;
import com.dralevia.faxi.account.statistics.StatisticsActivity;
import com.dralevia.faxi.dialogs.StartJourneyDialog;
import com.dralevia.faxi.digitalWallet.BarclaycardWebView;
import com.dralevia.faxi.digitalWallet.DigitalWalletActivity;
import com.dralevia.faxi.digitalWallet.PayPalWebView;
import com.dralevia.faxi.discoveryMap.DiscoveryMapV2;
import com.dralevia.faxi.discoveryMap.helpers.DirectionTimeBottomSheet;
import com.dralevia.faxi.discoveryMap.helpers.FiltersBottomSheet;
import com.dralevia.faxi.discoveryMap.helpers.UserProfileBottomSheet;
import com.dralevia.faxi.discoveryMap.searchPeople.SearchUsersBottomSheet;
import com.dralevia.faxi.enRouteMap.EnRouteMapActivity;
import com.dralevia.faxi.fastestRoute.FastestRouteActivity;
import com.dralevia.faxi.fastestRoute.commuteMap.FastestRouteMapActivity;
import com.dralevia.faxi.findCommunity.FindCommunityActivity;
import com.dralevia.faxi.findCommunity.JoinCommunityActivity;
import com.dralevia.faxi.findCommunity.JoinCommunityEssentialsActivity;
import com.dralevia.faxi.findCommunity.PlanCommuteActivity;
import com.dralevia.faxi.journeys.Journeys;
import com.dralevia.faxi.journeys.helpers.QRCodeScannerBottomSheet;
import com.dralevia.faxi.journeys.helpers.QrCodeBottomSheet;
import com.dralevia.faxi.journeys.history.JourneyHistoryBottomSheet;
import com.dralevia.faxi.messaging.ConversationActivity;
import com.dralevia.faxi.messaging.MessagesFragment;
import com.dralevia.faxi.messaging.NewMessageActivity;
import com.dralevia.faxi.navigation.DeepLinkingActivity;
import com.dralevia.faxi.navigation.FaxiOffersFragment;
import com.dralevia.faxi.navigation.SelectorActivity;
import com.dralevia.faxi.onboarding.OnboardingV2;
import com.dralevia.faxi.onboarding.PasswordResetActivity;
import com.dralevia.faxi.support.SupportActivity;
import com.dralevia.faxi.tickets.ParkAndRideTicketDetails;
import com.dralevia.faxi.tickets.TicketConfirmActivity;
import com.dralevia.faxi.tickets.TicketsActivity;
import com.dralevia.faxi.tickets.carparkTicketDetails;
import com.dralevia.faxi.tickets.dynamicTickets.BuyTicketActivity;
import com.dralevia.faxi.utils.AnalyticsHelper;
import com.dralevia.faxi.vodacom.AddMerchantID;
import com.dralevia.faxi.vodacom.VodacomIntroductionTutorial;

@SuppressWarnings("unused")
public class FirebaseScreenHit {

    /**
     * Sends the label unchanged: the tracker either writes it to the debug log (when tracking is
     * disabled) or sets it as the current screen for this activity. The IllegalStateException from
     * an uninitialised tracker is not caught here and reaches the screen that called.
     */
    private static void trackScreenName(Activity activity, String screenName) {
        FirebaseTracker.getFirebaseTracker().trackScreen(activity, screenName);
    }

    // Uses the configured analytics name for the screen, falling back to the given name
    private static void track(Activity activity, String screenName) {
        // The lookup gets the activity as well as the name, so the label it returns can depend on
        // that context.
        String analyticsValue = AnalyticsHelper.getAnalyticsValue(activity, screenName);
        // Only a null result falls back, and any non-null result replaces the class name. For
        // example, a null lookup for "TicketsActivity" reports "TicketsActivity" itself.
        String label = analyticsValue == null ? screenName : analyticsValue;
        trackScreenName(activity, label);
    }

    public static void trackDeepLinkingActivity(Activity activity) {
        // getSimpleName gives the class name without its package, here "DeepLinkingActivity".
        // Renaming that class changes the key looked up and, when the lookup returns null, the
        // label that is reported.
        track(activity, DeepLinkingActivity.class.getSimpleName());
    }

    public static void trackConsentActivity(Activity activity, String simpleName) {
        // The caller chooses the name and no AnalyticsHelper lookup is done, so the string reaches
        // the tracker exactly as given.
        trackScreenName(activity, simpleName);
    }

    public static void trackFaxiWebView(Activity activity, String simpleName) {
        // Takes the same direct path as trackConsentActivity: the caller's name is reported
        // without a lookup.
        trackScreenName(activity, simpleName);
    }

    public static void trackJourneyHistory(Activity activity) {
        // Bottom sheets and dialogs are recorded against the Activity passed in, with the sheet's
        // or dialog's class name as the label.
        track(activity, JourneyHistoryBottomSheet.class.getSimpleName());
    }

    public static void trackStartJourneyDialog(Activity activity) {
        track(activity, StartJourneyDialog.class.getSimpleName());
    }

    public static void trackQRCodeBottomSheet(Activity activity) {
        track(activity, QrCodeBottomSheet.class.getSimpleName());
    }

    public static void trackQRCodeScannerBottomSheet(Activity activity) {
        track(activity, QRCodeScannerBottomSheet.class.getSimpleName());
    }

    public static void trackVodacomIntroductionTutorial(Activity activity) {
        track(activity, VodacomIntroductionTutorial.class.getSimpleName());
    }

    public static void trackFiltersBottomSheet(Activity activity) {
        track(activity, FiltersBottomSheet.class.getSimpleName());
    }

    public static void trackDirectionTimeBottomSheet(Activity activity) {
        track(activity, DirectionTimeBottomSheet.class.getSimpleName());
    }

    public static void trackSearchUsersBottomSheet(Activity activity) {
        track(activity, SearchUsersBottomSheet.class.getSimpleName());
    }

    public static void trackUserProfileBottomSheet(Activity activity) {
        track(activity, UserProfileBottomSheet.class.getSimpleName());
    }

    public static void trackStatistics(Activity activity) {
        track(activity, StatisticsActivity.class.getSimpleName());
    }

    public static void trackCommutePlanner(Activity activity) {
        // The method name and the screen class differ: the commute planner is reported under
        // FastestRouteActivity's simple name.
        track(activity, FastestRouteActivity.class.getSimpleName());
    }

    public static void trackCarparkTicketDetails(Activity activity) {
        // The label is the class name exactly as spelled, starting in lower case:
        // "carparkTicketDetails".
        track(activity, carparkTicketDetails.class.getSimpleName());
    }

    public static void trackBuyTicketActivity(Activity activity) {
        track(activity, BuyTicketActivity.class.getSimpleName());
    }

    public static void trackGroupAccountActivity(Activity activity) {
        track(activity, GroupAccountActivity.class.getSimpleName());
    }

    public static void trackPlanCommuteActivity(Activity activity) {
        track(activity, PlanCommuteActivity.class.getSimpleName());
    }

    public static void trackJoinCommunityActivity(Activity activity) {
        track(activity, JoinCommunityActivity.class.getSimpleName());
    }

    public static void trackPayPalWebView(Activity activity) {
        // Unlike trackFaxiWebView, this web view goes through the lookup path in track.
        track(activity, PayPalWebView.class.getSimpleName());
    }

    public static void trackCommuteMap(Activity activity) {
        // As with trackCommutePlanner, the label comes from FastestRouteMapActivity and not from
        // the method's name.
        track(activity, FastestRouteMapActivity.class.getSimpleName());
    }

    public static void trackEnRouteMapActivity(Activity activity) {
        track(activity, EnRouteMapActivity.class.getSimpleName());
    }

    public static void trackNewMessageActivity(Activity activity) {
        track(activity, NewMessageActivity.class.getSimpleName());
    }

    public static void trackPasswordResetActivity(Activity activity) {
        track(activity, PasswordResetActivity.class.getSimpleName());
    }

    public static void trackNotificationsActivity(Activity activity) {
        track(activity, NotificationsActivity.class.getSimpleName());
    }

    public static void trackTicketsActivity(Activity activity) {
        track(activity, TicketsActivity.class.getSimpleName());
    }

    public static void trackTicketConfirm(Activity activity) {
        track(activity, TicketConfirmActivity.class.getSimpleName());
    }

    public static void trackFindCommunityActivity(Activity activity) {
        track(activity, FindCommunityActivity.class.getSimpleName());
    }

    public static void trackJourneys(Activity activity) {
        track(activity, Journeys.class.getSimpleName());
    }

    public static void trackMessagesFragment(Activity activity) {
        // A fragment is tracked through its host Activity, and the label is the fragment's class
        // name.
        track(activity, MessagesFragment.class.getSimpleName());
    }

    public static void trackJoinCommunityEssentialsActivity(Activity activity) {
        track(activity, JoinCommunityEssentialsActivity.class.getSimpleName());
    }

    public static void trackBarclaycardWebView(Activity activity) {
        track(activity, BarclaycardWebView.class.getSimpleName());
    }

    public static void trackConversationActivity(Activity activity) {
        track(activity, ConversationActivity.class.getSimpleName());
    }

    public static void trackOnboardingV2(Activity activity) {
        track(activity, OnboardingV2.class.getSimpleName());
    }

    public static void trackParkAndRideTicketDetails(Activity activity) {
        track(activity, ParkAndRideTicketDetails.class.getSimpleName());
    }

    public static void trackDigitalWalletActivity(Activity activity) {
        track(activity, DigitalWalletActivity.class.getSimpleName());
    }

    public static void trackDiscoveryMap(Activity activity) {
        // Reports DiscoveryMapV2's simple name with its version suffix included, so renaming that
        // class changes the key looked up.
        track(activity, DiscoveryMapV2.class.getSimpleName());
    }

    public static void trackAccount(Activity activity) {
        // The account screen is reported under the AccountFragment name, set against whatever
        // Activity hosts it.
        track(activity, AccountFragment.class.getSimpleName());
    }

    public static void trackOffers(Activity activity) {
        // Reported under FaxiOffersFragment's simple name, not under "Offers".
        track(activity, FaxiOffersFragment.class.getSimpleName());
    }

    public static void trackPersonalDetails(Activity activity) {
        track(activity, PersonalDetailsActivity.class.getSimpleName());
    }

    public static void trackCarpoolingPreferences(Activity activity) {
        track(activity, CarpoolingPreferencesActivity.class.getSimpleName());
    }

    public static void trackVehicleInformation(Activity activity) {
        track(activity, VehicleInformationActivity.class.getSimpleName());
    }

    public static void trackCommunityActivity(Activity activity) {
        track(activity, CommunityActivity.class.getSimpleName());
    }

    public static void trackCommunityDetails(Activity activity) {
        track(activity, CommunityDetailsActivity.class.getSimpleName());
    }

    public static void trackSelectorActivity(Activity activity) {
        track(activity, SelectorActivity.class.getSimpleName());
    }

    public static void trackSupportActivity(Activity activity) {
        track(activity, SupportActivity.class.getSimpleName());
    }

    public static void trackWorkingHoursActivity(Activity activity) {
        track(activity, WorkingHoursActivity.class.getSimpleName());
    }

    public static void trackAccountLastActivity(Activity activity) {
        track(activity, AccountLastActivity.class.getSimpleName());
    }

    public static void trackAddMerchantID(Activity activity) {
        // As with every method here, nothing is cached between calls. Each call repeats the lookup
        // and sends the label again, so calling it twice reports the screen twice.
        track(activity, AddMerchantID.class.getSimpleName());
    }
}
