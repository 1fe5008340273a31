/*
 * Turns named user actions, screen views and notification events into calls on the object returned
 * by FirebaseTracker.getFirebaseTracker(), so callers never build event strings themselves. Each
 * static method picks a category, an action and sometimes a label from the private Category,
 * Action and Label constant sets, or takes some of them from its arguments, then passes them to
 * trackEvent, trackEventWithScreen or trackEventWithBundle. The two public enums let callers name
 * a variant, which a method maps to a fixed label. No state is kept here, and every method fetches
 * the tracker again on each call, so the methods can be called in any order.
 */
package com.dralevia.faxi.events.firebase;

import android.os.Bundle;

/**
 * Has only static methods and nested types; callers use it through the class name and nothing here
 * creates an instance.
 */
public class FirebaseEvents {

    /**
     * Uses the two-argument trackEvent, so the event carries a category and action but no label.
     */
    public static void trackSignOut() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.CLICK_ACTION, Action.SIGN_OUT);
    }

    public static void trackForgottenPassword() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.CLICK_ACTION, Action.FORGOTTEN_PASSWORD);
    }

    /**
     * Maps the enum to a label under one fixed category and action; for example NFC sends
     * ("Journey_Information", "Presented_Ticket", "NFC") and BLE_AUTO sends the label "BLE_Auto".
     */
    public static void trackPresentedTicketAs(PresentedTicketAs presentedTicketAs) {
        // Compares with == rather than a switch, so a null argument matches no branch and nothing
        // is tracked, without throwing.
        if (presentedTicketAs == PresentedTicketAs.BLE_MANUAL) {
            FirebaseTracker.getFirebaseTracker().trackEvent(Category.JOURNEY_INFORMATION, Action.PRESENTED_TICKET, Label.BLE);
        } else if (presentedTicketAs == PresentedTicketAs.BLE_AUTO) {
            FirebaseTracker.getFirebaseTracker().trackEvent(Category.JOURNEY_INFORMATION, Action.PRESENTED_TICKET, Label.BLE_AUTOMATIC);
        } else if (presentedTicketAs == PresentedTicketAs.NFC) {
            FirebaseTracker.getFirebaseTracker().trackEvent(Category.JOURNEY_INFORMATION, Action.PRESENTED_TICKET, Label.NFC);
        } else if (presentedTicketAs == PresentedTicketAs.QR_CODE) {
            FirebaseTracker.getFirebaseTracker().trackEvent(Category.JOURNEY_INFORMATION, Action.PRESENTED_TICKET, Label.QR_CODE);
        }
    }

    /**
     * Viewing a passenger is recorded under the driver setup category; VIA_SEARCH sends
     * ("Driver_Carpool_Setup", "View_Passenger", "Via_Search"). A null argument sends nothing.
     */
    public static void trackViewPassenger(ViewDriverOrPassengerAs viewDriverOrPassengerAs) {
        if (viewDriverOrPassengerAs == ViewDriverOrPassengerAs.VIA_MAP_ICON) {
            FirebaseTracker.getFirebaseTracker().trackEvent(Category.DRIVER_CARPOOL_SETUP, Action.VIEW_PASSENGER, Label.VIA_MAP_ICON);
        } else if (viewDriverOrPassengerAs == ViewDriverOrPassengerAs.VIA_SEARCH) {
            FirebaseTracker.getFirebaseTracker().trackEvent(Category.DRIVER_CARPOOL_SETUP, Action.VIEW_PASSENGER, Label.VIA_SEARCH);
        }
    }

    /**
     * Mirror of trackViewPassenger, but uses the passenger setup category with the View_Driver
     * action. A null argument sends nothing.
     */
    public static void trackViewDriver(ViewDriverOrPassengerAs viewDriverOrPassengerAs) {
        if (viewDriverOrPassengerAs == ViewDriverOrPassengerAs.VIA_MAP_ICON) {
            FirebaseTracker.getFirebaseTracker().trackEvent(Category.PASSENGER_CARPOOL_SETUP, Action.VIEW_DRIVER, Label.VIA_MAP_ICON);
        } else if (viewDriverOrPassengerAs == ViewDriverOrPassengerAs.VIA_SEARCH) {
            FirebaseTracker.getFirebaseTracker().trackEvent(Category.PASSENGER_CARPOOL_SETUP, Action.VIEW_DRIVER, Label.VIA_SEARCH);
        }
    }

    /**
     * The caller's string becomes the label as given; the category and action constants hold the
     * same text "Uploaded_Profile_Picture".
     */
    public static void trackProfilePictureUploaded(String locationProviderName) {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.PROFILE_PICTURE_UPLOADED, Action.PROFILE_PICTURE_UPLOADED, locationProviderName);
    }

    /**
     * Both route-matching searches share the route_matching category and differ only in action;
     * the caller's string is the label.
     */
    public static void trackRouteMatchingSearchForDrivers(String locationProviderName) {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.ROUTE_MATCHING, Action.ROUTE_MATCHING_SEARCH_DRIVER, locationProviderName);
    }

    public static void trackRouteMatchingSearchForPassengers(String locationProviderName) {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.ROUTE_MATCHING, Action.ROUTE_MATCHING_SEARCH_PASSENGER, locationProviderName);
    }

    /**
     * From here to trackPasswordClicked each method sends a new_onboarding category event with a
     * fixed action and no label, such as "ob_opened" here.
     */
    public static void trackOnboardingOpened() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_ONBOARDING_OPENED);
    }

    public static void trackSignUpTabClicked() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_SIGN_UP_TAB_CLICKED);
    }

    public static void trackLogInTabClicked() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_LOG_IN_TAB_CLICKED);
    }

    public static void trackResetPassword() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_RESET_PASSWORD);
    }

    public static void trackSignUpAction() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_SIGN_UP_ACTION);
    }

    public static void trackLogInAction() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_LOG_IN_ACTION);
    }

    public static void trackMatchOpened() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_MATCH_OPENED);
    }

    public static void trackMatchSelectGroup() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_MATCH_SELECT_GROUP);
    }

    public static void trackMatchOpenSearch() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_MATCH_OPEN_SEARCH);
    }

    public static void trackSearchOpened() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_SEARCH_OPENED);
    }

    public static void trackSearchFilterOpened() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_SEARCH_FILTER_OPENED);
    }

    public static void trackSearchTypeOpened() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_SEARCH_TYPE_OPENED);
    }

    public static void trackSearchingGroups() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_SEARCHING_GROUPS);
    }

    public static void trackSearchSelectGroup() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_SEARCH_SELECT_GROUP);
    }

    public static void trackContactUsOpened() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_CONTACT_US_OPENED);
    }

    public static void trackPlanCommuteOpened() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_PLAN_COMMUTE_OPENED);
    }

    public static void trackChangeHome() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_CHANGE_HOME);
    }

    public static void trackChangeHaveCar() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_CHANGE_HAVE_CAR);
    }

    public static void trackChangeGender() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_CHANGE_GENDER);
    }

    public static void trackChangeSameGender() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_CHANGE_SAME_GENDER);
    }

    public static void trackChangeQuietCommute() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_CHANGE_QUIET_COMMUTE);
    }

    public static void trackChangeSmoking() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_CHANGE_SMOKING);
    }

    /**
     * Sends the action "plan_commute_next", which follows the plan-commute changes tracked by the
     * methods above.
     */
    public static void trackPlannCommuteNext() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_PLAN_COMMUTE_NEXT);
    }

    public static void trackCustomFieldsOpened() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_CUSTOM_FIELDS_OPENED);
    }

    public static void trackStartCarpooling() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONOARDING_START_CARPOOLING);
    }

    public static void trackTacLearnMore() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONBOARDING_TAC_LEARN_MORE);
    }

    /**
     * Despite the method name, the action sent is the text "personal_data_checked".
     */
    public static void trackPersonalDataProcessingLearnMore() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.CONSENT_PERSONAL_DATA);
    }

    public static void trackPrivacyPolicyLearnMore() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONBOARDING_PRIVACY_POLICY_LEARN_MORE);
    }

    /**
     * Sends "email_field_focused"; the tracked moment is the field gaining focus, going by the
     * constant's text.
     */
    public static void trackEmailClicked() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONBOARDING_EMAIL_CLICKED);
    }

    public static void trackPasswordClicked() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.NEW_ONBOARDING, Action.ONBOARDING_PASSWORD_CLICKED);
    }

    /**
     * Sends only category and action; trackButtonTap below uses the same button_tap category but
     * also passes a screen name.
     */
    public static void trackButtonClick(String actionName){
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.BUTTON_TAP, actionName);
    }

    /**
     * Passes the screen name through trackEventWithScreen rather than as a label, so it travels
     * separately from the category and action.
     */
    public static void trackTap(String actionName, String screenName) {
        FirebaseTracker.getFirebaseTracker().trackEventWithScreen(Category.TAP, actionName, screenName);
    }

    public static void trackButtonTap(String actionName, String screenName) {
        FirebaseTracker.getFirebaseTracker().trackEventWithScreen(Category.BUTTON_TAP, actionName, screenName);
    }

    /**
     * The caller supplies the action type and the label is always "Generated"; the overload below
     * sends the same three values plus a bundle.
     */
    public static void trackPushNotificationEventGenerated(String actionType) {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.PUSH_NOTIFICATIONS, actionType, Label.NOTIFICATION_GENERATED);
    }

    /**
     * Takes the bundle first, while trackStartAbortJourneyEventGenerated takes it last, so
     * argument order differs between the bundle-taking methods.
     */
    public static void trackPushNotificationEventGenerated(Bundle bundle, String actionType) {
        FirebaseTracker.getFirebaseTracker().trackEventWithBundle(Category.PUSH_NOTIFICATIONS, actionType, Label.NOTIFICATION_GENERATED, bundle);
    }

    /**
     * Passes null as the label, so the event carries only the button_tap category, the caller's
     * action and the bundle.
     */
    public static void trackStartAbortJourneyEventGenerated(String actionType, Bundle bundle) {
        FirebaseTracker.getFirebaseTracker().trackEventWithBundle(Category.BUTTON_TAP, actionType, null, bundle);
    }

    /**
     * Pairs a fixed notification action with the label "Tapped"; for example this sends
     * ("Push_notification", "CARPARK_TICKET_NOTIF", "Tapped").
     */
    public static void trackPushNotificationTicketTapped() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.PUSH_NOTIFICATIONS, Action.ACTION_TYPE_CARPARK_NOTIF, Label.NOTIFICATION_TAPPED);
    }

    public static void trackPushNotificationMessageTapped() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.PUSH_NOTIFICATIONS, Action.ACTION_TYPE_MESSAGE_REPLY, Label.NOTIFICATION_TAPPED);
    }

    public static void trackPushNotificationCarpoolInviteTapped() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.PUSH_NOTIFICATIONS, Action.ACTION_TYPE_CARPOOL_INVITE, Label.NOTIFICATION_TAPPED);
    }

    /**
     * Local notifications use their own category; the same CARPOOL_IS_ACTIVE action is sent with
     * "Generated" here and with "Tapped" in the next method.
     */
    public static void trackCarpoolIsActiveNotificationGenerated() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.LOCAL_NOTIFICATIONS, Action.CARPOOL_IS_ACTIVE, Label.NOTIFICATION_GENERATED);
    }

    public static void trackCarpoolIsActiveNotificationTapped() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.LOCAL_NOTIFICATIONS, Action.CARPOOL_IS_ACTIVE, Label.NOTIFICATION_TAPPED);
    }

    public static void trackCarpoolStartingSoonNotificationTapped() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.LOCAL_NOTIFICATIONS, Action.CARPOOL_STARTING_SOON, Label.NOTIFICATION_TAPPED);
    }

    public static void trackFastestRouteNotificationTapped() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.LOCAL_NOTIFICATIONS, Action.FASTEST_ROUTE, Label.NOTIFICATION_TAPPED);
    }

    /**
     * Writes into the caller's bundle in place: Bundle.putString replaces any existing "action"
     * value, so the bundle still holds "people_on_my_route_suggestions_cell" after this returns. A
     * null bundle throws NullPointerException before anything is tracked.
     */
    public static void trackPeopleOnMyRouteViewOnMapClick(Bundle bundle) {
        bundle.putString("action", Action.ROUTE_MATHING_VIEW_ON_MAP);
        // Uses the two-argument trackEventWithBundle, so the action reaches the tracker only
        // inside the bundle, not as its own argument.
        FirebaseTracker.getFirebaseTracker().trackEventWithBundle(Category.CELL_TAP, bundle);
    }

    public static void trackMapProfilePictureClick() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.CLICK_ACTION, Action.DISCOVERY_MAP_PROFILE_PICTURE_CLICK);
    }

    public static void trackPushNotificationTopUpTapped() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.PUSH_NOTIFICATIONS, Action.ACTION_TOP_UP_DECLINE, Label.NOTIFICATION_TAPPED);
    }

    public static void trackSuggestedMessageClick() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.CLICK_ACTION, Action.SUGGESTED_MESSAGE_TAPPED);
    }

    /**
     * The name fills the action slot and the action fills the label slot; for example
     * ("marketing", "granted") would send (Click_Action, "marketing", "granted").
     */
    public static void trackConsentUpdated(String name, String action) {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.CLICK_ACTION, name, action);
    }

    public static void trackMessageSent() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.CLICK_ACTION, Action.MESSAGE_SENT);
    }

    /**
     * Builds the action by concatenation: a reason "timeout" gives "error_screen_timeout"; a null
     * reason gives "error_screen_null", since Java string concatenation writes null as that text.
     */
    public static void trackErrorScreen(String showReason) {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, Action.ERROR_SCREEN_ + showReason);
    }

    /**
     * Uses a hyphenated prefix, so a mode name "bus" gives the action "journey-info-bus" under
     * button_tap.
     */
    public static void trackSelectedTransportMode(String transportModeName) {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.BUTTON_TAP, "journey-info-" + transportModeName);
    }

    /**
     * The screen-view methods from here on all send the show_screen category with a fixed screen
     * name as the action and no label.
     */
    public static void trackJourneyInformationScreen() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "journey_information");
    }

    public static void trackDiscoverPeopleScreen() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "discover_people");
    }

    public static void trackQRCodeScreen() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "qr_code");
    }

    public static void trackOffersConsentScreen() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "offers_consent");
    }

    public static void trackJourneyHistoryScreen() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "journey_history");
    }

    public static void trackKintoNotificationBottomSheetDialog() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "kinto_notification_bottom_sheet");
    }

    public static void trackReminderScreen() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "reminder");
    }

    public static void trackSearchUsersScreen() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "search_users");
    }

    public static void trackBrowseCommunityScreen() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "browse_community");
    }

    public static void trackFiltersScreen() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "filters_screen");
    }

    /**
     * Builds the action from the argument; "location" gives "missing_service_location", and null
     * gives "missing_service_null".
     */
    public static void trackMissingServicesNotification(String notificationsMissingServicesSettingsWhy) {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "missing_service_" + notificationsMissingServicesSettingsWhy);
    }

    public static void trackDirectionTimeScreen() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "direction_time_screen");
    }

    /**
     * The switch-style methods here keep a fixed action naming the setting and put the caller's
     * value in the label, for example (Click_Action, "smoking", action).
     */
    public static void trackLastActivityUpdated(String action) {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.CLICK_ACTION, "last_activity", action);
    }

    public static void trackCarOwnersSwitch(String action) {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.CLICK_ACTION, "car_owners", action);
    }

    public static void trackDedicatedDriversSwitch(String action) {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.CLICK_ACTION, "dedicated_drivers", action);
    }

    public static void trackSmokingSwitch(String action) {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.CLICK_ACTION, "smoking", action);
    }

    public static void trackMapIntroductionScreen() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "map_introduction");
    }

    public static void trackJoinCommunityBottomSheetScreen() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "join_community_modality");
    }

    public static void trackCommunityDetailsBottomSheetScreen() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "community_details_modality");
    }

    public static void trackVodacomIntroductionTutorial() {
        FirebaseTracker.getFirebaseTracker().trackEvent(Category.SHOW_CUSTOM_SCREEN, "vodacom_introduction_tutorial");
    }

    /**
     * Each value has its own label in trackPresentedTicketAs, so a new value added here sends
     * nothing until a branch is added there.
     */
    public enum PresentedTicketAs {
        BLE_MANUAL, BLE_AUTO, NFC, QR_CODE
    }

    /**
     * Shared by trackViewPassenger and trackViewDriver; a new value sends nothing in either method
     * until both get a matching branch.
     */
    public enum ViewDriverOrPassengerAs {
        VIA_MAP_ICON, VIA_SEARCH
    }

    /**
     * Fields of an interface are implicitly public static final, so these are compile-time string
     * constants; making the interface private keeps them usable only inside this class.
     */
    private interface Category {

        String PUSH_NOTIFICATIONS = "Push_notification";
        String LOCAL_NOTIFICATIONS = "Local_notification";
        String CELL_TAP = "cell_tap";
        String JOURNEY_INFORMATION = "Journey_Information";
        String DRIVER_CARPOOL_SETUP = "Driver_Carpool_Setup";
        String PASSENGER_CARPOOL_SETUP = "Passenger_Carpool_Setup";
        String PROFILE_PICTURE_UPLOADED = "Uploaded_Profile_Picture";
        String ROUTE_MATCHING = "route_matching";
        String NEW_ONBOARDING = "new_onboarding";
        String BUTTON_TAP = "button_tap";
        String CLICK_ACTION = "Click_Action";
        String TAP = "tap";
        String SHOW_CUSTOM_SCREEN = "show_screen";
    }

    /**
     * Action texts mix cases and separators, and the tracker receives them exactly as written, so
     * changing one changes the recorded action name.
     */
    private interface Action {

        String ACTION_TYPE_MESSAGE_REPLY = "REPLY_TO_MESSAGE_NOTIF";
        String ACTION_TYPE_CARPARK_NOTIF = "CARPARK_TICKET_NOTIF";
        String ACTION_TYPE_CARPOOL_INVITE = "CARPOOL_INVITE";

        String CARPOOL_IS_ACTIVE = "CARPOOL_IS_ACTIVE_NOTIF";
        String CARPOOL_STARTING_SOON = "CARPOOL_STARTING_SOON_NOTIF";
        String FASTEST_ROUTE = "FASTEST_ROUTE_NOTIF";

        String FORGOTTEN_PASSWORD = "Forgotten_Password";
        String SIGN_OUT = "Sign_Out";
        String PRESENTED_TICKET = "Presented_Ticket";
        String PROFILE_PICTURE_UPLOADED = "Uploaded_Profile_Picture";
        String VIEW_PASSENGER = "View_Passenger";
        String VIEW_DRIVER= "View_Driver";
        String ROUTE_MATHING_VIEW_ON_MAP = "people_on_my_route_suggestions_cell";
        String DISCOVERY_MAP_PROFILE_PICTURE_CLICK = "click_profile_photo";
        String ROUTE_MATCHING_SEARCH_DRIVER= "Route_Matching_Search_For_Driver";
        String ROUTE_MATCHING_SEARCH_PASSENGER= "Route_Matching_Search_For_Passenger";
        String ACTION_TOP_UP_DECLINE = "TOP_UP_DECLINE_NOTIF";
        String SUGGESTED_MESSAGE_TAPPED = "suggested_message_tapped";
        String MESSAGE_SENT = "message_sent";
        /**
         * Used only as a prefix: trackErrorScreen appends the reason to it, which is why it ends
         * with an underscore.
         */
        String ERROR_SCREEN_ = "error_screen_";

        /**
         * The onboarding actions are short lowercase texts without a shared prefix; the
         * new_onboarding category is what groups them.
         */
        String ONOARDING_ONBOARDING_OPENED = "ob_opened";
        String ONOARDING_SIGN_UP_TAB_CLICKED = "tab_sign_up";
        String ONOARDING_LOG_IN_TAB_CLICKED = "tab_log_in";
        String ONOARDING_RESET_PASSWORD = "reset_password";
        String ONOARDING_SIGN_UP_ACTION = "sign_up";
        String ONOARDING_LOG_IN_ACTION = "log_in";
        String ONOARDING_MATCH_OPENED = "match_opened";
        String ONOARDING_MATCH_SELECT_GROUP = "match_select_group";
        String ONOARDING_MATCH_OPEN_SEARCH = "match_open_search";
        String ONOARDING_SEARCH_OPENED = "search_opened";
        String ONOARDING_SEARCH_FILTER_OPENED = "search_filter_opened";
        String ONOARDING_SEARCH_TYPE_OPENED = "search_type_opened";
        String ONOARDING_SEARCHING_GROUPS = "searching_groups";
        String ONOARDING_SEARCH_SELECT_GROUP = "search_select_group";
        String ONOARDING_CONTACT_US_OPENED = "contactus_opened";
        String ONOARDING_PLAN_COMMUTE_OPENED = "plan_commute_opened";
        String ONOARDING_CHANGE_HOME = "change_home";
        String ONOARDING_CHANGE_HAVE_CAR = "change_have_car";
        String ONOARDING_CHANGE_GENDER = "change_gender";
        String ONOARDING_CHANGE_SAME_GENDER = "change_same_gender";
        String ONOARDING_CHANGE_QUIET_COMMUTE = "change_quiet_commute";
        String ONOARDING_CHANGE_SMOKING = "change_smoking";
        String ONOARDING_PLAN_COMMUTE_NEXT = "plan_commute_next";
        String ONOARDING_CUSTOM_FIELDS_OPENED = "custom_fields_opened";
        String ONOARDING_START_CARPOOLING = "start_carpooling";
        String ONBOARDING_TAC_LEARN_MORE = "terms_learn_more";
        String CONSENT_PERSONAL_DATA = "personal_data_checked";
        String ONBOARDING_PRIVACY_POLICY_LEARN_MORE = "privacy_policy_learn_more";
        String ONBOARDING_EMAIL_CLICKED = "email_field_focused";
        String ONBOARDING_PASSWORD_CLICKED = "password_field_focused";
    }

    /**
     * Labels refine an event within its category and action; the same label, such as "Tapped", is
     * reused across push and local notifications.
     */
    private interface Label {
        String BLE = "BLE";
        String BLE_AUTOMATIC = "BLE_Auto";
        String NFC = "NFC";
        String QR_CODE = "QR_Code";
        String GPS = "GPS";
        String VIA_MAP_ICON = "Via_Map_Icon";
        String VIA_SEARCH = "Via_Search";
        String NOTIFICATION_GENERATED = "Generated";
        String NOTIFICATION_TAPPED = "Tapped";
    }
}
