/*
 * Turns a launch Intent's data URI into navigation callbacks on a listener, which must be set with
 * setNotificationParserInterface before any parse method runs.
 * handleAPPOPAndDeepLinkingNotifications is the entry point. URIs holding "appop=" are handed
 * through the urlFromIntent field to parseAPPOPNotification. All other URIs go to
 * parseDeepLinkingNotification, which routes password-reset, activation, community-join and
 * message links. A pending community fastcode is kept in the Welcome_Prefs SharedPreferences: join
 * links store it, most other links clear it, and the activation flow reads and removes it. For
 * app-operation and join links, a user who is not logged in, has no organisation or has an
 * unverified email is sent to onboarding instead of an app screen.
 */
package com.dralevia.faxi.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.dralevia.faxi.digitalWallet.DigitalWalletActivity;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.Endpoint;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Message;
import com.dralevia.faxi.tickets.TicketsActivity;

import java.util.HashMap;
import java.util.Map;

public class NotificationParser {

    /**
     * Carries the URI text from handleAPPOPAndDeepLinkingNotifications to parseAPPOPNotification.
     * It is reset to empty after a logged-in dispatch or an email-verified onboarding, and
     * otherwise keeps the last URI.
     */
    private String urlFromIntent = "";
    private static final String TAG = "NotificationParser";
    /**
     * Receives every routing decision; it is null until setNotificationParserInterface is called,
     * and the parse methods call it without a null check.
     */
    private NotificationParser.NotificationParserInterface notificationParserInterface;

    /**
     * Callbacks the host implements to act on a parsed link; the parser only picks which one to
     * call and passes arguments as raw strings taken from the URI.
     */
    public interface NotificationParserInterface {
        void onDeclined(String uid, String jid);
        void onApprovedToJoin(String uid, String jid);
        void onPassengerRemoved(String uid, String jid);
        void onUserAbortJourney(String uid, String jid, String travelMode, boolean openJourney, boolean isDriver);
        void onNewPassengerToApprove(String uid, String jid, String travelMode);
        void onNewPassengerJoined(String uid, String jid, String travelMode);
        void onStillCommuting();
        void onStartActivityAndReplaceFragment(Class<?> startActivityClass, final String destinationFragment);
        void onReplaceFragment(final String destinationFragment);
        void onReplaceFragmentWithBundle(String destFragment, Bundle params);
        void onQrCode();
        void onSelectOrganisation(int jsonOid, boolean autosync);
        void onStartWorkingHours();
        void onGetUserInOrganizationDetails();
        void onStartConversationActivity(String userName, String userId);
        void onStartCarparkTicketErrorDialog();
        void onOpenInitialPage();
        void onStartFindCommunityActivity(String fastcode);
        void onStartOnBoarding(String email, String resetPwdToken, String activate, String fastcode, String facebook_code);
        void onStartFaxiWebViewActivity(String url);
        void onStartOnBoardingFromNotification(String emailVerified);

    }

    public void setNotificationParserInterface(NotificationParserInterface notificationParserInterface) {
        this.notificationParserInterface = notificationParserInterface;
    }


    public void handleAPPOPAndDeepLinkingNotifications(Intent intent, Context context) {
        Uri url = intent.getData();
        if (url != null) {
            Logger.e(TAG, "parse Url : " + url.toString());
            if (url.toString().contains("appop=")){
                SharedPreferences sp = context.getSharedPreferences(StaticConstants.Welcome_Prefs, Context.MODE_PRIVATE);
                if (sp.contains("fastcode")) {
                    sp.edit().remove("fastcode").apply();
                }
                // Stored in the field because parseAPPOPNotification takes no argument and reads
                // the URI from here.
                this.urlFromIntent = url.toString();
                parseAPPOPNotification();
            }else {
                parseDeepLinkingNotification(intent,context);
            }
        } else {
            notificationParserInterface.onOpenInitialPage();
        }
        // Data is cleared only for a logged-in user, so a later pass over the same Intent falls to
        // the no-URI branch; for a logged-out user the URI stays on the Intent.
        if(UserHelper.getUser() != null)
            intent.setData(null);
    }

    /**
     * Picks the first matching substring in this order: password reset, account activation, "/@"
     * join, register-with-fastcode, then message.php for a logged-in user; anything else opens the
     * initial page. With no URI, a "Login" extra starts plain onboarding.
     */
    public void parseDeepLinkingNotification(Intent intent, Context context){
        Uri data = intent.getData();
        if (data != null && !data.toString().equals("")) {
            String url = data.toString();
            if (url.contains("/login.php?resetpwd=")) {
                SharedPreferences sp = context.getSharedPreferences(StaticConstants.Welcome_Prefs, Context.MODE_PRIVATE);
                if (sp.contains("fastcode")) {
                    sp.edit().remove("fastcode").apply();
                }
                // A reset link is only acted on when nobody is logged in; a logged-in user just
                // sees the initial page.
                if (UserHelper.getUser() == null) {
                    checkPasswordReset(data.toString());
                } else {
                    notificationParserInterface.onOpenInitialPage();
                }
            } else if (url.contains("/activate.php?code=")) {
                // Activation runs when no user is logged in, or when the logged-in user's email
                // flag is not "Y"; a verified user gets the initial page.
                if (UserHelper.getUser() == null || UserHelper.getUser() != null && !UserHelper.getUser().getEmailv().equals("Y")) {
                    checkEmailVerify(context, url);
                } else {
                    notificationParserInterface.onOpenInitialPage();
                }
            } else if (url.contains("/@")) {
                // The fastcode is everything after the first '@' in the whole URI, query included:
                // "…/@abc" gives "abc".
                String fastcode = data.toString().substring(data.toString().indexOf("@") + 1);

                SharedPreferences sp = context.getSharedPreferences(StaticConstants.Welcome_Prefs, Context.MODE_PRIVATE);
                // Stored so the code survives onboarding; checkEmailVerify later reads and removes
                // it.
                sp.edit().putString("fastcode", fastcode).apply();
                handleFastcodeJoin(fastcode);
            } else if (url.contains("/register.php?fastcode=")) {
                Uri fullUri = Uri.parse(data.toString());
                // Read through Uri parsing, so the value is decoded and ends at the next '&'.
                String fastcode = fullUri.getQueryParameter("fastcode");

                SharedPreferences sp = context.getSharedPreferences(StaticConstants.Welcome_Prefs, Context.MODE_PRIVATE);
                sp.edit().putString("fastcode", fastcode).apply();
                handleFastcodeJoin(fastcode);
            } else if (url.contains("message.php") && UserHelper.getUser() != null) {
                // clearing the saved fastcode
                SharedPreferences sp = context.getSharedPreferences(StaticConstants.Welcome_Prefs, Context.MODE_PRIVATE);
                if (sp.contains("fastcode")) {
                    sp.edit().remove("fastcode").apply();
                }
                // Only the path is matched against the endpoint URLs, so the query never changes
                // which screen opens; messages are tested first, then user settings, then the map.
                String path = data.getPath();
                if (path != null) {
                if (path.contains(Endpoint.Messages.getUrl())) {
                    Message msg = null;
                    try {
                        // A missing or non-numeric "selmid" makes parseInt throw
                        // NumberFormatException (null included), which leaves msg null.
                        msg = UserHelper.getMessageById(Integer.parseInt(data.getQueryParameter("selmid")));
                    } catch (NumberFormatException e) {
                        // no message id, or not a number: the messages tab opens
                    }
                    // A found message opens a conversation with its sender; otherwise the messages
                    // tab opens.
                    if (msg != null) {
                        notificationParserInterface.onStartConversationActivity(msg.getFromName(), String.valueOf(msg.getFromId()));
                    } else {
                        notificationParserInterface.onReplaceFragment("MESSAGES");
                    }
                } else if (path.contains(Endpoint.UserSettings.getUrl())) {
                    notificationParserInterface.onReplaceFragment("USERPROFILE");
                } else if (path.contains(Endpoint.Map.getUrl())) {
                    notificationParserInterface.onReplaceFragment("DISCOVERYMAP");
                } else {
                    notificationParserInterface.onOpenInitialPage();
                }
            }
            } else {
                notificationParserInterface.onOpenInitialPage();
            }
        } else if (intent.hasExtra("Login")) {
            // clearing the saved fastcode
            SharedPreferences sp = context.getSharedPreferences(StaticConstants.Welcome_Prefs, Context.MODE_PRIVATE);
            if (sp.contains("fastcode")) {
                sp.edit().remove("fastcode").apply();
            }
            notificationParserInterface.onStartOnBoarding(null, null, null, null, null);
        } else {
            notificationParserInterface.onOpenInitialPage();
        }
    }

    /**
     * Requires a logged-in user with at least one organisation and email flag "Y". It then asks
     * for organisation details and takes the first branch whose substring the stored URI contains.
     * "map.php" is tested before any appop value, so a map URL wins whatever appop it carries.
     */
    private void parseAPPOPNotification() {
        if (UserHelper.getUser() != null && UserHelper.getOrganisations().size() > 0 && UserHelper.getUser().getEmailv().equals("Y")){
            notificationParserInterface.onGetUserInOrganizationDetails();
            if (urlFromIntent.contains("map.php")){
                Uri userWaitingForDriverUri = Uri.parse(urlFromIntent);
                // Switches organisation only when "oid" differs from the selected one and exists
                // for the user. Example: oid=7 with 3 selected and 7 known calls
                // onSelectOrganisation(7, true).
                if (userWaitingForDriverUri.getQueryParameter("oid") != null) {
                    int oid = Integer.parseInt(userWaitingForDriverUri.getQueryParameter("oid"));
                    if (oid != UserHelper.getSelectedOrganisation().getId()) {
                        if (UserHelper.organisationExists(oid)){
                            notificationParserInterface.onSelectOrganisation(oid, true);
                        }
                    }
                }
                Bundle params = new Bundle();
                // The optional "msuid" becomes the USER_ID int for the map; without it the bundle
                // stays empty.
                if (userWaitingForDriverUri.getQueryParameter("msuid") != null) {
                    params.putInt("USER_ID", Integer.parseInt(userWaitingForDriverUri.getQueryParameter("msuid")));
                }
                notificationParserInterface.onReplaceFragmentWithBundle("DISCOVERYMAP", params);
            }else if (urlFromIntent.contains("appop=qrCodeNotification")) {
                Logger.e(TAG, "qrCodeNotification");
                notificationParserInterface.onQrCode(); 
            }else if (urlFromIntent.contains("appop=newPassengerInJourney")) {
                Logger.e(TAG, "newPassengerInJourney");
                final Map<String,String> args = new HashMap<>();
                // Splits the whole URI on '&', not just its query, then splits each piece at the
                // first '='. The first piece is the URI up to the first '&', so a key right after
                // '?' is stored under that longer key; uid, jid and tid are found only after an
                // '&'. Example: "…?appop=newPassengerInJourney&uid=5&jid=9&tid=2" gives "5", "9",
                // "2".
                String[] queryArray = urlFromIntent.split("&");
                for(String param:queryArray){
                    String[] values = param.split("=", 2);
                    args.put(values[0],values.length > 1 ? values[1] : "");
                }
                final String uid = args.containsKey("uid") ? args.get("uid") : "";
                final String jid = args.containsKey("jid") ? args.get("jid") : "";
                final String tid = args.containsKey("tid") ? args.get("tid") : "";
                // All three values must be non-empty, or no callback fires and nothing opens; tid
                // is passed as the travelMode argument.
                if (uid != null && uid.length() > 0 && jid != null && jid.length() > 0 && tid != null && tid.length() > 0) {
                    notificationParserInterface.onNewPassengerJoined(uid, jid, tid);
                }

                
            }else if (urlFromIntent.contains("appop=newPassengerToApproveInJourney")) {
                Logger.e(TAG, "newPassengerToApproveInJourney");
                final Map<String,String> args = new HashMap<>();
                String[] queryArray = urlFromIntent.split("&");
                for(String param:queryArray){
                    String[] values = param.split("=", 2);
                    args.put(values[0],values.length > 1 ? values[1] : "");
                }
                final String uid = args.containsKey("uid") ? args.get("uid") : "";
                final String jid = args.containsKey("jid") ? args.get("jid") : "";
                final String tid = args.containsKey("tid") ? args.get("tid") : "";
                if (uid != null && uid.length() > 0 && jid != null && jid.length() > 0 && tid != null && tid.length() > 0) {
                    notificationParserInterface.onNewPassengerToApprove(uid, jid, tid);
                }

            }else if (urlFromIntent.contains("appop=approvedToJoinJourney")) {
                Logger.e(TAG, "approvedToJoinJourney");
                final Map<String,String> args = new HashMap<>();
                String[] queryArray = urlFromIntent.split("&");
                for(String param:queryArray){
                    // Without a limit, split drops the text after a second '=': "uid=a=b" stores
                    // "a", where the two branches above keep "a=b".
                    String[] values = param.split("=");
                    args.put(values[0],values.length > 1 ? values[1] : "");
                }
                final String uid = args.containsKey("uid") ? args.get("uid") : "";
                final String jid = args.containsKey("jid") ? args.get("jid") : "";
                if (uid != null && uid.length() > 0 && jid != null && jid.length() > 0) {
                    notificationParserInterface.onApprovedToJoin(uid,jid);
                }

            }else if (urlFromIntent.contains("appop=declineToJoinJourney")) {
                Logger.e(TAG, "declineToJoinJourney");

                final Map<String,String> args = new HashMap<>();
                String[] queryArray = urlFromIntent.split("&");
                for(String param:queryArray){
                    String[] values = param.split("=");
                    args.put(values[0],values.length > 1 ? values[1] : "");
                }
                final String uid = args.containsKey("uid") ? args.get("uid") : "";
                final String jid = args.containsKey("jid") ? args.get("jid") : "";
                if (uid != null && uid.length() > 0 && jid != null && jid.length() > 0) {
                    notificationParserInterface.onDeclined(uid,jid);
                }

            }else if (urlFromIntent.contains("appop=userAbortedJourney")) {
                Logger.e(TAG, "userAbortedJourney");
                final Map<String,String> args = new HashMap<>();
                String[] queryArray = urlFromIntent.split("&");
                for(String param:queryArray){
                    String[] values = param.split("=");
                    args.put(values[0],values.length > 1 ? values[1] : "");
                }
                final String uid = args.containsKey("uid") ? args.get("uid") : "";
                final String jid = args.containsKey("jid") ? args.get("jid") : "";
                final String tid = args.containsKey("tid") ? args.get("tid") : "";
                // These flags are true whenever the key is present, whatever its value:
                // "&isDriver=0" still gives true.
                boolean openJourney = args.containsKey("openJourney");
                boolean isDriver = args.containsKey("isDriver");
                if (uid != null && uid.length() > 0 && jid != null && jid.length() > 0 && tid != null && tid.length() > 0) {
                    notificationParserInterface.onUserAbortJourney(uid, jid, tid, openJourney, isDriver);
                }
            }else if (urlFromIntent.contains("appop=removedFromJourney")) {
                Logger.e(TAG, "removedFromJourney");
                final Map<String,String> args = new HashMap<>();
                String[] queryArray = urlFromIntent.split("&");
                for(String param:queryArray){
                    String[] values = param.split("=");
                    args.put(values[0],values.length > 1 ? values[1] : "");
                }
                final String uid = args.containsKey("uid") ? args.get("uid") : "";
                final String jid = args.containsKey("jid") ? args.get("jid") : "";
                if (uid != null && uid.length() > 0 && jid != null && jid.length() > 0) {
                    notificationParserInterface.onPassengerRemoved(uid,jid);
                }
            }else if (urlFromIntent.contains("appop=ticket")) {

                // The tap is tracked before the dialog opens.
                FirebaseEvents.trackPushNotificationTicketTapped();
                notificationParserInterface.onStartCarparkTicketErrorDialog();

            }else if (urlFromIntent.contains("appop=stillCommuting")) {
                notificationParserInterface.onStillCommuting();
            }else if (urlFromIntent.contains("appop=openConversation")) {
                Logger.e(TAG, "openConversation");
                FirebaseEvents.trackPushNotificationMessageTapped();
                final Map<String,String> args = new HashMap<>();
                String[] queryArray = urlFromIntent.split("&");
                for(String param:queryArray){
                    String[] values = param.split("=");
                    // Pieces without a value are skipped here instead of being stored as empty.
                    // Values stay raw, so a percent-encoded name reaches the conversation still
                    // encoded; name and to_id must both be non-empty.
                    if(values.length>1)args.put(values[0],values[1]);
                }
                final String name = args.containsKey("name") ? args.get("name") : "";
                final String toId = args.containsKey("to_id") ? args.get("to_id") : "";
                if (name != null && name.length() > 0 && toId != null && toId.length() > 0) {
                    notificationParserInterface.onStartConversationActivity(name, toId);
                }
            } else if (urlFromIntent.contains("appop=pnrreminder")) {
                notificationParserInterface.onStartActivityAndReplaceFragment(TicketsActivity.class, "USERPROFILE");

            } else if (urlFromIntent.contains("appop=openCarpoolStatus")) {
                FirebaseEvents.trackCarpoolIsActiveNotificationTapped();
                notificationParserInterface.onReplaceFragment("CARPOOLSCHEDULE");
            } else if (urlFromIntent.contains("appop=openWallet")) {
                if (UserHelper.getUser() != null) {
                    FirebaseEvents.trackPushNotificationTopUpTapped();
                    notificationParserInterface.onStartActivityAndReplaceFragment(DigitalWalletActivity.class, "USERPROFILE");
                }
            } else if (urlFromIntent.contains("appop=whreminder")){
                notificationParserInterface.onStartWorkingHours();
            } else {
                // An unknown appop opens the initial page. Unless the URI is empty or exactly
                // "appop=emailVerified", it also loads the whole URI in the web view.
                notificationParserInterface.onOpenInitialPage();
                if (!urlFromIntent.equals("") && !urlFromIntent.equals("appop=emailVerified")) {
                    notificationParserInterface.onStartFaxiWebViewActivity(urlFromIntent);
                }
            }
            // Emptied so the field holds no URI once a logged-in dispatch is done.
            this.urlFromIntent = "";
        } else {
            // For users who fail the readiness check, an email-verified link resumes onboarding in
            // the verified state; anything else restarts onboarding and leaves the URI stored.
            if (urlFromIntent.contains("appop=emailVerified")){
                Logger.e(TAG, "appop=emailVerified");
                notificationParserInterface.onStartOnBoardingFromNotification("emailVerified");
                this.urlFromIntent = "";
            }else {
                notificationParserInterface.onStartOnBoarding(null, null, null, null, null);
            }
        }
    }

    /**
     * Method for actualising password
     */
    private void checkPasswordReset(final String url) {
        // Parse intent params
        if (url != null && url.contains("/login.php?resetpwd=")) {
            // Only the text after the first '?' is parsed: "…/login.php?resetpwd=abc&x=1" gives
            // token "abc"; with no resetpwd key the token is empty.
            final String intentParams = url.substring(url.indexOf("?") + 1);
            final Map<String, String> args = new HashMap<>();
            final String[] queryArray = intentParams.split("&");
            for (final String param : queryArray) {
                final String[] paramPair = param.split("=");
                args.put(paramPair[0], paramPair.length > 1 ? paramPair[1] : "");
            }

            final String token = args.containsKey("resetpwd") ? args.get("resetpwd") : "";
            Logger.info("NotificationParser", "Token from intent received");
            notificationParserInterface.onStartOnBoarding(null, token, null, null, null);

        } else {
            notificationParserInterface.onOpenInitialPage();
        }
    }

    /**
     * Method for confirmation of registration
     */
    private void checkEmailVerify(final Context context, String url) {
        // Parse intent params
        if (url != null && url.contains("/activate.php?code=")) {
            Uri uri = Uri.parse(url);
            String activationCode = uri.getQueryParameter("code");
            Logger.debug("NotificationParser", "Activation code received");
            SharedPreferences sp = context.getSharedPreferences(StaticConstants.Welcome_Prefs, Context.MODE_PRIVATE);
            String fastcode = null;
            // A fastcode stored by an earlier join link goes to onboarding together with the
            // activation code and is removed, so it is used once.
            if (sp.contains("fastcode")) {
                fastcode = sp.getString("fastcode", "");
                sp.edit().remove("fastcode").apply();
            }
            notificationParserInterface.onStartOnBoarding(null, null, activationCode, fastcode, null);

        } else {
            notificationParserInterface.onOpenInitialPage();
        }
    }


    /**
     * Handling fastcode join
     */
    public void handleFastcodeJoin(final String fastcode) {
        // Same readiness test as parseAPPOPNotification: a ready user goes straight to joining the
        // community, anyone else starts onboarding carrying the fastcode.
        if (UserHelper.getUser() != null && UserHelper.getOrganisations().size() > 0 && UserHelper.getUser().getEmailv().equals("Y")) {
            notificationParserInterface.onStartFindCommunityActivity(fastcode);

        } else {
            notificationParserInterface.onStartOnBoarding(null, null, null, fastcode, null);
        }
    }

}
