/*
 * Receives Firebase Cloud Messaging pushes and turns each data payload into effects inside the
 * app. These are system notifications that open NavigationActivity with an "appop=" context
 * string, local broadcasts that update the UI, changes to the stored running journey, GPS tracking
 * settings, or a log upload. Control runs from onMessageReceived through parseRemoteMessage to
 * parseMessagePayload, which records an analytics event and then dispatches on the payload's
 * "category" field to one handler per kind. A payload without a category is treated as a plain
 * chat message. Most handlers read their details from a JSON string stored under the "custom" key
 * and catch parse failures, so a malformed payload mostly ends in a log line. The abort and
 * removal handlers change local journey state only when the payload's jid matches the running
 * journey held by UserHelper.
 */
package com.dralevia.faxi.fcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dralevia.faxi.FaxiApp;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageReplyPopup;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.PassengerHelper;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.Message;
import com.dralevia.faxi.model.entities.Recipient;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.pocs.CommuteUtils;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.NotificationSystem;
import com.dralevia.faxi.utils.PreparingText;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a FirebaseMessagingService, it is created by the Firebase library, which calls
 * onMessageReceived and onNewToken on a background thread rather than the main thread.
 */
public class FcmService extends FirebaseMessagingService {

	private static final String TAG = "FcmService";

	public static final String MSG_TYPE = "com.dralevia.faxi.FcmService.MSG_TYPE";

	public static final String MSG_RESULT = "com.dralevia.faxi.FcmService.MSG_RESULT";

	public static final String MSG_ACTION = "com.dralevia.faxi.FcmService.MSG_ACTION";

	/**
	 * Data key whose value is a JSON object encoded as a string. Every category handler except log
	 * upload parses it, as do the category-less path and the analytics tracking.
	 */
	private static final String CUSTOM_TAG = "custom";

	/**
	 * Top-level data keys read directly from the push map, not from the custom JSON, by the two
	 * chat-message paths.
	 */
	private static final String MESSAGE_TAG = "message";

	private static final String LINK_TAG = "link";

	private static final String TITLE_TAG = "title";

	private static final String CONTEXT_TAG = "context";

	/**
	 * The value under this key selects the handler; when it is absent, the payload goes to
	 * handleCategoryNull.
	 */
	private static final String CATEGORY_TAG = "category";

	private static final String VERIFICATION_EMAIL = "VERIFICATION_EMAIL";

	/**
	 * Category values that the server sends. The public ones are also passed on as the
	 * notification type in the journey broadcasts.
	 */
	public static final String APPROVED_TO_JOIN_JOURNEY_NOTIF = "APPROVED_TO_JOIN_JOURNEY_NOTIF";
	public static final String DECLINED_TO_JOIN_JOURNEY_NOTIF = "DECLINED_TO_JOIN_JOURNEY_NOTIF";
	public static final String NEW_PASSENGER_IN_JOURNEY_NOTIF = "NEW_PASSENGER_IN_JOURNEY_NOTIF";
	public static final String DRIVER_ABORTED_JOURNEY_NOTIF = "DRIVER_ABORTED_JOURNEY_NOTIF";
	public static final String PASSENGER_REMOVED_FROM_JOURNEY_NOTIF = "PASSENGER_REMOVED_FROM_JOURNEY_NOTIF";
	public static final String PASSENGER_ABORTED_JOURNEY_NOTIF = "PASSENGER_ABORTED_JOURNEY_NOTIF";
	private static final String ACTION_TOP_UP = "TOP_UP_DECLINE_NOTIF";

	public static final String NEW_PASSENGER_TO_APPROVE_IN_JOURNEY_NOTIF = "NEW_PASSENGER_TO_APPROVE_IN_JOURNEY_NOTIF";

	private static final String ACTION_TYPE_UPLOAD_LOGS = "UPLOAD_DB_LOGS_NOTIF";

	private static final String ACTION_TYPE_CARPARK_NOTIF = "CARPARK_TICKET_NOTIF";

	public static final String ACTION_TYPE_CARPARK_FULL = "CARPARK_FULL_NOTIF";

	private static final String ACTION_TYPE_MESSAGE_REPLY = "REPLY_TO_MESSAGE_NOTIF";

	private static final String ACTION_TYPE_CONFIGURE_GPS = "CONFIGURE_GPS_NOTIF";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// Every received message is parsed here, whether or not it also carries a notification
		// part.
		super.onMessageReceived(message);
		parseRemoteMessage(message);
	}

	private void parseRemoteMessage(RemoteMessage message) {
		String from = message.getFrom();
		// The data map holds the string key/value pairs of the push; every handler below reads
		// only from it.
		Map data = message.getData();
		if (data != null) {
			parseMessagePayload(from, data);
		} else {
			Logger.error(TAG, "PN Payload is NULL!");

		}
	}

	private void parseMessagePayload(String from, Map data) {

		Logger.info(TAG, from);
		Logger.debug(TAG, "Received: " + data.toString());

		// The category value is the string that parseMessagePayload dispatches on.
		String category = (String) data.get(CATEGORY_TAG);

		if (category != null) {
			// Runs before dispatch for every non-null category, so even an unrecognised category
			// is tracked; such a category then matches no branch and has no other effect.
			trackNotificationGenerated(data, category);
			// The first four categories are compared ignoring case, so "reply_to_message_notif"
			// still reaches handleNewMessage; all later categories must match exactly.
			if (category.equalsIgnoreCase(ACTION_TYPE_UPLOAD_LOGS)) {
				Utils.uploadLogsToServer(this, null);
			} else if (category.equalsIgnoreCase(ACTION_TYPE_CARPARK_NOTIF)) {

				handleCarparkTicket(data);
			} else if (category.equalsIgnoreCase(ACTION_TYPE_CARPARK_FULL)) {


				handleCarparkFull(data);

			} else if (category.equalsIgnoreCase(ACTION_TYPE_MESSAGE_REPLY)) {

				handleNewMessage(data);

			} else if (category.equals(ACTION_TYPE_CONFIGURE_GPS)) {

				handleTrackingSystemConfiguration(data);

			} else if (category.equals(ACTION_TOP_UP)) {

				handleTopUp(data);

			} else if (category.equals(VERIFICATION_EMAIL)) {
				handleEmailVerification(data);
			} else if (category.equals(NEW_PASSENGER_IN_JOURNEY_NOTIF)) {

				// The four driver/passenger categories share one handler, and the type passed in
				// selects the context string it builds.
				handleDriverPassengerFlow(NEW_PASSENGER_IN_JOURNEY_NOTIF, data);
			} else if (category.equals(NEW_PASSENGER_TO_APPROVE_IN_JOURNEY_NOTIF)) {
				handleDriverPassengerFlow(NEW_PASSENGER_TO_APPROVE_IN_JOURNEY_NOTIF, data);

			} else if (category.equals(APPROVED_TO_JOIN_JOURNEY_NOTIF)) {
				handleDriverPassengerFlow(APPROVED_TO_JOIN_JOURNEY_NOTIF, data);

			} else if (category.equals(DECLINED_TO_JOIN_JOURNEY_NOTIF)) {
				handleDriverPassengerFlow(DECLINED_TO_JOIN_JOURNEY_NOTIF, data);

			} else if (category.equals(DRIVER_ABORTED_JOURNEY_NOTIF)) {
				// Driver and passenger aborts share one handler; it reads the journey's driver
				// flag to choose its branch, and the type is only forwarded in the broadcast.
				handleUserAbortJourney(DRIVER_ABORTED_JOURNEY_NOTIF, data);

			} else if (category.equals(PASSENGER_ABORTED_JOURNEY_NOTIF)) {
				handleUserAbortJourney(PASSENGER_ABORTED_JOURNEY_NOTIF, data);

			} else if (category.equals(PASSENGER_REMOVED_FROM_JOURNEY_NOTIF)) {
				handlePassengerRemoved(data);
			}

		} else {
			// A payload without a category records no analytics event.
			handleCategoryNull(data);
		}
	}

	/**
	 * The values uid and jid are required, so if either is missing getString throws and nothing is
	 * broadcast or shown. The fields text and SENDER are optional and default to "", while tid
	 * stays "" unless present.
	 */
	private void handleDriverPassengerFlow(String notificationType, Map data) {

		String context, uid, jid;
		String tid = "";
		try {

			JSONObject customData = new JSONObject((String) data.get(CUSTOM_TAG));
			uid = customData.getString("uid");
			jid = customData.getString("jid");
			String text = customData.optString("text", "");
			String from_name = customData.optString("SENDER", "");
			if (customData.has("tid")) {
				tid = customData.getString("tid");
			}

			// Each case broadcasts first and then shows a notification. The uid, parsed to an int,
			// is passed as the last argument to showNotification; for example, uid "57" gives 57.
			switch (notificationType) {

				case NEW_PASSENGER_IN_JOURNEY_NOTIF:
					// Example: uid "57", jid "12" and no tid give
					// "appop=newPassengerInJourney&uid=57&jid=12&tid=".
					context = "appop=newPassengerInJourney&uid=" + uid + "&jid=" + jid + "&tid=" + tid;
					Utils.broadcastDriverPassengerFlow(FcmService.this, notificationType, uid, jid, tid);
					NotificationSystem.showNotification(FcmService.this, NavigationActivity.class, R.drawable
							.ic_notification_small, R.drawable.ic_notification_large,
							from_name, PreparingText.ReplaceNewLineSymbol(text),
							context, -1, Integer.parseInt(uid));

					break;
				case NEW_PASSENGER_TO_APPROVE_IN_JOURNEY_NOTIF:
					context = "appop=newPassengerToApproveInJourney&uid=" + uid + "&jid=" + jid + "&tid=" + tid;
					Utils.broadcastDriverPassengerFlow(FcmService.this, notificationType, uid, jid, tid);
					NotificationSystem.showNotification(FcmService.this, NavigationActivity.class, R.drawable
							.ic_notification_small, R.drawable.ic_notification_large, from_name, PreparingText.ReplaceNewLineSymbol(text), context,
							-1, Integer.parseInt(uid));
					break;
				case APPROVED_TO_JOIN_JOURNEY_NOTIF:
					// The approved and declined contexts leave out tid, though the broadcast still
					// receives it.
					context = "appop=approvedToJoinJourney&uid=" + uid + "&jid=" + jid;
					Utils.broadcastDriverPassengerFlow(FcmService.this, notificationType, uid, jid, tid);
					NotificationSystem.showNotification(FcmService.this, NavigationActivity.class, R.drawable
							.ic_notification_small, R.drawable.ic_notification_large, from_name, PreparingText.ReplaceNewLineSymbol(text), context,
							-1, Integer.parseInt(uid));
					break;
				case DECLINED_TO_JOIN_JOURNEY_NOTIF:
					context = "appop=declineToJoinJourney&uid=" + uid + "&jid=" + jid;
					Utils.broadcastDriverPassengerFlow(FcmService.this, notificationType, uid, jid, tid);
					NotificationSystem.showNotification(FcmService.this, NavigationActivity.class, R.drawable
							.ic_notification_small, R.drawable.ic_notification_large, from_name, PreparingText.ReplaceNewLineSymbol(text), context,
							-1, Integer.parseInt(uid));
					break;

			}

		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
			Logger.error(TAG, "handleDriverPassengerFlow JSONException: " + e.toString());
		}
	}

	/**
	 * Unlike handleDriverPassengerFlow, tid is required here, and the sender name comes from
	 * "title" rather than "SENDER".
	 */
	private void handleUserAbortJourney(String notificationType, Map data) {
		try {
			JSONObject customData = new JSONObject((String) data.get(CUSTOM_TAG));

			String uid = customData.getString("uid");
			String jid = customData.getString("jid");
			String tid = customData.getString("tid");

			String text = customData.optString("text", "");
			String from_name = customData.optString("title", "");


			// The base context built here is extended below only when the running journey matches.
			String context = "appop=userAbortedJourney&uid=" + uid + "&jid=" + jid + "&tid=" + tid;

			// Local journey state changes only if a running journey exists and its jid equals the
			// payload's jid. The notification further down is shown in every case where parsing
			// succeeds.
			ActiveJourney aj = UserHelper.getRunningJourney();
			if (aj != null) {

				if (aj.getJid() == Integer.parseInt(jid)) {

					// Driver branch: it looks for the first passenger whose id differs from the
					// sender's uid, to decide what the ongoing-journey notification should show.
					if (aj.getDriver()) {
						int id = -1;
						List<PassengerHelper> pas = aj.getPassengers();

						// Example: passengers with ids 57 and 80 and uid "57" give id 80, so the
						// update names passenger 80. With only passenger 57, or an empty list, id
						// stays -1 and the state resets to the default.
						for (PassengerHelper ph : pas) {
							if (ph.getId() != Integer.parseInt(uid)) {
								id = ph.getId();
								break;
							}
						}
						if (id == -1)// no passenger other than the sender was found
						{
							Utils.broadcastNotificationStateDefault(this);
						} else {
							Recipient r = UserHelper.getRecipient(id);
							if (r != null) {
								// The contribution text is the group currency joined directly to
								// the journey's contribution value, with no separator.
								Utils.broadcastUpdateNotificationUserJoined(this, Utils.getName(r),
										InternationalisationHelper.getCurrentGroupCurrency()
												+ aj.getContribution());
							}
						}
						Utils.broadcastUserAbortJourney(this, notificationType,
								uid, jid, tid, true);
						// The ids are appended a second time, followed by openJourney=false and
						// isDriver=true, so the context ends
						// "...&tid=3&openJourney=false&isDriver=true".
						context += "&uid=" + uid + "&jid=" + jid + "&tid=" + tid
								+ "&openJourney=false&isDriver=true";
					} else {
						// Passenger branch: the driver has left, so the journey is marked as no
						// longer driver-accepted and stopped before the notification state is
						// reset.
						Utils.broadcastUserAbortJourney(this, notificationType,
								uid,
								jid, tid, false);
						aj.setDriverAccepted(false);
						CommuteUtils.stopSelectedJourney(this, aj, false);
						Utils.broadcastNotificationStateDefault(this);
						context += "&uid=" + uid + "&jid=" + jid + "&tid=" + tid
								+ "&openJourney=true&isDriver=false";
					}
				}
			}

			// When there is no running journey or the jid differs, the notification is still
			// posted, with the base context and no openJourney or isDriver flags.
			NotificationSystem.showNotification(this, NavigationActivity.class, R.drawable.ic_notification_small, R
					.drawable.ic_notification_large, from_name, PreparingText.ReplaceNewLineSymbol(text), context, -1, Integer.parseInt(uid));
		} catch (JSONException | NullPointerException e) {
			Logger.error(TAG, "handleUserAbortJourney JSONException: " + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Unlike the abort handler, the notification here is shown only when the jid matches the
	 * running journey. The broadcast is sent with an empty tid, and only JSONException is caught.
	 */
	private void handlePassengerRemoved(Map data) {
		try {
			JSONObject customData = new JSONObject((String) data.get(CUSTOM_TAG));

			String uid = customData.getString("uid");
			String jid = customData.getString("jid");

			String text = customData.optString("text", "");
			String from_name = customData.optString("title", "");


			String context = "appop=removedFromJourney&uid=" + uid + "&jid=" + jid;

			ActiveJourney aj = UserHelper.getRunningJourney();
			if (aj != null) {
				if (aj.getJid() == Integer.parseInt(jid)) {
					aj.setDriverAccepted(false);
					CommuteUtils.stopSelectedJourney(this, aj, false);
					Utils.broadcastNotificationStateDefault(this);
					Utils.broadcastDriverPassengerFlow(this, PASSENGER_REMOVED_FROM_JOURNEY_NOTIF, uid, jid, "");

					NotificationSystem.showNotification(this, NavigationActivity.class, R.drawable.ic_notification_small, R
							.drawable.ic_notification_large, from_name, PreparingText.ReplaceNewLineSymbol(text), context, -1, Integer.parseInt(uid));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Logger.error(TAG, "handlePassengerRemoved JSONException: " + e.toString());
		}

	}


	/**
	 * Copies the ticket fields from the custom JSON into two places: a parameter map for the
	 * notification and extras on a "TICKET_INTENT" local broadcast. Both are used only the first
	 * time a ticket arrives for a known journey.
	 */
	private void handleCarparkTicket(Map data) {
		try {

			JSONObject message = new JSONObject((String) data.get(CUSTOM_TAG));

			// Set once ocps_name or passphrase is present, and it selects the verified-journey
			// text instead of the no-ticket text.
			boolean ValidNotification = false;
			Intent ticketIntent = new Intent("TICKET_INTENT");

			Map<String, String> map = new HashMap<>();
			String text = getString(R.string.journey_verified_no_ticket_notification);
			map.put("name", message.optString("name", getString(R.string.cpt_carpark)));


			if (message.has("ocps_name")) {
				map.put("ocps_name", message.getString("ocps_name"));
				ticketIntent.putExtra("ocps_name", message.getString("ocps_name"));
				ValidNotification = true;
			}

			if (message.has("passphrase")) {
				map.put("passphrase", message.getString("passphrase"));
				ticketIntent.putExtra("passphrase", message.getString("passphrase"));
				ValidNotification = true;
			}

			// The key ocpid takes precedence; id_ocp is the fallback, and either value is stored
			// under "ocpid".
			if (message.has("ocpid")) {
				map.put("ocpid", message.getString("ocpid"));
				ticketIntent.putExtra("ocpid", message.getString("ocpid"));
			} else if (message.has("id_ocp")) {
				map.put("ocpid", message.getString("id_ocp"));
				ticketIntent.putExtra("ocpid", message.getString("id_ocp"));
			}

			if (message.has("ts")) {
				ticketIntent.putExtra("ts", message.getString("ts"));
				map.put("ts", message.getString("ts"));
			}

			// The rank and trips values go only into the notification map, not into the broadcast
			// intent.
			if (message.has("rank")) {
				map.put("rank", message.getString("rank"));
			}

			if (message.has("trips")) {
				map.put("trips", message.getString("trips"));
			}

			if (message.has("contribution")) {
				map.put("contribution", message.getString("contribution"));
				ticketIntent.putExtra("contribution", message.getString("contribution"));
			}

			// This overwrites the name set from the payload earlier, so the map's name is always
			// the ticket string.
			map.put("name", getString(R.string.cpt_ticket));
			if (ValidNotification) {
				text = getString(R.string.journey_verified_notification);
			}

			// A missing jid becomes 0 before the lookup; any jid with no stored journey yields
			// null and only the else-branch log.
			int jid = message.optInt("jid", 0);
			ActiveJourney aj = UserHelper.getActiveJourneyFromJid(jid);
			if (aj != null) {
				map.put("journey_type", String.valueOf(aj.getType()));
				ticketIntent.putExtra("journey_type", String.valueOf(aj.getType()));
			}

			// The shown flag is saved before notifying, so a repeated push for the same journey
			// only logs and neither reposts nor rebroadcasts.
			if (aj != null && !aj.getTicketShown()) {

				Logger.debug(TAG, "POCS received from FCM service");
				aj.setTicketShown(true);
				UserHelper.updateActiveJourney(aj);

				NotificationSystem.sendNotificationWithParams(getApplicationContext(),
						NavigationActivity.class, R.drawable.ic_notification_small, R
								.drawable.ic_notification_large,
						getString(R.string.validated_journey_title), text, map, -1, StaticConstants.ID_NOTIFICATION_QRCODE);

				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast
						(ticketIntent);
			} else {
				Logger.debug(TAG, "POCS received from FCM service, but was already shown");
			}
		} catch (Exception e) {

			Logger.error(TAG, e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The notification is always posted. Parse failures fall back to the default full-car-park
	 * text and an empty title, and an empty text or the literal string "null" also uses the
	 * default. An absent "text" key leaves the text empty.
	 */
	private void handleCarparkFull(Map data) {
		String text = "", tittle = "";
		try {

			JSONObject message = new JSONObject((String) data.get(CUSTOM_TAG));

			if(message.has("text")) {
				if (message.getString("text").equals("") || message.getString("text").equals("null")) {
					text = getString(R.string.Carpark_full);
				} else {
					text = message.getString("text");
				}
			}

			tittle = message.optString("title", "");

		} catch (JSONException | NullPointerException e) {

			text = getString(R.string.Carpark_full);
			Logger.error(TAG, "Carpark full exception : " + e.getMessage());
			e.printStackTrace();
		}


		// The email verification notification uses the same id.
		NotificationSystem.showNotification(getApplicationContext(), NavigationActivity.class,
				R.drawable.ic_notification_small, R.drawable.ic_notification_large,
				tittle, text, null, -1, StaticConstants.ID_NOTIFICATION_CARPARK_FULL);

	}

	/**
	 * Shows a chat message with an inline reply action, saves a local copy of the message and
	 * broadcasts its arrival. When the sender has a picture, its thumbnail is downloaded to use as
	 * the large icon.
	 */
	private void handleNewMessage(Map data) {

		Message newMessage = new Message();
		// Both values are read outside the try, so they are null when absent, which stops
		// processing at the check below.
		String text = (String) data.get(MESSAGE_TAG);
		String link = (String) data.get(LINK_TAG);
		String context = "";
		String title = "";
		String touid = "";
		long tspic = 0L;
		// If the custom JSON fails to parse, context stays "", which never equals
		// "message.received", so nothing is shown. A missing sender_tspic gives 0, which skips the
		// avatar download.
		try {
			title = (String) data.get(TITLE_TAG);

			JSONObject customData = new JSONObject((String) data.get(CUSTOM_TAG));

			context = customData.getString("context");
			tspic = customData.optLong("sender_tspic",0L);
			Logger.debug(TAG, "CONTEXT: " + context);
		} catch (Exception e) {
			Logger.error(TAG, e.toString());
			e.printStackTrace();
		}

		// Only the "message.received" context is handled; any other value is ignored without
		// logging.
		if (context != null && text != null && link != null) {

			if (context.equalsIgnoreCase("message.received")) {
				int NOTIFICATION_ID;
				String nicName = "User name not available";
				if (data.containsKey("sender")) {
					nicName = (String) data.get("sender");
				}


				// An absent or empty title falls back to the sender name, or to the placeholder
				// text when no sender is given.
				if (title == null || title.equals("")) {
					title = nicName;
				}

				// The link's query carries the sender id (seluid), oid and the message id
				// (selmid); for example, "?seluid=9&selmid=120&oid=4" gives touid "9" and strMid
				// "120".
				Uri uri = Uri.parse(link);
				touid = uri.getQueryParameter("seluid");
				String oid = uri.getQueryParameter("oid");

				String strMid = uri.getQueryParameter("selmid");

				// Without a message id or sender, a plain notification with no reply action is
				// posted, and nothing is saved or broadcast. nextInt(100) yields 0 to 99, so the
				// id falls between 301 and 400.
				if (link.equals("") || strMid == null || touid == null) {
					NOTIFICATION_ID = new Random().nextInt(100) + 301;
					Logger.debug(TAG, "NOTIFICATION_ID : " + NOTIFICATION_ID);
					NotificationSystem.showNotification(this, NavigationActivity.class, R
									.drawable.ic_notification_small, R.drawable.ic_notification_large,
							nicName, PreparingText.ReplaceNewLineSymbol(text), null, -1, NOTIFICATION_ID);
					Logger.info(TAG, "NEW_MESSAGE");

					return;
				}

				// A numeric selmid becomes the notification id, so "120" gives 120. A non-numeric
				// selmid gets a random id from 301 to 400, and the saved message id is -1.
				int nId = 0;
				try {
					nId = Integer.parseInt(strMid);
					NOTIFICATION_ID = nId;
				} catch (NumberFormatException ex) {
					Logger.error(TAG, "NumberFormatException: " + ex.toString());
					ex.printStackTrace();
					NOTIFICATION_ID = new Random().nextInt(100) + 301;
					Logger.debug(TAG, "NOTIFICATION_ID : " + NOTIFICATION_ID);
					nId = -1;
				}

				// Context used when the notification is tapped, for example
				// "appop=openConversation&name=<sender>&to_id=9".
				String address = "appop=openConversation&name=" + nicName + "&to_id=" + touid;

				NotificationCompat.Action[] actions = new NotificationCompat.Action[1];


				// Extras that MessageReplyPopup receives when the reply action is pressed,
				// including the sender id and notification id so the reply can be addressed and
				// matched.
				Intent replyIntent = new Intent(this, MessageReplyPopup.class);
				replyIntent.putExtra("GroupViewHolder", PreparingText
						.ReplaceNewLineSymbol(text));
				replyIntent.putExtra("Sender", nicName);
				replyIntent.putExtra("Tittle", title);
				replyIntent.putExtra("touid", touid);
				replyIntent.putExtra("oid", oid);
				replyIntent.putExtra("nID", nId);

				// The notification id is used as the request code, so each message notification
				// keeps its own reply intent.
				PendingIntent replyPendingIntent =
						PendingIntent.getActivity(this,
								NOTIFICATION_ID,
								replyIntent,
								PendingIntent.FLAG_CANCEL_CURRENT);


				// Create the action
				actions[0] =
						new NotificationCompat.Action(android.R.color.transparent,
								getString(R.string.MessageReply_reply),
								replyPendingIntent);

				// The receive time is stamped in UTC as year-month-day hour:minute:second with US
				// digits, regardless of the device locale.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				String date = df.format(Calendar.getInstance().getTime());
				String userID;
				String userName;

				// With no signed-in user, the recipient id becomes -1 and the recipient name
				// becomes empty.
				if (UserHelper.getUser() != null) {
					userID = UserHelper.getUser().getId();
					userName = UserHelper.getUser().getLogin();
				} else {
					userID = "-1";
					userName = "";
				}

				// The message is stored with the current user as recipient and the sender (touid)
				// as origin. A NullPointerException skips saving but does not stop the
				// notification.
				try {
					newMessage.setId(nId);
					newMessage.setTs(date);
					newMessage.setToKind("user");
					newMessage.setToId(Integer.parseInt(userID));
					newMessage.setToName(userName);
					newMessage.setFromKind("user");
					newMessage.setFromName(nicName);
					newMessage.setFromId(Integer.parseInt(touid));
					newMessage.setText(text);
					newMessage.setRead("");
					newMessage.setKind("message");
					UserHelper.saveMessage(newMessage);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

				// The broadcast carries the raw selmid string and is sent before the notification
				// is posted.
				Utils.broadcastMessageReceived(getApplicationContext(), strMid);
				// The anonymous Glide target can capture only effectively final locals, and
				// NOTIFICATION_ID and title are assigned more than once, so copies are taken.
				final int finalNOTIFICATION_ID = NOTIFICATION_ID;
				final String finalTitle = title;
				final NotificationCompat.Action[] finalActions = actions;

				final String finalText = text;
				final String finalAddress = address;
				Logger.info(TAG, "MSG_REQUEST");

				// The avatar is downloaded only when the sender has a picture timestamp and a
				// session id exists; otherwise the default large icon is used at once.
				String finalSID = UserHelper.getSid();
				if (tspic != 0 && !finalSID.equals("")) {
					String appState = "B";
					// The app state is sent as F when the app is in the foreground and B
					// otherwise.
					if (FaxiApp.isIsAppInForeground()) appState = "F";
					// Requests the sender's 128-pixel profile thumbnail from the configured
					// server.
					String URL = StaticConstants.getServer(getBaseContext()) + "/api/user/" + touid + "?file=PROFILEPIC_THUMB128";
					// The session id and client details travel as request headers on the image
					// request.
					GlideUrl url = new GlideUrl(URL, new LazyHeaders.Builder()
							.addHeader("sid", finalSID)
							.addHeader("appState", appState)
							.addHeader("appVersion", "5.1")
							.addHeader("appBuildNumber", String.valueOf(116))
							.addHeader("country", Utils.getUserCountry(getBaseContext()))
							.addHeader("lang", Utils.getLanguageCode())
							.build());

					// The load is asynchronous, so the notification is posted later from a
					// callback; every callback uses the same id, text, context and reply action
					// and differs only in the large icon.
					Glide.with(getBaseContext())
							.asBitmap()
							.load(url)
							.into(new CustomTarget<Bitmap>() {
								@Override
								public void onResourceReady(@NonNull Bitmap bitmap, Transition<? super Bitmap> transition) {
									// The downloaded avatar is cropped to a circle before it is
									// used as the large icon.
									Bitmap bm = Utils.getCircleBitmap(bitmap);
									NotificationSystem.sendButtonsNotification(getBaseContext(), NavigationActivity.class, R.drawable.ic_notification_small,
											bm, finalTitle, PreparingText.ReplaceNewLineSymbol(finalText), finalAddress, -1, finalNOTIFICATION_ID, finalActions);

								}

								@Override
								public void onLoadFailed(@Nullable Drawable errorDrawable) {
									Logger.error(TAG, "Error Loading profile picture");
									Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large);

									NotificationSystem.sendButtonsNotification(getBaseContext(), NavigationActivity.class, R.drawable.ic_notification_small,
											bm, finalTitle, PreparingText.ReplaceNewLineSymbol(finalText), finalAddress, -1, finalNOTIFICATION_ID, finalActions);
								}

								@Override
								public void onLoadCleared(@Nullable Drawable placeholder) {
									// A cleared load also posts the notification with the default
									// icon.
									Logger.error(TAG, "Error Loading profile picture");
									Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large);

									NotificationSystem.sendButtonsNotification(getBaseContext(), NavigationActivity.class, R.drawable.ic_notification_small,
											bm, finalTitle, PreparingText.ReplaceNewLineSymbol(finalText), finalAddress, -1, finalNOTIFICATION_ID, finalActions);
								}
							});
				} else {
					// Same notification as the avatar path, built immediately with the default
					// icon.
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large);

					NotificationSystem.sendButtonsNotification(getBaseContext(), NavigationActivity.class, R.drawable.ic_notification_small,
							bm, title, PreparingText.ReplaceNewLineSymbol(text), address, -1, NOTIFICATION_ID, actions);

				}

			}

		}
	}

	/**
	 * Applies server-pushed GPS tracking settings through ConfigurationUtils; on a parse failure
	 * the update call is skipped and the existing configuration stays as it was.
	 */
	private void handleTrackingSystemConfiguration(Map data) {

		try {
			JSONObject message = new JSONObject((String) data.get(CUSTOM_TAG));

			// Tracking type defaults to distance. Its value defaults to the distance default for
			// that type and to the frequency default for every other type.
			int accuracyLevel = message.optInt("GPS_TRACKING_TYPE", StaticConstants.GPS_TRACKING_DISTANCE);
			// For the distance type, this value is read as a distance; otherwise it is read as a
			// frequency.
			int frequency = 0;
			if (accuracyLevel == StaticConstants.GPS_TRACKING_DISTANCE) {
				frequency = message.optInt("GPS_TRACKING_VALUE", StaticConstants.DEFAULT_GPS_TRACKING_DISTANCE);
			} else {
				frequency = message.optInt("GPS_TRACKING_VALUE", StaticConstants.DEFAULT_GPS_TRACKING_FREQUENCY);
			}
			ConfigurationUtils.updateGPSConfiguration(getApplicationContext(), accuracyLevel, frequency);

		} catch (JSONException | NullPointerException e) {
			Logger.error(TAG, "Failed to parse GPS configuration payload!!!");
			Logger.error(TAG, "JSONException: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Tells the user about a top-up and opens the wallet when tapped. The fixed id 410 is passed
	 * on every call.
	 */
	private void handleTopUp(Map data) {
		String text = "", tittle = "";
		try {
			JSONObject message = new JSONObject((String) data.get(CUSTOM_TAG));
			tittle = message.optString("title", "");
			text = message.optString("text", "");
		} catch (JSONException | NullPointerException e) {
			Logger.error(TAG, "Failed to parse connection request payload!!!");
			Logger.error(TAG, "JSONException: " + e.toString());
			e.printStackTrace();
		}
		// An empty text from the payload, or a failed parse, falls back to the no-money string.
		if (text.equals("")) {
			text = getString(R.string.no_money_for_carpooling);
		}
		NotificationSystem.showNotification(this, NavigationActivity.class, R.drawable.ic_notification_small, R
				.drawable.ic_notification_large, tittle, PreparingText.ReplaceNewLineSymbol(text), "appop=openWallet", -1, 410);

	}

	/**
	 * The notification has an empty title and fixed id 411. The UI broadcast follows it, and both
	 * are skipped when parsing fails.
	 */
	private void handleEmailVerification(Map data) {
		String text = "";
		try {
			JSONObject message = new JSONObject((String) data.get(CUSTOM_TAG));
			Logger.error(TAG, message.toString());
			text = message.optString("text", "");
			NotificationSystem.showNotification(this, NavigationActivity.class, R.drawable.ic_notification_small, R
					.drawable.ic_notification_large, "", PreparingText.ReplaceNewLineSymbol(text), "appop=emailVerified", -1, 411);
			Utils.broadcastEmailVerifiedUpdateUI(this);
		} catch (JSONException | NullPointerException e) {
			Logger.error(TAG, "Failed to parse connection request payload!!!");
			Logger.error(TAG, "Exception: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Category-less chat message: it gets no reply action, no saved copy and no broadcast. The raw
	 * link is passed as the notification context.
	 */
	private void handleCategoryNull(Map data) {
		String text = (String) data.get(MESSAGE_TAG);
		String link = (String) data.get(LINK_TAG);
		String context = "";
		try {

			JSONObject customData = new JSONObject((String) data.get(CUSTOM_TAG));
			context = customData.getString("context");
			Logger.debug(TAG, "CONTEXT: " + context);
		} catch (Exception e) {
			Logger.error(TAG, e.toString());
			e.printStackTrace();
		}

		if (context != null && text != null && link != null) {

			if (context.equalsIgnoreCase("message.received")) {
				// The id is random between 301 and 400, so unrelated messages usually get distinct
				// notifications.
				int NOTIFICATION_ID = new Random().nextInt(100) + 301;
				Logger.debug(TAG, "NOTIFICATION_ID : " + NOTIFICATION_ID);
				String nicName = "User name not available";
				if (data.containsKey("sender")) {
					nicName = (String) data.get("sender");
				}
				NotificationSystem.showNotification(this, NavigationActivity.class, R.drawable
						.ic_notification_small, R.drawable.ic_notification_large,
						nicName, PreparingText.ReplaceNewLineSymbol(text), link, -1, NOTIFICATION_ID);

				Logger.info(TAG, "NEW_MESSAGE");
			}

		}
	}

	/**
	 * The notification_id parameter receives the push category. Every field of the custom JSON
	 * becomes an event parameter.
	 */
	private void trackNotificationGenerated(Map data, String notification_id) {
		Bundle bundle = new Bundle();
		try {

			JSONObject customData = new JSONObject((String) data.get(CUSTOM_TAG));
			Iterator<String> iterator = customData.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// optString turns non-string values into text, so a number 12 is recorded as "12".
				bundle.putString(key, customData.optString(key, ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The bundle is empty when custom is missing, unparseable or "{}", and then the overload
		// without parameters is used.
		if (!bundle.isEmpty()) {
			FirebaseEvents.trackPushNotificationEventGenerated(bundle, notification_id);
		} else {
			FirebaseEvents.trackPushNotificationEventGenerated(notification_id);
		}
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		Logger.debug(TAG, "onNewToked() regId: " + token);
		// The refreshed token is stored even when no user is signed in.
		Utils.storeRegId(getApplicationContext(), token);

		// Server registration happens only for a signed-in user.
		if (UserHelper.getUser() != null) {
			new DeviceRegistration(getApplicationContext(), token).register();
		}
	}


}
