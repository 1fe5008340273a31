/*
 * Converts server JSON responses into model objects and list items: messages, recipients,
 * community suggestions, tickets, consents, organisation custom fields, statistics tiles, route
 * data, wallet settings, journey history rows, active journeys, platforms and account entries.
 * Every method is static and keeps no state of its own. Several read stored state through
 * UserHelper, such as the selected organisation, homes, places, the current user and the running
 * or active journey. Some also write through it, saving messages, recipients and geofences. Most
 * parsers wrap their work in one try block, so a JSONException is caught and the method returns
 * what was built so far, an empty list or null. The four active-journey builders share one shape:
 * fill an ActiveJourney, create one destination geofence at a stored place, save it, and return
 * both in an ActiveJourneyClass.
 */
package com.dralevia.faxi.net;

import android.content.Context;

import com.dralevia.faxi.R;
import com.dralevia.faxi.account.consents.ConsentField;
import com.dralevia.faxi.account.consents.RevokeConsentData;
import com.dralevia.faxi.account.statistics.StatisticsItem;
import com.dralevia.faxi.discoveryMap.helpers.PassengerItem;
import com.dralevia.faxi.discoveryMap.searchPeople.BrowseCommunityItem;
import com.dralevia.faxi.journeys.history.JourneyItemObject;
import com.dralevia.faxi.journeys.history.JourneysItem;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.WalletConfig;
import com.dralevia.faxi.model.entities.Accountentry;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.FaxiGeofence;
import com.dralevia.faxi.model.entities.Home;
import com.dralevia.faxi.model.entities.Message;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.Place;
import com.dralevia.faxi.model.entities.Platform;
import com.dralevia.faxi.model.entities.Recipient;
import com.dralevia.faxi.model.entities.Ticket;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.utils.ActiveJourneyClass;
import com.dralevia.faxi.utils.ConfigurationUtils;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.OrganisationDropdownOption;
import com.dralevia.faxi.utils.OrganisationField;
import com.dralevia.faxi.utils.OrganisationRouteData;
import com.dralevia.faxi.utils.OrganisationValidation;
import com.dralevia.faxi.utils.OrganisationVisibility;
import com.dralevia.faxi.utils.SuggestionsScoreComparator;
import com.dralevia.faxi.utils.UnitLocale;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.vodacom.AESCrypt;
import com.dralevia.faxi.vodacom.VodacomUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    /**
     * Log tag passed to Logger by the route, wallet, active-journey and platform parsers; the
     * other parsers call Logger without it.
     */
    public static final String TAG = "ResponseParser";
    
	/**
	 * Builds Message objects from the entries of "messages", keeping only types U and A in any
	 * case. The sender comes from "from" and the recipient details from the first element of "to".
	 * The list is stored through UserHelper.saveIfNotExistsMessageList only after the whole loop
	 * succeeds. A JSONException partway, such as a missing field, skips that save and returns the
	 * messages built before it.
	 */
	public static List<Message> parseMessagesResponse(JSONObject jsonObject) {

		List<Message> messageArray = new ArrayList<>();

		try {
			// getInt makes "count" required; without it the catch returns the empty list. A count
			// of zero or less returns an empty list without reading "messages" or saving anything.
			final int msgCount = jsonObject.getInt("count");
			if (msgCount > 0) {
				JSONArray messageList = jsonObject.getJSONArray("messages");
				// should check if count of messages == messagesList.length()?
				for (int i = 0; i < msgCount; i++) {
					JSONObject msg = messageList.getJSONObject(i);


					String messageType = msg.getString("type");

					// Entries of any other type are read only for their type and then dropped, but
					// they still use up one step of the count-driven loop.
					if (messageType.equalsIgnoreCase("U")
							|| messageType.equalsIgnoreCase("A")) {
						Message messageObject = new Message();
						// ids arrive as strings and go through Integer.parseInt; a non-numeric id
						// throws NumberFormatException, which the JSONException handler does not
						// catch.
						messageObject.setId(Integer.parseInt(msg
								.getString("id")));
						messageObject.setOid(Integer.parseInt(msg
								.getString("oid")));
						messageObject.setText(msg.getString("text"));
						messageObject.setTs(msg.getString("ts"));
						messageObject.setFromName(msg.getJSONObject("from")
								.getString("name"));
						messageObject.setFromId(Integer.parseInt((msg
								.getJSONObject("from").getString("id"))));
						messageObject.setFromKind((msg.getJSONObject("from")
								.getString("kind")));
						// Only index 0 of "to" is read, so a message with several recipients keeps
						// the first one's name, id, kind and read flag; an empty "to" array throws
						// and ends parsing.
						messageObject.setToName((msg.getJSONArray("to")
								.getJSONObject(0).getString("name")));
						messageObject.setToId(Integer.parseInt(msg
								.getJSONArray("to").getJSONObject(0)
								.getString("id")));
						messageObject.setToKind(msg.getJSONArray("to")
								.getJSONObject(0).getString("kind"));
						messageObject.setRead(msg.getJSONArray("to")
								.getJSONObject(0).getString("read"));
						// The kind is fixed to "messages" for every parsed entry rather than read
						// from the JSON.
						messageObject.setKind("messages");
						messageArray.add(messageObject);
					}

				}
				
				UserHelper.saveIfNotExistsMessageList(messageArray);
			}

		} catch (JSONException e) {
			Logger.error("JSONException: " + e.toString());
			e.printStackTrace();
		}
		return messageArray;
	}// end parse for messages

	/**
	 * Maps each entry of "users" to a Recipient and stores the full list through
	 * UserHelper.saveRecipientList. Every field except "tspic", which defaults to 0, is required.
	 * Any missing field aborts the loop, skips the save and returns the recipients built before
	 * it.
	 */
	public static List<Recipient> parseRecipientsResponse(JSONObject jsonObject) {
		List<Recipient> recipientList = new ArrayList<>();

		try {
			JSONArray recipientsArray = jsonObject.getJSONArray("users");
            // Read once before the loop; when it is null, every recipient takes its "oid" from the
            // JSON.
            Organisation entryOrg = UserHelper.getSelectedOrganisation();

			for (int i = 0; i < recipientsArray.length(); i++) {
                Recipient recipient = new Recipient();
				recipient.setId(Integer.parseInt(recipientsArray.getJSONObject(i).getString("id")));
				recipient.setFirstName(recipientsArray.getJSONObject(i).getString("firstname"));
				recipient.setName(recipientsArray.getJSONObject(i).getString("name"));
				recipient.setLogin(recipientsArray.getJSONObject(i).getString("login"));
				recipient.setEmail(recipientsArray.getJSONObject(i).getString("email"));
				recipient.setActivated(recipientsArray.getJSONObject(i).getString("activated"));
				recipient.setTspic(recipientsArray.getJSONObject(i).optLong("tspic", 0));
                // The selected organisation's id wins whenever that organisation holds a stored
                // Home for this recipient. For example, with organisation 7 selected and a Home
                // for user 42 stored in it, recipient 42 gets oid 7 whatever the JSON says;
                // otherwise the entry's own "oid" is parsed.
                if (entryOrg != null && UserHelper.getHomeInOrganisation(String.valueOf(recipient.getId()), entryOrg.getId()) != null) {
                    recipient.setOid(entryOrg.getId());
                } else {
                    recipient.setOid(Integer.parseInt(recipientsArray.getJSONObject(i).getString("oid")));
                }
				recipientList.add(recipient);
			}
            UserHelper.saveRecipientList(recipientList);
		} catch (JSONException e) {
			Logger.error("JSONException: " + e.toString());
			e.printStackTrace();
		}

		return recipientList;
	}

	/**
	 * Builds community suggestion items from the "selected" array and returns them ordered by
	 * SuggestionsScoreComparator. Each entry is joined with the stored Home of the same user id in
	 * the selected organisation, and entries without such a Home are dropped. Each entry has its
	 * own inner try. When the "tt" travel-time object cannot be read, the catch rebuilds the item
	 * from the same fields but without travel times.
	 */
	public static List<BrowseCommunityItem> parseSuggestions(Context context, JSONObject jsonObject) {
		ArrayList<BrowseCommunityItem> communityItemList = new ArrayList<>();

        Organisation entryOrg = UserHelper.getSelectedOrganisation();
        // Stays 0 when no organisation is selected; Home lookups then use organisation 0, and
        // every display name comes out empty.
        int oid = 0;
        if (entryOrg != null) {
            oid = entryOrg.getId();
        }

		try {
			// optString returns the value as text whether the server sent an array or a string
			// holding one, and that text is parsed again. A missing key gives an empty string,
			// which new JSONArray rejects, so the outer catch leads to an empty list.
			JSONArray selected = new JSONArray(jsonObject.optString("selected"));
            if (selected.length() > 0) {
                String nameToShow;
                for (int i = 0; i < selected.length(); i++) {
                    JSONObject item = selected.getJSONObject(i);
                    try {
                        // Throws when "tt" is absent or not an object, which sends control to the
                        // fallback branch below.
                        JSONObject travelTimes = item.getJSONObject("tt");
                        final String need = item.optString("need", "");
                        // stats copies the deviation, trips, tickets and co2 values with defaults
                        // 0, 0, 0 and "0", so every item carries all four keys.
                        final double devMin = item.optDouble("dev", 0);
                        final int ridesDiff = item.optInt("trips", 0);
                        final int faxiMinDiff = item.optInt("tickets", 0);
                        final String co2DiffInKg = item.optString("co2", "0");

                        JSONObject stats = new JSONObject();
                        stats.put("dev", devMin);
                        stats.put("trips", ridesDiff);
                        stats.put("tickets", faxiMinDiff);
                        stats.put("co2", co2DiffInKg);

                        String contributionRole;
                        // need "D" maps to the driver string and "P" to the passenger string; any
                        // other value, including a missing one, gets the combined
                        // driver-and-passenger string.
                        if (need.equals("D")) {
                            contributionRole = context.getString(R.string.A_driver);
                        } else if (need.equals("P")) {
                            contributionRole = context.getString(R.string.A_passenger);
                        } else {
                            contributionRole = context.getString(R.string.A_driver_and_passenger);
                        }
                        String id = item.optString("id", "");
                        Home itemHome = UserHelper.getHomeInOrganisation(id, oid);
                        // Suggestions with no stored Home in this organisation are skipped
                        // entirely.
                        if (itemHome == null) {
                            continue;
                        }
                        // When Utils.showFullName allows it for this organisation, the preferred
                        // name is the first name plus the initial of the last name, with uname as
                        // the fallback. Otherwise uname is preferred and the initial form is the
                        // fallback. For example, firstname "Jo" and lastname "Lee" give "Jo L".
                        // Both names must be non-null and non-empty for that form.
                        if (entryOrg != null && Utils.showFullName(entryOrg.getId())) {
                            if (itemHome.getUfirstname() != null && !itemHome.getUfirstname().equals("") && itemHome.getUlastname() != null && !itemHome.getUlastname().equals("")) {
                                nameToShow = itemHome.getUfirstname() + " " + itemHome.getUlastname().substring(0, 1);
                            } else if (itemHome.getUname() != null) {
                                nameToShow = itemHome.getUname();
                            } else {
                                nameToShow = "";
                            }
                        } else if (entryOrg != null) {
                            if (itemHome.getUname() != null) {
                                nameToShow = itemHome.getUname();
                            } else if (itemHome.getUfirstname() != null && !itemHome.getUfirstname().equals("") && itemHome.getUlastname() != null && !itemHome.getUlastname().equals("")) {
                                nameToShow = itemHome.getUfirstname() + " " + itemHome.getUlastname().substring(0, 1);
                            } else {
                                nameToShow = "";
                            }
                        } else {
                            nameToShow = "";
                        }

                        boolean isGreenPin = false;
                        // A non-empty committed_driver value marks the item with the green pin.
                        if (itemHome.getCommitted_driver() != null && !itemHome.getCommitted_driver().equals("")) {
                            isGreenPin = true;
                        }

                        // The Home's uid string is parsed to the int id of the item.
                        BrowseCommunityItem communityItem = new BrowseCommunityItem(itemHome.getTspic(),
                                nameToShow, Integer.parseInt(itemHome.getUid()), contributionRole, isGreenPin, stats);
                        communityItem.setTravelTimes(travelTimes);
                        communityItemList.add(communityItem);
                    } catch (JSONException error) {
                        // fall back to an item without travel times
                        error.printStackTrace();
                        // The fallback reads "id" with getString, so an entry without an id throws
                        // here. That exception leaves the inner catch and reaches the outer one,
                        // ending the loop with the items gathered so far.
                        Home itemHome = UserHelper.getHomeInOrganisation(item.getString("id"), oid);
                        final String need = item.optString("need", "");
                        final double devMin = item.optDouble("dev", 0);
                        final int ridesDiff = item.optInt("trips", 0);
                        final int faxiMinDiff = item.optInt("tickets", 0);
                        final String co2DiffInKg = item.optString("co2", "0");
                        JSONObject stats = new JSONObject();
                        stats.put("dev", devMin);
                        stats.put("trips", ridesDiff);
                        stats.put("tickets", faxiMinDiff);
                        stats.put("co2", co2DiffInKg);

                        String contributionRole;
                        if (need.equals("D")) {
                            contributionRole = context.getString(R.string.A_driver);
                        } else if (need.equals("P")) {
                            contributionRole = context.getString(R.string.A_passenger);
                        } else {
                            contributionRole = context.getString(R.string.A_driver_and_passenger);
                        }
                        // As in the main path, a missing Home adds nothing and the loop moves on
                        // to the next entry.
                        if (itemHome != null) {
                            if (entryOrg != null && Utils.showFullName(entryOrg.getId())) {
                                if (itemHome.getUfirstname() != null && !itemHome.getUfirstname().equals("") && itemHome.getUlastname() != null && !itemHome.getUlastname().equals("")) {
                                    nameToShow = itemHome.getUfirstname() + " " + itemHome.getUlastname().substring(0, 1);
                                } else if (itemHome.getUname() != null) {
                                    nameToShow = itemHome.getUname();
                                } else {
                                    nameToShow = "";
                                }
                            } else if (entryOrg != null) {
                                if (itemHome.getUname() != null) {
                                    nameToShow = itemHome.getUname();
                                } else if (itemHome.getUfirstname() != null && !itemHome.getUfirstname().equals("") && itemHome.getUlastname() != null && !itemHome.getUlastname().equals("")) {
                                    nameToShow = itemHome.getUfirstname() + " " + itemHome.getUlastname().substring(0, 1);
                                } else {
                                    nameToShow = "";
                                }
                            } else {
                                nameToShow = "";
                            }

                            boolean isGreenPin = itemHome.getCommitted_driver() != null && !itemHome.getCommitted_driver().equals("");

                            BrowseCommunityItem communityItem = new BrowseCommunityItem(itemHome.getTspic(),
                                    nameToShow, Integer.parseInt(itemHome.getUid()), contributionRole, isGreenPin, stats);
                            // Items from this branch carry no travel times, because setTravelTimes
                            // is not called.
                            communityItemList.add(communityItem);
                        }
                    }
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Logger.error("JSONException: " + e.toString());
		}

        // Sorting works on a copy and a further copy is returned, so the caller gets a fresh list
        // in comparator order.
        ArrayList<BrowseCommunityItem> sorted = new ArrayList<>(communityItemList);
        Collections.sort(sorted, new SuggestionsScoreComparator());
        return new ArrayList<>(sorted);
	}
	
	/**
	 * Builds Ticket objects from the "tickets" array. Only entries that have all of "id", "ts",
	 * "id_ocp" and "code" are kept; the rest are skipped without logging. Optional keys are
	 * applied only when present, so a ticket lacking them keeps the Ticket defaults. The
	 * exceptions are the name, which falls back to the car-park string resource, and the user,
	 * which falls back to userLogin.
	 */
	public static List<Ticket> parseTickets(Context context, JSONObject jsonObject, String userLogin){
		List<Ticket> ticketArrayList = new ArrayList<>();

		try {
			JSONArray jsonArray = jsonObject.getJSONArray("tickets");
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject ticket = jsonArray.getJSONObject(i);
					if (ticket.has("id") && ticket.has("ts") && ticket.has("id_ocp")
							&& ticket.has("code")) {
						Ticket ticketObj = new Ticket();
						ticketObj.setId(ticket.getInt("id"));
						ticketObj.setTs(ticket.getString("ts"));
						ticketObj.setOcpid(ticket.getInt("id_ocp"));
						ticketObj.setCode(ticket.getString("code"));
						ticketObj.setName(ticket.optString("name", context.getString(R.string.cpt_carpark)));

						// idj and idt have three cases: absent leaves the Ticket default
						// untouched, JSON null stores -1, and a number is stored as is.
						if (ticket.has("idj")) {
							if (!ticket.isNull("idj")) {
								ticketObj.setIdj(ticket.getInt("idj"));
							} else {
								ticketObj.setIdj(-1);
							}
						}

						if (ticket.has("idt")) {
							if (!ticket.isNull("idt")) {
								ticketObj.setIdt(ticket.getInt("idt"));
							} else {
								ticketObj.setIdt(-1);
							}
						}

						if (ticket.has("description")) {
							ticketObj.setDescription(ticket.getString("description"));
						}

						if (ticket.has("type")) {
							ticketObj.setType(ticket.getString("type"));
						}

						if (ticket.has("user")) {
							ticketObj.setUser(ticket.getString("user"));
						} else {
							ticketObj.setUser(userLogin);
						}

						if (ticket.has("amount")) {
							// A present but non-numeric amount throws JSONException, which ends
							// the loop and returns the tickets parsed before this one.
							ticketObj.setAmount(ticket.getDouble("amount"));
						}

						if (ticket.has("passphrase")) {
							ticketObj.setPassphrase(ticket.getString("passphrase"));
						}

						if (ticket.has("ocps_name")) {
							ticketObj.setCarparkspace(ticket.getString("ocps_name"));
						}

						ticketArrayList.add(ticketObj);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Logger.error("JSONException: " + e.toString());
		}
		
		return ticketArrayList;
	}//end parseTickets
	
	/**
	 * Collects the id of every entry that has one, unless its "value" field is false. Entries
	 * without an id are skipped.
	 */
	public static ArrayList<String> getActiveConsentsKeys(String incomingData) {
		ArrayList<String> consentsArray = new ArrayList<>();

		try {
			// A malformed string yields an empty list; a non-object element throws and returns the
			// ids collected before it.
			JSONArray jsonArray = new JSONArray(incomingData);
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject consent = jsonArray.getJSONObject(i);
				if (consent.has("id") && consent.optBoolean("value", true)) {
					consentsArray.add(consent.getString("id"));
				}
			}
			
		} catch(JSONException e) {
			e.printStackTrace();
			Logger.error("JSONException: " + e.toString());
		}
		
		return consentsArray;
		
	}
	
	/**
	 * Turns a JSON array string into ConsentField objects in array order. Every field is optional:
	 * id and the keys default to "". value defaults to false here, whereas getActiveConsentsKeys
	 * counts a missing value as true. A nested revokeConsentData object becomes a
	 * RevokeConsentData whose type code is 1 for "fullscreen" and 0 for anything else.
	 */
	public static ArrayList<ConsentField> parseConsents(String incomingData) {
		
		ArrayList<ConsentField> consentsArray = new ArrayList<>();

		try {
			JSONArray jsonArray = new JSONArray(incomingData);
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject consent = jsonArray.getJSONObject(i);
				String id = consent.optString("id", "");
				boolean value = consent.optBoolean("value", false);
				String titleKey = consent.optString("titleKey", "");
				String subtitleKey = consent.optString("subtitleKey", "");
                String switchAnalyticsName = consent.optString("switchAnalyticsName", "");
                // Each dontShowOn element is stored through toString, so a number 3 becomes "3";
                // without the array the list stays empty rather than null.
                JSONArray dontShowOnArray = consent.optJSONArray("dontShowOn");
                ArrayList<String> dontShowOn = new ArrayList<>();
                if (dontShowOnArray != null) {
                    for (int j = 0; j < dontShowOnArray.length(); j++) {
                        dontShowOn.add(dontShowOnArray.get(j).toString());
                    }
                }
				ConsentField field = new ConsentField(id, value, titleKey, subtitleKey, switchAnalyticsName);
                field.setDontShowOn(dontShowOn);

				JSONObject revokeConsentData = consent.optJSONObject("revokeConsentData");
				if (revokeConsentData != null) {
					String rcdTitleKey = revokeConsentData.optString("titleKey", "");
					String rcdSubtitleKey = revokeConsentData.optString("subtitleKey", "");
					String type = revokeConsentData.optString("type", "");
					int typeOfRevokeData = 0;
					if (type.equals("fullscreen")) {
						typeOfRevokeData = 1;
					}
					String rcdSwitchTitleKey = revokeConsentData.optString("switchTitleKey", "");
					RevokeConsentData rcd = new RevokeConsentData(rcdTitleKey, rcdSubtitleKey, typeOfRevokeData, rcdSwitchTitleKey);
					field.setRevokeConsentData(rcd);
				}

				consentsArray.add(field);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.error("JSONException: " + e.toString());
		}
		
		return consentsArray;
	
	}//end parse consents
	
	/**
	 * Scans the array format used by parseConsents for the entry whose id equals consentId and
	 * builds it the same way, without the dontShowOn list. The loop does not stop at a match, so
	 * with duplicate ids the last one wins. Returns null when nothing matches, when consentId is
	 * null, or when parsing fails before the match is reached.
	 */
	public static ConsentField parseSpecificConsent(String incomingData, String consentId) {
		
		ConsentField field = null;
		
		try {
			JSONArray jsonArray = new JSONArray(incomingData);
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject consent =  jsonArray.getJSONObject(i);
				String id = consent.optString("id", "");
				if (id.equals(consentId)) {
					boolean value = consent.optBoolean("value", false);
					String titleKey = consent.optString("titleKey", "");
					String subtitleKey = consent.optString("subtitleKey", "");
                    String switchAnalyticsName = consent.optString("switchAnalyticsName", "");
					field = new ConsentField(id, value, titleKey, subtitleKey, switchAnalyticsName);
					JSONObject revokeConsentData = consent.optJSONObject("revokeConsentData");
					if (revokeConsentData != null) {
						String rcdTitleKey = revokeConsentData.optString("titleKey", "");
						String rcdSubtitleKey = revokeConsentData.optString("subtitleKey", "");
						String type = revokeConsentData.optString("type", "");
						int typeOfRevokeData = 0;
						if (type.equals("fullscreen")) {
							typeOfRevokeData = 1;
						}
						String rcdSwitchTitleKey = revokeConsentData.optString("switchTitleKey", "");
						RevokeConsentData rcd = new RevokeConsentData(rcdTitleKey, rcdSubtitleKey, typeOfRevokeData, rcdSwitchTitleKey);
						field.setRevokeConsentData(rcd);
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.error("JSONException: " + e.toString());
		}
		
		return field;
	}
	
	/**
	 * Reads the "custom_fields" array of a JSON object string into OrganisationField objects. A
	 * field gets type code 2 for "drop_down" and 1 for any other or missing type. It may also get
	 * a visibility rule, per-language labels and a list of validations, and for drop-downs, its
	 * options. The field becomes mandatory as soon as one of its validation patterns rejects the
	 * empty string.
	 */
	public static ArrayList<OrganisationField> parseOrganisationJson(String incomingData) {
		ArrayList<OrganisationField> fieldsArray = new ArrayList<>();
		
		try{
			JSONObject customObject = new JSONObject(incomingData);
			JSONArray jsonArray = customObject.getJSONArray("custom_fields");
			
			
			for (int i = 0; i < jsonArray.length(); i++) {
				OrganisationField field;

				JSONObject customField = jsonArray.getJSONObject(i);
				String api_load_param = customField.optString("api_load_param", "");
				String api_update_param = customField.optString("api_update_param", "");
				String localizationKey = customField.optString("localization_key", "");
				String type = customField.optString("type", "text_field");
				String stringType;
				
				if (type.equals("drop_down")) {
					stringType = "drop_down";
					field = new OrganisationField(api_load_param, api_update_param, localizationKey, 2);
				} else {
					stringType = "text_field";
					field = new OrganisationField(api_load_param, api_update_param, localizationKey, 1);
				}
				
				JSONObject visibilitiesJson = customField.optJSONObject("visibility");
				if (visibilitiesJson != null) {
					String vId = visibilitiesJson.optString("id", "");
					String vValue = visibilitiesJson.optString("value", "");
					OrganisationVisibility orgVisibility = new OrganisationVisibility(vId, vValue);
					field.setOrganisationVisibility(orgVisibility);
				}
				
				// en, de, fr and sr are always put, as "" when missing from the object; it and no
				// are put only when present, so those two keys exist in the map only when the JSON
				// has them.
				HashMap<String, String> localizationsArray = new HashMap<>();
				JSONObject localizationJson = customField.optJSONObject("localization");
				if (localizationJson != null) {
					localizationsArray.put("en", localizationJson.optString("en", ""));
					localizationsArray.put("de", localizationJson.optString("de", ""));
					localizationsArray.put("fr", localizationJson.optString("fr", ""));
					localizationsArray.put("sr", localizationJson.optString("sr", ""));
					if (localizationJson.has("it")) {
						localizationsArray.put("it", localizationJson.optString("it", ""));
					}
					if (localizationJson.has("no")) {
						localizationsArray.put("no", localizationJson.optString("no", ""));
					}
					field.setLocalizations(localizationsArray);
				}
				
				ArrayList<OrganisationValidation> validationsAL = new ArrayList<>();
				JSONArray validationJA = customField.optJSONArray("validation");
				if (validationJA != null) {
					for (int j = 0; j < validationJA.length(); j++) {
						JSONObject validationJson = validationJA.getJSONObject(j);
						String validationRegex = validationJson.optString("reg_ex", "");
						String validationLocalizationKey = validationJson.optString("error_localization_key", "");
						OrganisationValidation validation = new OrganisationValidation(validationRegex, validationLocalizationKey);
						HashMap<String, String> errorOfLocalizationArray = new HashMap<>();
						JSONObject errorOfLocalizationJson = validationJson.optJSONObject("error_localization");
						if (errorOfLocalizationJson != null) {
							errorOfLocalizationArray.put("en", errorOfLocalizationJson.optString("en", ""));
							errorOfLocalizationArray.put("de", errorOfLocalizationJson.optString("de", ""));
							errorOfLocalizationArray.put("fr", errorOfLocalizationJson.optString("fr", ""));
							errorOfLocalizationArray.put("sr", errorOfLocalizationJson.optString("sr", ""));
							if (errorOfLocalizationJson.has("it")) {
								errorOfLocalizationArray.put("it", errorOfLocalizationJson.optString("it", ""));
							}
							if (errorOfLocalizationJson.has("no")) {
								errorOfLocalizationArray.put("no", errorOfLocalizationJson.optString("no", ""));
							}
							validation.setErrorLocalizations(errorOfLocalizationArray);
						}
						validationsAL.add(validation);
						// Mandatory is derived: a pattern that does not match "" means an empty
						// answer fails validation, so the field is required. For example "^.+$"
						// makes the field mandatory, while "^[0-9]*$" and the default "" do not.
						// An invalid pattern makes String.matches throw PatternSyntaxException,
						// which the JSONException handler does not catch.
						if (!field.getMandatory()) {
							if (!"".matches(validationRegex)) {
								field.setMandatory(true);
							}
						}
					}
				}
				// Validation is always set, even when the JSON has none, leaving an empty list
				// rather than null.
				field.setValidation(validationsAL);
				
				if (stringType.equals("drop_down")) { // drop_down
					ArrayList<OrganisationDropdownOption> dropDowns = new ArrayList<>();
					JSONArray dropDownOptionsArray = customField.optJSONArray("options");
					if (dropDownOptionsArray != null) {
						for (int k = 0; k < dropDownOptionsArray.length(); k++) {
							JSONObject ddOption = dropDownOptionsArray.getJSONObject(k);
							String dropDownKey = ddOption.optString("key", "");
							String ddLocalizationKey = ddOption.optString("localization_key", "");
							OrganisationDropdownOption od = new OrganisationDropdownOption(dropDownKey, ddLocalizationKey);
							HashMap<String, String> localizations = new HashMap<>();
							JSONObject ddLocalization = ddOption.optJSONObject("localization");
							if (ddLocalization != null) {
								// Drop-down option labels carry only en, de, fr and sr; it and no
								// are not read for options.
								localizations.put("en", ddLocalization.optString("en", ""));
								localizations.put("de", ddLocalization.optString("de", ""));
								localizations.put("fr", ddLocalization.optString("fr", ""));
								localizations.put("sr", ddLocalization.optString("sr", ""));
								od.setLocalizations(localizations);
							}
							dropDowns.add(od);
						}
						
					}
					field.setDropdownOptions(dropDowns);
				}
				
				fieldsArray.add(field);
			}
			
			
		} catch(JSONException e) {
			e.printStackTrace();
			Logger.error("JSONException: " + e.toString());
		}
		
		return fieldsArray;
	}//end parseOrganisationJSON
	
	/**
	 * Builds the same field model as parseOrganisationJson, but from a bare JSON array. "name"
	 * serves as both the load and the update parameter, and "label" is stored as the field label.
	 * Visibility, localization, validation, the mandatory rule and drop-down options follow the
	 * same rules as there.
	 */
	public static ArrayList<OrganisationField> parseOrganisationCustomFieldsJson(String incomingData) {
		
		ArrayList<OrganisationField> fieldsArray = new ArrayList<>();
	
		try {
			// The input must itself be a JSON array; a malformed string returns an empty list.
			JSONArray ordFields = new JSONArray(incomingData);
			for (int i = 0; i < ordFields.length(); i++) {
				OrganisationField field;
				JSONObject ordField = ordFields.getJSONObject(i);
				
				String api_load_param = ordField.optString("name", "");
				String api_update_param = ordField.optString("name", "");
				String localizationKey = ordField.optString("localization_key", "");
				String type = ordField.optString("type", "text_field");
				String fieldName = ordField.optString("label", "");
				String stringType;
				
				if (type.equals("drop_down")) {
					stringType = "drop_down";
					field = new OrganisationField(api_load_param, api_update_param, localizationKey, 2);
				} else {
					stringType = "text_field";
					field = new OrganisationField(api_load_param, api_update_param, localizationKey, 1);
				}
				field.setLabel(fieldName);
				
				JSONObject visibilitiesJson = ordField.optJSONObject("visibility");
				if (visibilitiesJson != null) {
					String vId = visibilitiesJson.optString("id", "");
					String vValue = visibilitiesJson.optString("value", "");
					OrganisationVisibility orgVisibility = new OrganisationVisibility(vId, vValue);
					field.setOrganisationVisibility(orgVisibility);
				}
				
				HashMap<String, String> localizationsArray = new HashMap<>();
				JSONObject localizationJson = ordField.optJSONObject("localization");
				if (localizationJson != null) {
					localizationsArray.put("en", localizationJson.optString("en", ""));
					localizationsArray.put("de", localizationJson.optString("de", ""));
					localizationsArray.put("fr", localizationJson.optString("fr", ""));
					localizationsArray.put("sr", localizationJson.optString("sr", ""));

					if (localizationJson.has("it")) {
						localizationsArray.put("it", localizationJson.optString("it", ""));
					}

					if (localizationJson.has("no")) {
						localizationsArray.put("no", localizationJson.optString("no", ""));
					}

					field.setLocalizations(localizationsArray);
				}
				
				ArrayList<OrganisationValidation> validationsAL = new ArrayList<>();
				JSONArray validationJA = ordField.optJSONArray("validation");
				if (validationJA != null) {
					for (int j = 0; j < validationJA.length(); j++) {
						JSONObject validationJson = validationJA.getJSONObject(j);
						String validationRegex = validationJson.optString("reg_ex", "");
						String validationLocalizationKey = validationJson.optString("error_localization_key", "");
						OrganisationValidation validation = new OrganisationValidation(validationRegex, validationLocalizationKey);
						HashMap<String, String> errorOfLocalizationArray = new HashMap<>();
						JSONObject errorOfLocalizationJson = validationJson.optJSONObject("error_localization");
						if (errorOfLocalizationJson != null) {
							errorOfLocalizationArray.put("en", errorOfLocalizationJson.optString("en", ""));
							errorOfLocalizationArray.put("de", errorOfLocalizationJson.optString("de", ""));
							errorOfLocalizationArray.put("fr", errorOfLocalizationJson.optString("fr", ""));
							errorOfLocalizationArray.put("sr", errorOfLocalizationJson.optString("sr", ""));
							if (errorOfLocalizationJson.has("it")) {
								errorOfLocalizationArray.put("it", errorOfLocalizationJson.optString("it", ""));
							}
							if (errorOfLocalizationJson.has("no")) {
								errorOfLocalizationArray.put("no", errorOfLocalizationJson.optString("no", ""));
							}
							validation.setErrorLocalizations(errorOfLocalizationArray);
						}
						validationsAL.add(validation);
						if (!field.getMandatory()) {
							if (!"".matches(validationRegex)) {
								field.setMandatory(true);
							}
						}
					}
				}
				field.setValidation(validationsAL);
				
				if (stringType.equals("drop_down")) { // drop_down
					ArrayList<OrganisationDropdownOption> dropDowns = new ArrayList<>();
					JSONArray dropDownOptionsArray = ordField.optJSONArray("options");
					if (dropDownOptionsArray != null) {
						for (int k = 0; k < dropDownOptionsArray.length(); k++) {
							JSONObject ddOption = dropDownOptionsArray.getJSONObject(k);
							String dropDownKey = ddOption.optString("key", "");
							String ddLocalizationKey = ddOption.optString("localization_key", "");
							OrganisationDropdownOption od = new OrganisationDropdownOption(dropDownKey, ddLocalizationKey);
							HashMap<String, String> localizations = new HashMap<>();
							JSONObject ddLocalization = ddOption.optJSONObject("localization");
							if (ddLocalization != null) {
								localizations.put("en", ddLocalization.optString("en", ""));
								localizations.put("de", ddLocalization.optString("de", ""));
								localizations.put("fr", ddLocalization.optString("fr", ""));
								localizations.put("sr", ddLocalization.optString("sr", ""));
								od.setLocalizations(localizations);
							}
							dropDowns.add(od);
						}

					}
					field.setDropdownOptions(dropDowns);
				}
				
				fieldsArray.add(field);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.error("JSONException: " + e.toString());
		}
		
		return fieldsArray;
	
	}//end parseOrganisationCustomFieldsJson
	
	/**
	 * Builds the statistics tiles from the nested "stats" object. A tile is added only for a
	 * non-empty value, in the fixed order rank, tickets, CO2, cycled, walked, driven, then total
	 * trips. The total-trips tile is added only when showTrips is true. A missing "stats" object
	 * leaves every value empty, so an empty list comes back.
	 */
	public static ArrayList<StatisticsItem> parseStatistic(JSONObject statistic, Context context, boolean showTrips){
		
		String trips = "";
		String trips_carpool = "";
		String trips_cycle = "";
		String trips_walk = "";
		String ticket = "";
		String rank = "";
		String co2 = "";
		
		try {
			JSONObject stats = statistic.getJSONObject("stats");
			ticket = stats.optString("ticket", "");
			trips = stats.optString("trips", "");
			trips_carpool = stats.optString("trips_carpool", "");
			trips_cycle = stats.optString("trips_cycle", "");
			trips_walk = stats.optString("trips_walk", "");
			co2 = stats.optString("co2", "");
			rank = stats.optString("rank", "");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int rank_int = 0;
        if (!rank.equals("")) {
            // A present rank must be an integer string; a non-numeric one throws
            // NumberFormatException, which nothing here catches. The parsed number feeds
            // UnitLocale.getOrdinalSuffix for the leader tile.
            rank_int = Integer.parseInt(rank);
        }
		
		
		ArrayList<StatisticsItem> statisticsArray = new ArrayList<>();
        if (!rank.equals("")) {
            statisticsArray.add(new StatisticsItem(R.drawable.ic_stats_leaderboard, rank, context.getString(R.string.statistics_leader), UnitLocale.getOrdinalSuffix(rank_int), StatisticsItem.STATISTIC_LEADER));
        }
		if (!ticket.equals("")) {
			statisticsArray.add(new StatisticsItem(R.drawable.ic_stats_permits, ticket, context.getString(R.string.mTickets), "", StatisticsItem.STATISTIC_TICKET));
		}
		if (!co2.equals("")) {
			// Every "2" in the label is wrapped in sub and small HTML tags so it renders as a
			// subscript; a label "CO2" becomes "CO" followed by a subscripted 2, and any other 2
			// in the text is wrapped as well.
			String co2subs = context.getString(R.string.statistics_eco).replace("2", "<sub><small><small>2</small></small></sub>");
			statisticsArray.add(new StatisticsItem(R.drawable.ic_stats_co2, co2, co2subs, "kg", StatisticsItem.STATISTIC_CO2));
		}
		if (!trips_cycle.equals("")) {
			statisticsArray.add(new StatisticsItem(R.drawable.ic_stats_bicycle, trips_cycle, context.getString(R.string.statistics_cycled), "", StatisticsItem.STATISTIC_TRIP));
		}
		if (!trips_walk.equals("")) {
			statisticsArray.add(new StatisticsItem(R.drawable.ic_stats_walking, trips_walk, context.getString(R.string.statistics_walked), "", StatisticsItem.STATISTIC_TRIP));
		}
		if (!trips_carpool.equals("")) {
			statisticsArray.add(new StatisticsItem(R.drawable.ic_stats_driving, trips_carpool, context.getString(R.string.statistics_driven), "", StatisticsItem.STATISTIC_TRIP));
		}
		if (showTrips) {
			if (!trips.equals("")) {
				statisticsArray.add(new StatisticsItem(R.drawable.ic_stats_driving, trips, context.getString(R.string.trips), "", StatisticsItem.STATISTIC_TRIP));
			}
		}

		
		return statisticsArray;
	}
	
	/**
	 * Builds the tiles for another user's profile from top-level integer counters, each defaulting
	 * to 0. The list is all or nothing. When trips, co2 and tickets are all zero it stays empty,
	 * even if the cycled, walked or driven counts are not zero. Otherwise all six tiles are added,
	 * zeros included. optInt truncates fractions, so a co2 of 3.7 shows as 3.
	 */
	public static ArrayList<StatisticsItem> parseStatisticForOtherUser(JSONObject jsonObject, Context context) {
        int ticket = jsonObject.optInt("tickets", 0);
        int trips = jsonObject.optInt("trips", 0);
        int trips_carpool = jsonObject.optInt("trips_carpool", 0);
        int trips_cycle = jsonObject.optInt("trips_cycle", 0);
        int trips_walk = jsonObject.optInt("trips_walk", 0);
        int co2 = jsonObject.optInt("co2", 0);
        ArrayList<StatisticsItem> statsArray = new ArrayList<>();

        if (trips != 0 || co2 != 0 || ticket != 0) {
            statsArray.add(new StatisticsItem(R.drawable.ic_stats_journeys, String.valueOf(trips), context.getString(R.string.mCarpools), "", StatisticsItem.STATISTIC_TRIP));
            String co2subs = context.getString(R.string.statistics_eco).replace("2", "<sub><small><small>2</small></small></sub>");
            statsArray.add(new StatisticsItem(R.drawable.ic_stats_co2, String.valueOf(co2), co2subs, "kg", StatisticsItem.STATISTIC_CO2));
            statsArray.add(new StatisticsItem(R.drawable.ic_stats_bicycle, String.valueOf(trips_cycle), context.getString(R.string.statistics_cycled), "", StatisticsItem.STATISTIC_TRIP));
            statsArray.add(new StatisticsItem(R.drawable.ic_stats_walking, String.valueOf(trips_walk), context.getString(R.string.statistics_walked), "", StatisticsItem.STATISTIC_TRIP));
            statsArray.add(new StatisticsItem(R.drawable.ic_stats_driving, String.valueOf(trips_carpool), context.getString(R.string.statistics_driven), "", StatisticsItem.STATISTIC_TRIP));
            statsArray.add(new StatisticsItem(R.drawable.ic_stats_permits, String.valueOf(ticket), context.getString(R.string.mTickets), "", StatisticsItem.STATISTIC_TICKET));
        }
		
		return statsArray;
	}
	
	/**
	 * Reads the first route in "routes": its encoded overview polyline points, the summed distance
	 * and duration of all its legs, and the northeast and southwest corners of its bounds. Nested
	 * objects are fetched with optString and parsed again, so each may arrive as an object or as a
	 * string holding one. Any parse failure returns null, including an absent key or an empty
	 * routes array.
	 */
	public static OrganisationRouteData parseOrganisationRouteData(JSONObject response) {
		
		OrganisationRouteData routeData = null;
		
		try {
			String routes = response.optString("routes");
			if (routes != null) {
			JSONArray jsonArray = new JSONArray(routes);
			JSONObject routeObject = jsonArray.getJSONObject(0);
			
			String overviewPolyline = routeObject.optString("overview_polyline");
			JSONObject po = new JSONObject(overviewPolyline);
			String pathPoints = po.optString("points");
			String legs = routeObject.optString("legs");
			
			JSONArray legsObject = new JSONArray(legs);
			// Example: legs with distance values 1200 and 800 and duration values 90 and 60 give a
			// total length of 2000 and a duration string of "150.0", since the double sum goes
			// through String.valueOf.
			int totalLenght = 0;
			double totalDuration = 0;
			for (int i = 0; i < legsObject.length(); i++) {
				JSONObject legObj = legsObject.getJSONObject(i);
				JSONObject distanceJSON = new JSONObject(legObj.optString("distance"));
				JSONObject durationJSON = new JSONObject(legObj.optString("duration"));
				int distance = distanceJSON.getInt("value");
				totalLenght += distance;
				double duration = durationJSON.getDouble("value");
				totalDuration = totalDuration + duration;
			}
			
			
			JSONObject legsObjectZero = new JSONObject(routeObject.optString("bounds"));
			JSONObject northeast = new JSONObject(legsObjectZero.optString("northeast"));
			JSONObject southwest = new JSONObject(legsObjectZero.optString("southwest"));
			// Corner coordinates are passed on as the String.valueOf text of the doubles.
			String nE_lat = String.valueOf(northeast.getDouble("lat"));
			String nE_lng = String.valueOf(northeast.getDouble("lng"));
			String sW_lat = String.valueOf(southwest.getDouble("lat"));
			String sW_lng = String.valueOf(southwest.getDouble("lng"));
			String durationString = String.valueOf(totalDuration);
			
			routeData = new OrganisationRouteData(pathPoints,nE_lat,nE_lng,sW_lat,sW_lng,totalLenght,durationString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.error(TAG, "JSONException: " + e.toString());
		}
		return routeData;
	}
	
	/**
	 * Builds a WalletConfig from three parts: the balance, an object whose keys are integer ids
	 * mapped to string values, and an array of amount, fee and key entries. The balance is set
	 * first, so a missing object or array still returns a config carrying the balance. A missing
	 * object also stops the array from being read. Each object key goes through Integer.parseInt,
	 * which throws NumberFormatException for a non-numeric key.
	 */
	public static WalletConfig parseWalletConfig(JSONObject response){
		
		WalletConfig walletConfig = new WalletConfig();
		List<WalletConfig.BarclaysConfig> barclaysConfigs = new ArrayList<>();
		List<WalletConfig.PaypalConfig> paypalConfigs = new ArrayList<>();
		
		try {
			walletConfig.setBalance(response.optDouble("balance", 0.0));
			
			JSONObject jsonObject = response.getJSONObject("epdq");
			Iterator<String> keys = jsonObject.keys();
			while(keys.hasNext()){
				String key = keys.next();
				String value = jsonObject.optString(key);
				WalletConfig.BarclaysConfig barclaysConfig = new WalletConfig.BarclaysConfig(Integer.parseInt(key), value);
				barclaysConfigs.add(barclaysConfig);
			}
			walletConfig.setBarclaysConfigs(barclaysConfigs);
			
			JSONArray paypalArray = response.getJSONArray("paypal");
			for (int i = 0; i < paypalArray.length(); i++) {
				JSONObject paypalObject = paypalArray.getJSONObject(i);
				int amount = paypalObject.optInt("amount", 0);
				double fee = paypalObject.optDouble("fee", 0.0);
				String key = paypalObject.optString("key", "");
				WalletConfig.PaypalConfig paypalConfig = new WalletConfig.PaypalConfig(amount, fee, key);
				paypalConfigs.add(paypalConfig);
			}
			walletConfig.setPaypalConfigs(paypalConfigs);
		} catch (JSONException exception) {
			exception.printStackTrace();
			Logger.error(TAG, "JSONException: " + exception.toString());
		}
		
		return walletConfig;
	}
	
	/**
	 * Converts one page of the "history" array into list rows, with section headers and date
	 * grouping. lastLoadedItem is the last row of the previous page, used to hide a repeated date
	 * on this page's first row. The two header flags come in from the previous page and go out in
	 * the returned JourneyItemObject, so each header appears once across all pages. Only walking
	 * or cycling journeys and journeys with an accepted passenger produce a row.
	 */
	public static JourneyItemObject parseJourneys(Context context, JSONObject jsonObject, JourneysItem lastLoadedItem, boolean isUnpaidHeaderAdded, boolean isHistoryHeaderAdded){
		ArrayList<JourneysItem> journeysArray = new ArrayList<>();
		boolean unpaidHeaderAdded = isUnpaidHeaderAdded;
		boolean historyHeaderAdded = isHistoryHeaderAdded;
		
		// Every PassengerItem built below gets the running journey's jid as its second argument,
		// or 0 when no journey is running.
		ActiveJourney activeJourney = UserHelper.getRunningJourney();
        int converted = 0;
        if (activeJourney != null) {
            converted = activeJourney.getJid();
        }
		
		try {
			JSONArray historyArray = jsonObject.getJSONArray("history");
			for (int i = 0; i < historyArray.length(); i++) {
				JSONObject journey = historyArray.getJSONObject(i);

				JourneysItem journeysItem = new JourneysItem();
				
				journeysItem.setId(journey.optInt("id_journey", 0));
				int oid = journey.optInt("id_organisation", 0);
				journeysItem.setOid(oid);
				journeysItem.setDriverid(journey.optInt("id_driver", 0));
				
				String driverName = journey.optString("driver_name", "");
				// With Utils.showFullName for the journey's organisation, the name becomes the
				// first name plus the first letter of the last name. A last name of length 0 or 1
				// is kept whole, so "Jo" with "" gives "Jo " with a trailing space.
				if (Utils.showFullName(oid)) {
					String fName = journey.optString("driver_firstname", "");
					String lName = journey.optString("driver_lastname", "");

					if (lName.length() > 1) {
						lName = lName.substring(0, 1);
					}

					driverName = fName + " " + lName;
				}
				
				journeysItem.setDriverName(driverName);
				
				String dateText = journey.optString("journey_ts","");
				String date = Utils.convertUTCToLocalDateOnly(dateText);
				journeysItem.setDate(date);
				String time = Utils.convertUTCToLocalTimeOnly(dateText);
				journeysItem.setTime(time);
				journeysItem.setDriverTsPic(journey.optLong("driver_tspic", 0));
				String statusOfJourney = journey.optString("status", "");

				// Only "WH" marks a journey as not towards work; any other value, including the
				// "HW" default, sets toWork.
				String direction = journey.optString("direction", "HW");
				if (direction.equals("WH")) {
					journeysItem.setToWork(false);
				} else {
					journeysItem.setToWork(true);
				}
				
				journeysItem.setCost(journey.optString("total_contribution", ""));
				User user = UserHelper.getUser();
				if (user != null) {
					// The stored user's id is a string, so it is parsed to an int before comparing
					// it with the driver id; with no stored user the row is never the driver's.
					if (journeysItem.getDriverid() == Integer.parseInt(user.getId())) {
						journeysItem.setDriver(true);
					} else {
						journeysItem.setDriver(false);
					}
				} else {
					journeysItem.setDriver(false);
				}

				// The entry before this one in the array is compared by local date. A match hides
				// this row's date and shows a separator instead, so a run of same-day journeys
				// shows the date only on its first row.
				if (i != 0 && historyArray.get(i-1) != null) {
					JSONObject nextJourney = historyArray.getJSONObject(i-1);
					String nextDate = Utils.convertUTCToLocalDateOnly(nextJourney.optString("journey_ts", ""));
					if (InternationalisationHelper.isSameDate(date, nextDate)) {
						journeysItem.setShowDate(false);
						journeysItem.setShowSeparator(true);
					}

				}
				// The first row of a page is compared with lastLoadedItem instead, carrying the
				// date grouping across the page boundary.
				if (i == 0) {
					if (lastLoadedItem != null) {
						if (InternationalisationHelper.isSameDate(date, lastLoadedItem.getDate())) {
							journeysItem.setShowDate(false);
							journeysItem.setShowSeparator(true);
						}
					}
				}

				// Only STARTED and ABORTED_NOT_APPROVED count as not ended; every other status,
				// including a missing one, marks the journey ended.
				if (statusOfJourney.equals("STARTED") || statusOfJourney.equals("ABORTED_NOT_APPROVED")) {
					journeysItem.setEnded(false);
				} else {
					journeysItem.setEnded(true);
				}

				// paid defaults to "Y", so only an explicit "N" marks the journey unpaid, and only
				// while the ConfigurationUtils flag checked here is on.
				boolean isUnpaidJourney = journey.optString("paid", "Y").equals("N");
				if (ConfigurationUtils.isVodacomEnabled() && isUnpaidJourney) {
					journeysItem.setUnpaidJourney(true);
				}

				// getJSONArray makes "passengers" required. A journey without it throws and ends
				// parsing of the whole page, which returns the rows built so far with the current
				// header flags.
				JSONArray passengersArray = journey.getJSONArray("passengers");
				for (int j = 0; j < passengersArray.length(); j++) {
					JSONObject passengerObject = passengersArray.getJSONObject(j);
					String isApproved = passengerObject
							.optString("passenger_accepted", "-");
					// Only passengers with passenger_accepted "Y" are added; any other value, and
					// the "-" default for a missing flag, leaves the passenger out.
					if (isApproved.equals("Y")) {
						String passengerName = passengerObject
								.optString("passenger_name", "");
						if (Utils.showFullName(oid)) {
							String fName = passengerObject
									.optString("passenger_firstname", "");
							String lName = passengerObject
									.optString("passenger_lastname", "");
							if (lName.length() > 1) {
								lName = lName.substring(0, 1);
							}
							passengerName = fName + " " + lName;
						}
						String currContribution = passengerObject
								.optString("passenger_contribution", "");
						PassengerItem passenger = new PassengerItem(passengerObject.optInt("id_passenger", -1), converted
								, 0, passengerName, currContribution, passengerObject.optLong("passenger_tspic", 0));

						// A missing contribution ("" default) counts as zero. The paid flag is
						// read only for a non-zero contribution.
						double tempContribution = currContribution.isEmpty() ? 0 : Double
								.parseDouble(currContribution);
						if (tempContribution != 0) {
							String isPaid = passengerObject
									.optString("passenger_paid", "N");
							// A missing passenger_paid counts as not paid.
							passenger.setPassengerPay(isPaid.equals("Y"));
						}
						// there is passenger That Approve ,never mind the payment
						Logger.error("Setujem getPassengerContribution na: "
								+ passenger.getPassengerContribution());
						journeysItem.addPassenger(passenger);
					}

				}// end for loop for passengers

				// transport_mode "B" gives cycling (type 3) and "W" gives walking (type 2),
				// whatever the role. Other modes, including the "C" default, give driving (0) for
				// the driver and a ride (1) otherwise. These codes match the types the
				// active-journey builders set: 0 driver, 1 passenger, 2 walker, 3 cyclist.
				String actType = journey.optString("transport_mode", "C");
                int type;

                if (actType.equals("B")) {
                    journeysItem.setRoleType(context.getString(R.string.cp_map_cycling));
                    type = 3;
                } else if (actType.equals("W")) {
                    journeysItem.setRoleType(context.getString(R.string.cp_map_walking));
                    type = 2;
                } else if (journeysItem.isDriver()) {
                    journeysItem.setRoleType(context.getString(R.string.cp_map_driving));
                    type = 0;
                } else {
                    journeysItem.setRoleType(context.getString(R.string.got_a_ride));
                    type = 1;
                }

                journeysItem.setType(type);

				// Headers go before the first qualifying unpaid row and the first qualifying paid
				// row. For example, a page of rows unpaid, paid, paid with both flags false
				// yields: unpaid header, unpaid row, history header, paid row, paid row.
				if (type == 3 || type == 2 || journeysItem.getPassengers().size() > 0) {
					if (!unpaidHeaderAdded && journeysItem.isUnpaidJourney()) {
						JourneysItem headerItem = new JourneysItem();
						headerItem.setShowHeader(true);
						headerItem.setHeaderText(context.getString(R.string.unpaid_journey));
						journeysArray.add(headerItem);
						unpaidHeaderAdded = true;
					}

					if (!historyHeaderAdded && !journeysItem.isUnpaidJourney()) {
						JourneysItem headerItem = new JourneysItem();
						headerItem.setShowHeader(true);
						headerItem.setHeaderText(context.getString(R.string.mJourney_history));
						journeysArray.add(headerItem);
						historyHeaderAdded = true;
					}

					journeysArray.add(journeysItem);
                }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

        return new JourneyItemObject(journeysArray, unpaidHeaderAdded, historyHeaderAdded);
	}
	
	/**
	 * Builds the driver's ActiveJourney from the response and the caller's choices, plus one
	 * destination geofence. The geofence is stored through UserHelper.saveGeofence before both are
	 * returned in an ActiveJourneyClass. The journey id stays 0 and the geofence jid stays empty,
	 * with only the trax id taken from the response. The driver id comes from the stored user, or
	 * "" when there is none.
	 */
	public static ActiveJourneyClass parseActiveJourneyForDriver(Context context, JSONObject responseObject, boolean isToWork, boolean isAutoAccept, String myContribution){
		ActiveJourney journey = new ActiveJourney();
		User driver = UserHelper.getUser();
		String did = "";
		if (driver != null){
			did = driver.getId();
		}

		// A missing id defaults to -1, and the tag and pin default to "".
		int traxId = responseObject.optInt("id", -1);
		String tag = responseObject.optString("tag", "");
		// duplicate is true only for an explicit "Y".
		boolean duplicate = responseObject.optString("duplicate", "N").equals("Y");
		String pin = responseObject.optString("pin", "");
		double currentTsFromServer = responseObject.optDouble("current_ts", 0.0);
		double tracCreated = responseObject.optDouble("trax_created_at", 0.0);
		// radius is read as an int, 250 when absent, and widened to float for the geofence.
		float radius = responseObject.optInt("radius", 250);

		Organisation selectedOrganisation = UserHelper.getSelectedOrganisation();
		int oid = 0;
		if (selectedOrganisation != null) {
            oid = selectedOrganisation.getId();
        }

		journey.setTraxid(traxId);
		journey.setType(0);
		journey.setJid(0);
		journey.setOid(oid);
		journey.setTag(tag);
		journey.setToWork(isToWork);
		journey.setTicketShown(false);
		journey.setDriver(true);
		journey.setAutoAccept(isAutoAccept);
		journey.setDuplicate(duplicate);
		journey.setPin(pin);
		journey.setEnded(false);
		journey.setJourneyDestination(false);
		journey.setJourneyDestinationDelivered(false);
		journey.setJourneyTerminate(false);
		journey.setEstimatedArrival(Utils.getEstimatedArrival(context, Calendar.getInstance()));
		journey.setContribution(myContribution);
		// The journey timestamp is in milliseconds, unlike the geofence timestamp below, which is
		// stored in seconds.
		journey.setTs(System.currentTimeMillis());
		journey.setDriverId(did);
		// Utils.calculateDelta receives the trax creation time and the server's current time, both
		// 0.0 when absent.
		journey.setDelta(Utils.calculateDelta(tracCreated, currentTsFromServer));
		journey.setDriverAccepted(false);

        // Runs only when both ConfigurationUtils checks pass. A key is derived from the trax id
        // and then encrypted. Any exception is logged and swallowed, leaving the journey without a
        // secret key while everything else is built as usual.
        if (ConfigurationUtils.isVodacomEnabled() && ConfigurationUtils.isVodacomAccountLinked(context)) {
            try {
                String vodacomPassword = VodacomUtils.generateAES128Key(String.valueOf(traxId));
                String vodacomSecretKey = AESCrypt.encrypt(vodacomPassword, VodacomUtils.getAES256EncryptionKey(context));
                Logger.debug(TAG, "Vodacom secret generated");
                journey.setSecretKey(vodacomSecretKey);
            } catch (Exception e) {
                Logger.error(TAG, "Error generating vodacom secret: " + e.toString());
            }
        }

		FaxiGeofence geofence = new FaxiGeofence();

		// A fresh random UUID is used on every call, so each call creates a geofence with a new
		// id.
		geofence.setId(UUID.randomUUID().toString());
		geofence.setIdo(String.valueOf(oid));
		geofence.setJid("");
		geofence.setTrax_id(traxId);
		geofence.setName("destination");
		geofence.setTid("destination");
		geofence.setOgtype("driver");
		geofence.setDirection(isToWork);
		geofence.setTriggered(false);
		geofence.setRegistered(false);

		Double latitude = 0.0;
		Double longitude = 0.0;

		Place place;

		// The destination place has two cases, both looked up in organisation oid. Toward work it
		// is the stored place whose type equals the selected organisation's type, or "Group" when
		// that type is null or empty. Otherwise it is the place of type "Home".
		if (isToWork) {

			String placeType;
			if (selectedOrganisation != null && selectedOrganisation.getType() != null && !selectedOrganisation.getType().equals("")) {
				placeType = selectedOrganisation.getType();
			} else placeType = "Group";

			place = UserHelper.getPlaceInOrganisation(placeType, oid);
		} else {
			place = UserHelper.getPlaceInOrganisation("Home", oid);
		}

		// With no stored place the geofence keeps 0.0, 0.0 as its centre.
		if (place != null) {
			latitude = place.getLat();
			longitude = place.getLng();
		}

		Logger.debug(TAG, "Geofence lat: " + latitude + ", lng: " + longitude);
		String currentTs = String.valueOf(System.currentTimeMillis() / 1000); // ms to s
		geofence.setTs(currentTs);
		geofence.setLat(latitude);
		geofence.setLng(longitude);
		geofence.setRadius(radius);
		geofence.setExpiration(43200000L); // 12 h in ms

		// The geofence is persisted here as a side effect before the caller receives it, with
		// registered and triggered both false.
		UserHelper.saveGeofence(geofence);

		ActiveJourneyClass ajc = new ActiveJourneyClass();
		ajc.setActiveJourney(journey);
		ajc.addGeofence(geofence);

		return ajc;
	}

	/**
	 * Builds a passenger's ActiveJourney and destination geofence from one journey entry.
	 * Organisation, tag, contribution and driver id come from the caller; the trax, journey and
	 * transaction ids default to -1 when absent. The geofence is tied to the journey and
	 * transaction ids. The returned wrapper also records whether payment is possible, from
	 * "canpay", which defaults to "Y".
	 */
	public static ActiveJourneyClass parseActiveJourneyForPassenger(Context context, JSONObject obj, boolean isToWork, boolean isApproved, String passengerTag, String myContribution, int oid, String driverId){
		ActiveJourney journey = new ActiveJourney();

		int traxId = obj.optInt("id_trax", -1);
		int jid = obj.optInt("id_journey", -1);
		int tid = obj.optInt("id_transaction", -1);
		String pin = obj.optString("pin", "");
		Double latitude = 0.0;
		Double longitude = 0.0;
		double currentTsFromServer = obj.optDouble("current_ts", 0.0);
		double tracCreated = obj.optDouble("trax_created_at", 0.0);
		float radius = obj.optInt("radius", 250);
		String canPay = obj.optString("canpay", "Y");

		// An ActiveJourney already stored for this jid passes on its ticketShown flag, so
		// rebuilding the journey from a new response keeps it; with none stored the flag starts
		// false.
		ActiveJourney alreadyActive = UserHelper.getActiveJourneyFromJid(jid);

		journey.setTraxid(traxId);
		journey.setType(1);
		journey.setJid(jid);
		journey.setOid(oid);
		journey.setTag(passengerTag);
		journey.setToWork(isToWork);

		if (alreadyActive != null) {
			journey.setTicketShown(alreadyActive.getTicketShown());
		} else {
			journey.setTicketShown(false);
		}

		journey.setDriver(false);
		journey.setAutoAccept(isApproved);
		journey.setDuplicate(false);
		journey.setTransid(tid);
		journey.setPin(pin);
		journey.setEnded(false);
		journey.setJourneyDestination(false);
		journey.setJourneyDestinationDelivered(false);
		journey.setJourneyTerminate(false);
		journey.setEstimatedArrival(Utils.getEstimatedArrival(context, Calendar.getInstance()));
		journey.setContribution(myContribution);
		journey.setTs(System.currentTimeMillis());
		journey.setDriverId(driverId);
		journey.setDelta(Utils.calculateDelta(tracCreated, currentTsFromServer));
		journey.setDriverAccepted(false);

		FaxiGeofence geofence = new FaxiGeofence();

		geofence.setId(UUID.randomUUID().toString());
		geofence.setIdo(String.valueOf(oid));
		geofence.setJid(String.valueOf(jid));
		geofence.setTrax_id(traxId);
		geofence.setName("destination");
		geofence.setTid(String.valueOf(tid));
		geofence.setOgtype("passenger");
		geofence.setDirection(isToWork);
		geofence.setTriggered(false);
		geofence.setRegistered(false);

		Place place;

		if (isToWork) {

			// The organisation type comes from the organisation with id oid, not from the selected
			// organisation as in the driver builder.
			Organisation organisation = UserHelper.getOrganisation(oid);

			String placeType;
			if (organisation != null && organisation.getType() != null && !organisation.getType().equals("")) {
				placeType = organisation.getType();
			} else placeType = "Group";

			place = UserHelper.getPlaceInOrganisation(placeType, oid);
		} else {
			place = UserHelper.getPlaceInOrganisation("Home", oid);
		}

		if (place != null) {
			latitude = place.getLat();
			longitude = place.getLng();
		}

		Logger.debug(TAG, "Geofence lat: " + latitude + ", lng: " + longitude);
		String currentTs = String.valueOf(System.currentTimeMillis() / 1000); // ms to s
		geofence.setTs(currentTs);
		geofence.setLat(latitude);
		geofence.setLng(longitude);
		geofence.setRadius(radius);
		geofence.setExpiration(43200000L); // 12 h in ms

		UserHelper.saveGeofence(geofence);

		ActiveJourneyClass ajc = new ActiveJourneyClass();
		ajc.setActiveJourney(journey);
		ajc.addGeofence(geofence);
		ajc.setCanPay(canPay.equals("Y"));

		return ajc;
	}

	/**
	 * Builds a walking journey: type 2, a tag from Utils.generateJourneyTag for the direction, an
	 * empty pin and the walker-and-cyclist arrival estimate. Contribution and driver id are not
	 * set. The geofence has kind "walker" and follows the same place, timestamp and saving rules
	 * as the other builders.
	 */
	public static ActiveJourneyClass parseActiveJourneyForWalker(Context context, JSONObject responseObject, boolean isToWork, int oid) {
		ActiveJourney journey = new ActiveJourney();

		int jid = responseObject.optInt("id_journey", -1);
		int traxId = responseObject.optInt("id_trax", -1);
		Double latitude = 0.0;
		Double longitude = 0.0;
		double tracCreated = responseObject.optDouble("trax_created_at", 0.0);
		double currentTsFromServer = responseObject.optDouble("current_ts", 0.0);
		float radius = responseObject.optInt("radius", 250);

		ActiveJourney alreadyActive = UserHelper.getActiveJourneyFromJid(jid);

		journey.setTraxid(traxId);
		journey.setType(2);
		journey.setJid(jid);
		journey.setOid(oid);
		journey.setTag(Utils.generateJourneyTag(isToWork));
		journey.setToWork(isToWork);

		if (alreadyActive != null) {
			journey.setTicketShown(alreadyActive.getTicketShown());
		} else {
			journey.setTicketShown(false);
		}

		journey.setDriver(false);
		journey.setDuplicate(false);
		journey.setPin("");
		journey.setEnded(false);
		journey.setJourneyDestination(false);
		journey.setJourneyDestinationDelivered(false);
		journey.setJourneyTerminate(false);
		journey.setEstimatedArrival(Utils.getEstimatedArrivalForWalkerAndCyclist(Calendar.getInstance()));
		journey.setTs(System.currentTimeMillis());
		journey.setDelta(Utils.calculateDelta(tracCreated, currentTsFromServer));
		journey.setDriverAccepted(false);

		FaxiGeofence geofence = new FaxiGeofence();

		geofence.setId(UUID.randomUUID().toString());
		geofence.setIdo(String.valueOf(oid));
		geofence.setJid(String.valueOf(jid));
		geofence.setTrax_id(traxId);
		geofence.setName("destination");
		geofence.setTid("destination");
		geofence.setOgtype("walker");
		geofence.setDirection(isToWork);
		geofence.setTriggered(false);
		geofence.setRegistered(false);

		Place place;

		if (isToWork) {

			Organisation organisation = UserHelper.getOrganisation(oid);

			String placeType;
			if (organisation != null && organisation.getType() != null && !organisation.getType().equals("")) {
				placeType = organisation.getType();
			} else placeType = "Group";

			place = UserHelper.getPlaceInOrganisation(placeType, oid);
		} else {
			place = UserHelper.getPlaceInOrganisation("Home", oid);
		}

		if (place != null) {
			latitude = place.getLat();
			longitude = place.getLng();
		}

		Logger.debug(TAG, "Geofence lat: " + latitude + ", lng: " + longitude);
		String currentTs = String.valueOf(System.currentTimeMillis() / 1000); // ms to s
		geofence.setTs(currentTs);
		geofence.setLat(latitude);
		geofence.setLng(longitude);
		geofence.setRadius(radius);
		geofence.setExpiration(43200000L); // 12 h in ms

		UserHelper.saveGeofence(geofence);

		ActiveJourneyClass ajc = new ActiveJourneyClass();
		ajc.setActiveJourney(journey);
		ajc.addGeofence(geofence);

		return ajc;
	}

	/**
	 * Builds a cycling journey the same way as the walker builder, except for type 3 and the
	 * geofence kind "cyclist".
	 */
	public static ActiveJourneyClass parseActiveJourneyForCyclist(Context context, JSONObject responseObject, boolean isToWork, int oid) {
		ActiveJourney journey = new ActiveJourney();

		int jid = responseObject.optInt("id_journey", -1);
		int traxId = responseObject.optInt("id_trax", -1);
		Double latitude = 0.0;
		Double longitude = 0.0;
		double tracCreated = responseObject.optDouble("trax_created_at", 0.0);
		double currentTsFromServer = responseObject.optDouble("current_ts", 0.0);
		float radius = responseObject.optInt("radius", 250);

		ActiveJourney alreadyActive = UserHelper.getActiveJourneyFromJid(jid);

		journey.setTraxid(traxId);
		journey.setType(3);
		journey.setJid(jid);
		journey.setOid(oid);
		journey.setTag(Utils.generateJourneyTag(isToWork));
		journey.setToWork(isToWork);

		if (alreadyActive != null) {
			journey.setTicketShown(alreadyActive.getTicketShown());
		} else {
			journey.setTicketShown(false);
		}

		journey.setDriver(false);
		journey.setDuplicate(false);
		journey.setPin("");
		journey.setEnded(false);
		journey.setJourneyDestination(false);
		journey.setJourneyDestinationDelivered(false);
		journey.setJourneyTerminate(false);
		journey.setEstimatedArrival(Utils.getEstimatedArrivalForWalkerAndCyclist(Calendar.getInstance()));
		journey.setTs(System.currentTimeMillis());
		journey.setDelta(Utils.calculateDelta(tracCreated, currentTsFromServer));
		journey.setDriverAccepted(false);

		FaxiGeofence geofence = new FaxiGeofence();

		geofence.setId(UUID.randomUUID().toString());
		geofence.setIdo(String.valueOf(oid));
		geofence.setJid(String.valueOf(jid));
		geofence.setTrax_id(traxId);
		geofence.setName("destination");
		geofence.setTid("destination");
		geofence.setOgtype("cyclist");
		geofence.setDirection(isToWork);
		geofence.setTriggered(false);
		geofence.setRegistered(false);

		Place place;

		if (isToWork) {

			Organisation organisation = UserHelper.getOrganisation(oid);

			String placeType;
			if (organisation != null && organisation.getType() != null && !organisation.getType().equals("")) {
				placeType = organisation.getType();
			} else placeType = "Group";

			place = UserHelper.getPlaceInOrganisation(placeType, oid);
		} else {
			place = UserHelper.getPlaceInOrganisation("Home", oid);
		}

		if (place != null) {
			latitude = place.getLat();
			longitude = place.getLng();
		}

		Logger.debug(TAG, "Geofence lat: " + latitude + ", lng: " + longitude);
		String currentTs = String.valueOf(System.currentTimeMillis() / 1000); // ms to s
		geofence.setTs(currentTs);
		geofence.setLat(latitude);
		geofence.setLng(longitude);
		geofence.setRadius(radius);
		geofence.setExpiration(43200000L); // 12 h in ms

		UserHelper.saveGeofence(geofence);

		ActiveJourneyClass ajc = new ActiveJourneyClass();
		ajc.setActiveJourney(journey);
		ajc.addGeofence(geofence);

		return ajc;
	}

	/**
	 * Maps every entry of "platforms" to a Platform. A missing pid defaults to -1 and most missing
	 * text fields to "-1", while country and json default to "". Parsing ends early only on a
	 * missing or non-array "platforms" or a non-object element, returning the platforms built
	 * before it.
	 */
	public static List<Platform> parseAvailablePlatforms(JSONObject responseObject) {
		List<Platform> list = new ArrayList<>();

		try {
			JSONArray array = responseObject.getJSONArray("platforms");
			for (int i = 0; i < array.length(); i++) {
				JSONObject platform = array.getJSONObject(i);

				Platform obj = new Platform();
				obj.setPid(platform.optInt("pid", -1));
				obj.setName(platform.optString("name", "-1"));
				obj.setSname(platform.optString("sname", "-1"));
				obj.setDeflang(platform.optString("deflang", "-1"));
				obj.setUrl(platform.optString("url", "-1"));
				obj.setBaseurl(platform.optString("baseurl", "-1"));
				obj.setService(platform.optString("service", "-1"));
				obj.setState(platform.optString("state", "-1"));
				obj.setTs(platform.optString("ts", "-1"));
				obj.setCountry(platform.optString("country", ""));
				obj.setJson(platform.optString("json", ""));

				list.add(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.error(TAG, "JSONException: " + e.toString());
		}

		return list;
	}
	
	/**
	 * Maps "accountentries" into Accountentry objects, and every one of the seven fields is
	 * required. The first entry missing a field, or holding a non-numeric id, commission or
	 * amount, ends parsing, and the entries built before it are returned.
	 */
	public static ArrayList<Accountentry> parseAcountEntry(JSONObject jsonObject) {
		ArrayList<Accountentry> result = new ArrayList<>();

		try {
			JSONArray jsonArray = jsonObject.getJSONArray("accountentries");
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject entry = jsonArray.getJSONObject(i);
					Accountentry accountEntry = new Accountentry();
					accountEntry.setId(entry.getInt("id"));
					accountEntry.setCommission(entry.getDouble("commission"));
					accountEntry.setUser(entry.getString("user"));
					accountEntry.setTs(entry.getString("ts"));
					accountEntry.setDescription(entry.getString("description"));
					accountEntry.setType(entry.getString("type"));
					accountEntry.setAmount(entry.getDouble("amount"));

					result.add(accountEntry);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.error("JSONException: " + e.toString());
		}

		return result;
	}

}// end class
