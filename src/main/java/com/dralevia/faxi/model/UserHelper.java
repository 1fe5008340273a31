/*
 * Keeps the app's local data in ORMLite tables reached through DatabaseHelper, and keeps login
 * values in the encrypted preference store. It writes the user data the app receives and answers
 * lookups on it for the rest of the app. Many save methods replace a whole table by deleting every
 * row and inserting the new list, so each such table holds only the latest copy. saveOrUpdate
 * spreads one User across the organisation, place, home, car park, ticket and travel time tables
 * in this way. Geofences, trax records and active journeys are added or updated row by row
 * instead. Database failures are caught and printed, and callers get null, an empty list, zero or
 * false instead of an exception.
 */
package com.dralevia.faxi.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.db.DatabaseHelper;
import com.dralevia.faxi.model.entities.Accountentry;
import com.dralevia.faxi.model.entities.ActiveJourney;
import com.dralevia.faxi.model.entities.Carpark;
import com.dralevia.faxi.model.entities.ConversationsHolder;
import com.dralevia.faxi.model.entities.FaxiGeofence;
import com.dralevia.faxi.model.entities.FaxiTrax;
import com.dralevia.faxi.model.entities.Home;
import com.dralevia.faxi.model.entities.Message;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.Organisation_NA;
import com.dralevia.faxi.model.entities.Place;
import com.dralevia.faxi.model.entities.Platform;
import com.dralevia.faxi.model.entities.Recipient;
import com.dralevia.faxi.model.entities.Ticket;
import com.dralevia.faxi.model.entities.TicketToBuy;
import com.dralevia.faxi.model.entities.TravelTimes;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.utils.FaxiEncryptedSharedPreferences;
import com.dralevia.faxi.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides database use
 */
public class UserHelper {
    /**
     * Replaces the stored user with u, then rewrites each child table whose list is present on u.
     * A null list leaves that table's old rows in place. Organisations are rewritten only when
     * their list is non-empty, so an empty organisation list keeps the stored organisations and
     * the current selection. An empty Organisation_NA, place, home, car park or travel time list
     * does clear its table.
     */
    public static void saveOrUpdate(User u) {
        try {
            Dao<User, Integer> dao = DatabaseHelper.getInstance().createDao(User.class);
            // Deleting every user row before the insert keeps a single user row, which getUser and
            // getUid depend on because they read only the first row.
            dao.deleteBuilder().delete();
            dao.create(u);

            if (u.getOrganisations() != null && u.getOrganisations().size() > 0) {
                saveOrganisations(u.getOrganisations());
            }

            if (u.getOrganisations_na() != null) {
                saveOrganisations_NA(u.getOrganisations_na());
            }
            // save places
            if (u.getPlaces() != null) {
                savePlaces(u.getPlaces());
            }
            // save homes
            if (u.getHomes() != null) {
                saveHomes(u.getHomes());
            }

            // save car parks
            if (u.getCarparks() != null) {
                saveCarparks(u.getCarparks());
            }

            // save travel times
            if (u.getTravelTimes() != null) {
                // Each leave and return time is converted from UTC to local HH:mm on the objects
                // held by u, before they are stored.
                for (TravelTimes t : u.getTravelTimes()) {
                    t.setMon_leave(Utils.convertUTCToLocalTimeHHmm(t.getMon_leave()));
                    t.setMon_return(Utils.convertUTCToLocalTimeHHmm(t.getMon_return()));
                    t.setTue_leave(Utils.convertUTCToLocalTimeHHmm(t.getTue_leave()));
                    t.setTue_return(Utils.convertUTCToLocalTimeHHmm(t.getTue_return()));
                    t.setWed_leave(Utils.convertUTCToLocalTimeHHmm(t.getWed_leave()));
                    t.setWed_return(Utils.convertUTCToLocalTimeHHmm(t.getWed_return()));
                    t.setThu_leave(Utils.convertUTCToLocalTimeHHmm(t.getThu_leave()));
                    t.setThu_return(Utils.convertUTCToLocalTimeHHmm(t.getThu_return()));
                    t.setFri_leave(Utils.convertUTCToLocalTimeHHmm(t.getFri_leave()));
                    t.setFri_return(Utils.convertUTCToLocalTimeHHmm(t.getFri_return()));
                    t.setSat_leave(Utils.convertUTCToLocalTimeHHmm(t.getSat_leave()));
                    t.setSat_return(Utils.convertUTCToLocalTimeHHmm(t.getSat_return()));
                    t.setSun_leave(Utils.convertUTCToLocalTimeHHmm(t.getSun_leave()));
                    t.setSun_return(Utils.convertUTCToLocalTimeHHmm(t.getSun_return()));
                }
                saveTravelTimes(u.getTravelTimes());
            }
        } catch (SQLException e) {
            // Only the user delete and insert can reach this handler. Each child save catches its
            // own SQLException, so a failure in one child table does not stop the others from
            // being written.
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string, never null, when nothing is stored under "sid". hasKey is checked
     * first, so the default passed to getString is only a fallback.
     */
    public static String getSid() {
        String sid = "";
        if (FaxiEncryptedSharedPreferences.getInstance().hasKey("sid")) {
            sid = FaxiEncryptedSharedPreferences.getInstance().getString("sid", "");
        }

        return sid;
    }

    public static void saveSid(String sid) {
        FaxiEncryptedSharedPreferences.getInstance().putString("sid", sid);
    }

    /**
     * The email is stored under the key "login", not under a key named after email.
     */
    public static String getEmail() {
        String email = "";
        if (FaxiEncryptedSharedPreferences.getInstance().hasKey("login")) {
            email = FaxiEncryptedSharedPreferences.getInstance().getString("login", "");
        }
        return email;
    }

    public static void saveEmail(String email) {
        // Writes only when the key is missing or the stored value differs, so saving the same
        // email again does not touch the store.
        if (!FaxiEncryptedSharedPreferences.getInstance().hasKey("login") || !FaxiEncryptedSharedPreferences.getInstance().getString("login", "").equals(email)) {
            FaxiEncryptedSharedPreferences.getInstance().putString("login", email);
        }
    }

    public static String getPassword() {
        String pass = "";
        if (FaxiEncryptedSharedPreferences.getInstance().hasKey("pass")) {
            pass = FaxiEncryptedSharedPreferences.getInstance().getString("pass", "");
        }
        return pass;
    }

    public static void savePassword(String password) {
        // Same write-only-on-change rule as saveEmail, applied to the "pass" key.
        if (!FaxiEncryptedSharedPreferences.getInstance().hasKey("pass") || !FaxiEncryptedSharedPreferences.getInstance().getString("pass", "").equals(password)) {
            FaxiEncryptedSharedPreferences.getInstance().putString("pass", password);
        }
    }

    public static String getUid() {
        // Reads the first id from the user table with a raw query. When no user row exists or the
        // query fails, getDatabaseValueDirectly returns null and the placeholder "noUserId" is
        // returned instead, so callers never receive null.
        String uid = getDatabaseValueDirectly("user", "id");
        return (uid == null) ? "noUserId" : uid;
    }

    /**
     * Performs the same single-row replacement as the first step of saveOrUpdate, but no child
     * table is touched and travel times are not converted.
     */
    public static void updateUser(User u) {
        Dao<User, Integer> dao;
        try {
            dao = DatabaseHelper.getInstance().createDao(User.class);
            dao.deleteBuilder().delete();
            dao.create(u);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the organisation table and keeps the user's current selection if that organisation
     * is still in the new list; otherwise the first organisation in the list becomes selected.
     * Example: stored selection 7 and new ids [3, 7] keeps 7 selected; new ids [3, 5] selects 3.
     */
    private static void saveOrganisations(List<Organisation> organisations) {
        try {
            Dao<Organisation, Integer> dao = DatabaseHelper.getInstance().createDao(Organisation.class);
            // The selection must be read before the delete, because afterwards no row carries the
            // selected flag. Zero here means nothing was selected.
            int selected = 0;
            if (getSelectedOrganisation() != null) {
                selected = getSelectedOrganisation().getId();
            }
            dao.deleteBuilder().delete();
            boolean overrideSelected = false;
            if (selected != 0) {
                for (Organisation o : organisations) {
                    if (selected == o.getId()) {
                        overrideSelected = true;
                        break;
                    }
                }
            }
            // The incoming objects are stored with their own selected flags first.
            // updateSelectedOrganisation then reloads and rewrites every row, so only rows with
            // the chosen id end up flagged.
            dao.create(organisations);
            if (overrideSelected) {
                updateSelectedOrganisation(selected);
            } else if (organisations.size() > 0) {
                updateSelectedOrganisation(organisations.get(0).getId());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void saveOrganisations_NA(List<Organisation_NA> organisations) {
        try {
            Dao<Organisation_NA, Integer> dao = DatabaseHelper.getInstance().createDao(Organisation_NA.class);
            dao.deleteBuilder().delete();
            dao.create(organisations);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both when no row has this id and when the query fails. The boxed result is
     * never null.
     */
    public static Boolean organisation_NAExists(int orgID) {
        try {
            Dao<Organisation_NA, Integer> dao = DatabaseHelper.getInstance().createDao(Organisation_NA.class);
            Organisation_NA organisation = dao.queryBuilder().where().eq("id", orgID).queryForFirst();
            if (organisation != null) {
                return true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An id of 0 is ignored and leaves all flags as they are. Otherwise every row is loaded, its
     * flag is set to whether its id matches, and the table is rewritten by delete-all then create
     * instead of a per-row update. If no row matches, every flag is cleared and
     * getSelectedOrganisation then returns null.
     */
    public static void updateSelectedOrganisation(int orgID) {
        if (orgID != 0) {
            try {
                Dao<Organisation, Integer> dao = DatabaseHelper.getInstance().createDao(Organisation.class);
                List<Organisation> list = dao.queryBuilder().query();
                for (Organisation o : list) {
                    o.setSelected(orgID == o.getId());
                }
                dao.deleteBuilder().delete();
                dao.create(list);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first row flagged selected, or null when no row is flagged or the query fails.
     */
    public static Organisation getSelectedOrganisation() {
        try {
            Dao<Organisation, Integer> dao = DatabaseHelper.getInstance().createDao(Organisation.class);
            return dao.queryBuilder().where().eq("selected", true).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Boolean organisationExists(int orgID) {
        try {
            Dao<Organisation, Integer> dao = DatabaseHelper.getInstance().createDao(Organisation.class);
            Organisation organisations = dao.queryBuilder().where().eq("id", orgID).queryForFirst();
            if (organisations != null) {
                return true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Organisation getOrganisation(int orgID) {
        Organisation organisation = null;
        try {
            Dao<Organisation, Integer> dao = DatabaseHelper.getInstance().createDao(Organisation.class);
            organisation = dao.queryBuilder().where().eq("id", orgID).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return organisation;
    }

    /**
     * Reads only the first row. The save methods in this class delete every user row before
     * inserting, so normally there is just one.
     */
    public static User getUser() {
        User user = null;
        try {
            Dao<User, Integer> dao = DatabaseHelper.getInstance().createDao(User.class);
            user = dao.queryBuilder().queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Builds a select from the given table and column names by string concatenation and maps each
     * result row to its first column. The result is one string per row. The User DAO is used only
     * as an entry point to queryRaw; the table argument decides what is read. Any failure yields
     * an empty list, never null.
     */
    public static List<String> getDatabaseColumnDirectly(String table, String column) {
        String query = "select " + column + " from " + table;
        GenericRawResults<String> rawResults;
        List<String> results = null;
        try {
            Dao<User, Integer> dao = DatabaseHelper.getInstance().createDao(User.class);
            rawResults =
                    dao.queryRaw(query, (columnNames, resultColumns) -> resultColumns[0], new String[0]);
            results = rawResults.getResults();

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Logger.error("getDatabaseColumnDirectly: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Exception: " + e.toString());
        }
        return results == null ? Collections.emptyList() : results;
    }

    /**
     * Runs the same raw query as getDatabaseColumnDirectly but returns only the first row's value.
     * It returns null when the table is empty or the query fails.
     */
    public static String getDatabaseValueDirectly(String table, String column) {
        String query = "select " + column + " from " + table;
        GenericRawResults<String> rawResults;
        List<String> results = null;
        try {
            Dao<User, Integer> dao = DatabaseHelper.getInstance().createDao(User.class);
            rawResults = dao.queryRaw(query, (columnNames, resultColumns) -> resultColumns[0], new String[0]);
            results = rawResults.getResults();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Logger.error("getDatabaseColumnDirectly: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Exception: " + e.toString());
        }
        if (results != null && !results.isEmpty()) {
            return results.get(0);
        }
        return null;
    }

    public static boolean isDriver() {
        // True only when the stored user's need equals "D". getUser returns null when no user is
        // stored, so a user must have been saved before this is called.
        return getUser().getNeed().equals("D");
    }

    public static boolean isPassenger() {
        // True only for need "P". A user whose need is neither value is neither driver nor
        // passenger.
        return getUser().getNeed().equals("P");
    }

    /**
     * Empties the user table, every table saveOrUpdate fills, and the geofence, trax, ticket,
     * ticket-to-buy and active journey tables. Messages, recipients, conversations, platforms and
     * account entries are not cleared. All DAOs are created before the first delete, so a failure
     * while creating one leaves every table intact.
     */
    public static void clearUsers() {
        try {
            Dao<User, Integer> dao = DatabaseHelper.getInstance().createDao(User.class);
            Dao<Organisation, Integer> daoOrg = DatabaseHelper.getInstance().createDao(Organisation.class);
            Dao<Organisation_NA, Integer> daoOrgNA = DatabaseHelper.getInstance().createDao(Organisation_NA.class);
            Dao<FaxiGeofence, Integer> daoGeofences = DatabaseHelper.getInstance().createDao(FaxiGeofence.class);
            Dao<FaxiTrax, Integer> daoTrax = DatabaseHelper.getInstance().createDao(FaxiTrax.class);
            Dao<Home, Integer> daoHome = DatabaseHelper.getInstance().createDao(Home.class);
            Dao<Place, Integer> daoPlace = DatabaseHelper.getInstance().createDao(Place.class);
            Dao<Carpark, Integer> daoCarpark = DatabaseHelper.getInstance().createDao(Carpark.class);
            Dao<TicketToBuy, Integer> daoTickettobuy = DatabaseHelper.getInstance().createDao(TicketToBuy.class);
            Dao<Ticket, Integer> daoTicket = DatabaseHelper.getInstance().createDao(Ticket.class);
            Dao<TravelTimes, Integer> daoTravelTimes = DatabaseHelper.getInstance().createDao(TravelTimes.class);
            Dao<ActiveJourney, Integer> daoActiveJourney = DatabaseHelper.getInstance().createDao(ActiveJourney.class);
            dao.deleteBuilder().delete();
            daoOrg.deleteBuilder().delete();
            daoOrgNA.deleteBuilder().delete();
            daoGeofences.deleteBuilder().delete();
            daoTrax.deleteBuilder().delete();
            daoHome.deleteBuilder().delete();
            daoPlace.deleteBuilder().delete();
            daoCarpark.deleteBuilder().delete();
            daoTickettobuy.deleteBuilder().delete();
            daoTicket.deleteBuilder().delete();
            daoTravelTimes.deleteBuilder().delete();
            daoActiveJourney.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<Organisation> getOrganisations() {
        try {
            Dao<Organisation, Integer> dao = DatabaseHelper.getInstance().createDao(Organisation.class);
            // An empty list on failure keeps callers from having to handle null.
            return dao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public static List<Organisation_NA> getOrganisations_NA() {
        try {
            Dao<Organisation_NA, Integer> dao = DatabaseHelper.getInstance().createDao(Organisation_NA.class);
            return dao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    // carparks
    private static void saveCarparks(List<Carpark> carparks) {
        // Rewrites the car park table, then rebuilds TicketToBuy entirely from each car park's
        // prices string, a JSON array of objects with amount, code and name. Each ticket copies
        // the car park id into ocpid and its ido, which the ticket queries below filter on.
        try {
            Dao<Carpark, Integer> dao = DatabaseHelper.getInstance().createDao(Carpark.class);
            dao.deleteBuilder().delete();
            dao.create(carparks);

            //save price to buy if exist in arrays


            Dao<TicketToBuy, Integer> dao1 = DatabaseHelper.getInstance().createDao(TicketToBuy.class);
            // All tickets are dropped before any car park is parsed, so tickets that belonged to
            // car parks missing from the new list disappear as well.
            dao1.deleteBuilder().delete();
            for (Carpark c : carparks) {
                if (!c.getPrices().equals("")) {
                    try {
                        // A one-character string cannot hold a JSON array, so only longer values
                        // are parsed. An empty string is already skipped above, and "[]" parses to
                        // length 0 and creates nothing.
                        if (c.getPrices().length() > 1) {
                            JSONArray prices = new JSONArray(c.getPrices());

                            if (prices.length() > 0) {

                                for (int i = 0; i < prices.length(); i++) {
                                    TicketToBuy t = new TicketToBuy();
                                    t.setOcpid(c.getId());
                                    t.setIdo(c.getIdo());
                                    t.setAmount(prices.getJSONObject(i).getDouble("amount"));
                                    t.setCode(prices.getJSONObject(i).getString("code"));
                                    t.setName(prices.getJSONObject(i).getString("name"));

                                    dao1.create(t);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed prices string, or an entry missing amount, code or name,
                        // ends only this car park's loop. Tickets already created for it stay, and
                        // the next car park is still processed because this handler sits inside
                        // the loop.
                        e.printStackTrace();
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<Carpark> getCarparks() {
        try {
            Dao<Carpark, Integer> dao = DatabaseHelper.getInstance().createDao(Carpark.class);
            return dao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public static Carpark getCarpark(int carparkID) {
        Carpark carpark = null;
        try {
            Dao<Carpark, Integer> dao = DatabaseHelper.getInstance().createDao(Carpark.class);
            carpark = dao.queryBuilder().where().eq("id", carparkID).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return carpark;
    }

    /**
     * Performs two lookups: the car park by id, then the organisation whose id equals that car
     * park's ido. Returns null if either one is missing.
     */
    public static Organisation getOrganisationForCarpark(int carparkID) {
        Organisation organisation = null;
        try {
            Dao<Carpark, Integer> daoCarprak = DatabaseHelper.getInstance().createDao(Carpark.class);
            Dao<Organisation, Integer> daoOrganisation = DatabaseHelper.getInstance().createDao(Organisation.class);

            Carpark carpark = daoCarprak.queryBuilder().where().eq("id", carparkID).queryForFirst();
            if (carpark != null) {
                organisation = daoOrganisation.queryBuilder().where().eq("id", carpark.getIdo()).queryForFirst();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return organisation;
    }

    public static List<Carpark> getOrganisationCarparks(int organisationID) {
        try {
            Dao<Carpark, Integer> dao = DatabaseHelper.getInstance().createDao(Carpark.class);
            // Matches on the car park's ido column, so only car parks stored under that
            // organisation are returned.
            return dao.queryBuilder().where().eq("ido", organisationID).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public static List<TicketToBuy> getOrganisationTicketsToBuy(int organisationID) {
        try {
            Dao<TicketToBuy, Integer> dao = DatabaseHelper.getInstance().createDao(TicketToBuy.class);
            // Returns tickets for all car parks of the organisation, because saveCarparks copies
            // each car park's ido onto its tickets.
            return dao.queryBuilder().where().eq("ido", organisationID).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public static List<TicketToBuy> getOrganisationParkAndRideTicketsToBuy(int organisationID) {
        try {
            Dao<TicketToBuy, Integer> dao = DatabaseHelper.getInstance().createDao(TicketToBuy.class);
            // Same organisation filter as getOrganisationTicketsToBuy, but rows whose code is
            // "PREMIUM" are excluded.
            return dao.queryBuilder().where().eq("ido", organisationID).and().not().eq("code", "PREMIUM").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public static List<TicketToBuy> getCarparkTicketsToBuy(int carparkID) {
        try {
            Dao<TicketToBuy, Integer> dao = DatabaseHelper.getInstance().createDao(TicketToBuy.class);
            // Tickets are linked to a car park through ocpid, which saveCarparks fills with the
            // car park id.
            return dao.queryBuilder().where().eq("ocpid", carparkID).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }

    /**
     * Replaces the whole Ticket table with the given list.
     */
    public static void saveAccountentryTickets(List<Ticket> accountentryTickets) {
        try {
            Dao<Ticket, Integer> dao = DatabaseHelper.getInstance().createDao(Ticket.class);
            dao.deleteBuilder().delete();
            dao.create(accountentryTickets);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<Ticket> getAccountentryTickets() {
        try {
            Dao<Ticket, Integer> dao = DatabaseHelper.getInstance().createDao(Ticket.class);
            return dao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public static List<TicketToBuy> getCarparkTickets(int carparkID) {
        try {
            Dao<TicketToBuy, Integer> dao = DatabaseHelper.getInstance().createDao(TicketToBuy.class);
            // Runs the same query as getCarparkTicketsToBuy.
            return dao.queryBuilder().where().eq("ocpid", carparkID).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * Runs three queries, one each for codes "PNR", "PARK" and "RIDE", and merges the results.
     * Returns true if the car park has a ticket with any of these codes. If the first query fails
     * the list stays null and the result is false; if a later one fails, rows already collected
     * still count.
     */
    public static boolean isGroupParkAndRide(int carparkID) {
        List<TicketToBuy> list = null;
        try {
            Dao<TicketToBuy, Integer> dao = DatabaseHelper.getInstance().createDao(TicketToBuy.class);
            list = dao.queryBuilder().where().eq("ocpid", carparkID).and().eq("code", "PNR").query();
            list.addAll(dao.queryBuilder().where().eq("ocpid", carparkID).and().eq("code", "PARK").query());
            list.addAll(dao.queryBuilder().where().eq("ocpid", carparkID).and().eq("code", "RIDE").query());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list != null && !list.isEmpty();
    }

    /**
     * Same three-code check as isGroupParkAndRide, but across all car parks.
     */
    public static boolean isAtLeastOneGroupParkAndRide() {
        List<TicketToBuy> list = null;
        try {
            Dao<TicketToBuy, Integer> dao = DatabaseHelper.getInstance().createDao(TicketToBuy.class);
            list = dao.queryBuilder().where().eq("code", "PNR").query();
            list.addAll(dao.queryBuilder().where().eq("code", "PARK").query());
            list.addAll(dao.queryBuilder().where().eq("code", "RIDE").query());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list != null && !list.isEmpty();
    }


    // GEOFENCE
    public static void saveGeofence(FaxiGeofence geofence) {
        try {
            // Adds one row without clearing the table. Geofences build up until they are deleted
            // through deleteGeofences or clearUsers.
            DatabaseHelper.getInstance().createDao(FaxiGeofence.class).create(geofence);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<FaxiGeofence> getGeofences() {
        try {
            Dao<FaxiGeofence, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiGeofence.class);
            return dao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Returns every geofence whose triggered flag is false, and an empty list on failure.
     */
    public static List<FaxiGeofence> getUntriggeredGeofeces() {
        List<FaxiGeofence> list = null;
        try {
            Dao<FaxiGeofence, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiGeofence.class);
            list = dao.queryBuilder().where().eq("triggered", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * Both branches require triggered false and registered equal to isRegistered. isOrigin true
     * keeps ogtype "origin"; false keeps any other ogtype. Rows whose ogtype is NULL match neither
     * branch, because a SQL comparison with NULL is never true.
     */
    public static List<FaxiGeofence> getUntriggeredGeofeces(Boolean isRegistered, boolean isOrigin) {
        List<FaxiGeofence> list = null;
        try {
            Dao<FaxiGeofence, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiGeofence.class);
            if (isOrigin) {
                list = dao.queryBuilder().where().eq("triggered", false).and().eq("registered", isRegistered).and().eq("ogtype", "origin").query();
            } else {
                list = dao.queryBuilder().where().eq("triggered", false).and().eq("registered", isRegistered).and().not().eq("ogtype", "origin").query();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * The id is compared as the given string.
     */
    public static FaxiGeofence getGeofenceById(String geofenceId) {
        try {
            Dao<FaxiGeofence, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiGeofence.class);

            return dao.queryBuilder().where().eq("id", geofenceId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<FaxiGeofence> getOriginGeofences() {
        try {
            Dao<FaxiGeofence, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiGeofence.class);

            return dao.queryBuilder().where().eq("ogtype", "origin").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public static List<FaxiGeofence> getJourneyGeofences(String journeyID) {
        try {
            Dao<FaxiGeofence, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiGeofence.class);

            return dao.queryBuilder().where().eq("jid", journeyID).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * Filters on the trax_id column, while the trax queries below use traxid.
     */
    public static FaxiGeofence getGeofenceForTrax(int traxID) {
        try {
            Dao<FaxiGeofence, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiGeofence.class);

            return dao.queryBuilder().where().eq("trax_id", traxID).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Updates the stored row with gf's id. A geofence that is not yet stored is not inserted,
     * unlike in createOrUpdateGeofences.
     */
    public static void updateGeofence(FaxiGeofence gf) {
        try {
            Dao<FaxiGeofence, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiGeofence.class);
            dao.update(gf);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts each geofence, or updates it if its id already exists. A failure ends the loop, and
     * geofences written before it stay written.
     */
    public static void createOrUpdateGeofences(List<FaxiGeofence> list) {
        try {
            Dao<FaxiGeofence, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiGeofence.class);
            for (FaxiGeofence gf : list) {
                dao.createOrUpdate(gf);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public static void deleteGeofences(List<FaxiGeofence> geofences) {
        try {
            Dao<FaxiGeofence, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiGeofence.class);
            // Rows are removed by the ids of the given objects.
            dao.delete(geofences);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // TRAX
    public static void saveTraxes(List<FaxiTrax> traxes) {
        // Adds the rows without clearing the table. Their delivered flag is what the unsent
        // queries below select on.
        try {
            Dao<FaxiTrax, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiTrax.class);
            dao.create(traxes);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateTraxes(List<FaxiTrax> traxes) {
        try {
            Dao<FaxiTrax, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiTrax.class);
            // Updates rows one at a time; the first failure skips the rest of the list.
            for (FaxiTrax t : traxes) {
                dao.update(t);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<FaxiTrax> getUnsentTraxes(String journeyID) {
        List<FaxiTrax> traxes = null;
        try {
            Dao<FaxiTrax, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiTrax.class);
            // Both conditions must hold: the journey id matches and delivered is false.
            traxes = dao.queryBuilder().where().eq("jid", journeyID).and().eq("delivered", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (traxes == null) ? Collections.emptyList() : traxes;
    }

    public static List<FaxiTrax> getUnsentTraxesPerTraxId(String traxID) {
        List<FaxiTrax> traxes = null;
        try {
            Dao<FaxiTrax, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiTrax.class);
            traxes = dao.queryBuilder().where().eq("traxid", traxID).and().eq("delivered", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (traxes == null) ? Collections.emptyList() : traxes;

    }

    /**
     * Returns each traxid that still has undelivered rows, once each, so a caller can fetch each
     * group with getUnsentTraxesPerTraxId. The raw query compares delivered with 0 directly, while
     * the builder queries pass false.
     */
    public static List<String> getUnsentTraxIds() {
        List<String> list = null;
        GenericRawResults<String> rawResults;
        try {
            Dao<FaxiTrax, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiTrax.class);
            rawResults =
                    dao.queryRaw("select distinct traxid from faxitrax where delivered = 0", (columnNames, resultColumns) -> resultColumns[0], new String[0]);
            list = rawResults.getResults();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (list == null) ? Collections.emptyList() : list;
    }

    /**
     * Counts by loading every row with this traxid and taking the list size. It also returns 0
     * when the query fails.
     */
    public static int getTraxCountForTraxId(String traxID) {
        List<FaxiTrax> traxes = null;
        try {
            Dao<FaxiTrax, Integer> dao = DatabaseHelper.getInstance().createDao(FaxiTrax.class);
            traxes = dao.queryBuilder().where().eq("traxid", traxID).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (traxes == null) ? 0 : traxes.size();
    }

    // homes
    private static void saveHomes(List<Home> list) {
        // Replaces the whole Home table with the given list.
        try {
            Dao<Home, Integer> dao = DatabaseHelper.getInstance().createDao(Home.class);
            dao.deleteBuilder().delete();
            dao.create(list);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one Home, the first with this uid, or null.
     */
    public static Home getUserHomes(String uid) {
        try {
            Dao<Home, Integer> dao = DatabaseHelper.getInstance().createDao(Home.class);
            return dao.queryBuilder().where().eq("uid", uid).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Home getHomeInOrganisation(String uid, int oid) {
        try {
            Dao<Home, Integer> dao = DatabaseHelper.getInstance().createDao(Home.class);
            return dao.queryBuilder().where().eq("uid", uid).and().eq("ido", oid).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<Home> getHomesInOrganisation(int oid) {
        try {
            Dao<Home, Integer> dao = DatabaseHelper.getInstance().createDao(Home.class);
            return dao.queryBuilder().where().eq("ido", oid).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * Filters in memory: it loads every home of the organisation, parses each uid string as an int
     * and keeps the homes whose uid is in uids. A uid that is not a number throws
     * NumberFormatException, which is not caught here and reaches the caller.
     */
    public static List<Home> getHomesInOrganisationFromList(int oid, List<Integer> uids) {
        try {
            Dao<Home, Integer> dao = DatabaseHelper.getInstance().createDao(Home.class);
            List<Home> homes = dao.queryBuilder().where().eq("ido", oid).query();
            List<Home> filtered = new ArrayList<>();
            for (Home h : homes) {
                if (uids.contains(Integer.parseInt(h.getUid()))) {
                    filtered.add(h);
                }
            }
            return filtered;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * Each flag that is true adds an AND condition to the organisation filter. A false flag adds
     * no condition rather than requiring the opposite, so smoker false also returns smokers. A
     * gender outside 1 to 3 adds no gender filter. The uids filter is applied in memory after the
     * query, as in getHomesInOrganisationFromList.
     */
    public static List<Home> getHomesInOrganisationFromListWithFilters(int oid, List<Integer> uids,
                                                                       boolean hasCar, boolean commited, boolean smoker, int gender) {
        try {

            Dao<Home, Integer> dao = DatabaseHelper.getInstance().createDao(Home.class);

            QueryBuilder<Home, Integer> queryBuilder = dao.queryBuilder();
            Where<Home, Integer> where = queryBuilder.where();
            where.eq("ido", oid);

            if (hasCar) {
                where.and().eq("uhaveacar", "Y");
            }
            // ne also drops rows whose committed_driver is NULL, since SQL inequality with NULL is
            // never true.
            if (commited) {
                where.and().ne("committed_driver", "");
            }
            if (smoker) {
                where.and().eq("usmoker", "Y");
            }
            // gender filter: 1 = female, 2 = male, 3 = other
            if (gender == 1) {
                where.and().eq("ugender", "F");
            } else if (gender == 2) {
                where.and().eq("ugender", "M");
            } else if (gender == 3) {
                where.and().eq("ugender", "O");
            }
            queryBuilder.setWhere(where);
            // The prepared SQL and the filtered count are both written through Logger.error.
            Logger.error("QUERY: " + queryBuilder.prepareStatementString());
            List<Home> homes = queryBuilder.query();
            List<Home> filtered = new ArrayList<>();
            for (Home h : homes) {
                if (uids.contains(Integer.parseInt(h.getUid()))) {
                    filtered.add(h);
                }
            }
            Logger.error("FIltered home size: " + filtered.size());
            return filtered;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    // place
    private static void savePlaces(List<Place> list) {
        // Replaces the whole Place table with the given list.
        try {
            Dao<Place, Integer> dao = DatabaseHelper.getInstance().createDao(Place.class);
            dao.deleteBuilder().delete();
            dao.create(list);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<Place> getPlaces() {
        try {
            Dao<Place, Integer> dao = DatabaseHelper.getInstance().createDao(Place.class);
            return dao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public static Place getPlaceInOrganisation(int oid) {
        try {
            Dao<Place, Integer> dao = DatabaseHelper.getInstance().createDao(Place.class);
            // Uses the fixed type "Home"; it gives the same result as the two-argument overload
            // called with "Home".
            return dao.queryBuilder().where().eq("ido", oid).and().eq("type", "Home").queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Place getPlaceInOrganisation(String type, int oid) {
        try {
            Dao<Place, Integer> dao = DatabaseHelper.getInstance().createDao(Place.class);
            return dao.queryBuilder().where().eq("ido", oid).and().eq("type", type).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    //accountentry
    public static void updateAccountentryList(List<Accountentry> accountentryList) {
        // Replaces the whole Accountentry table with the given list.
        try {
            Dao<Accountentry, Integer> dao = DatabaseHelper.getInstance().createDao(Accountentry.class);
            dao.deleteBuilder().delete();
            dao.create(accountentryList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    //Message
    public static void saveMessage(Message msg) {
        // Adds msg by reading all stored messages, inserting msg at index 0 and rewriting the
        // table, so the new message is created first. Each call rewrites every stored message. The
        // message queries below do not sort, so this order matters only as insertion order.
        try {
            Dao<Message, Integer> dao = DatabaseHelper.getInstance().createDao(Message.class);
            List<Message> msgs = dao.queryBuilder().query();
            msgs.add(0, msg);
            dao.deleteBuilder().delete();
            dao.create(msgs);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void saveIfNotExistsMessageList(List<Message> msgs) {
        try {
            Dao<Message, Integer> dao = DatabaseHelper.getInstance().createDao(Message.class);
            for(Message m : msgs) {
                // Messages whose id is already stored are skipped, and the stored version is kept
                // rather than updated.
                dao.createIfNotExists(m);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<Message> getMessageByUserId(int userID) {
        try {
            Dao<Message, Integer> dao = DatabaseHelper.getInstance().createDao(Message.class);
            // Matches messages the user sent or received. On failure this returns null, not an
            // empty list.
            return dao.queryBuilder().where().eq("fromId", userID).or().eq("toId", userID).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Message getMessageById(int msgID) {
        try {
            Dao<Message, Integer> dao = DatabaseHelper.getInstance().createDao(Message.class);
            return dao.queryBuilder().where().eq("id", msgID).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getNumOfUnreadMessages() {
        try {
            // Reads the unread total from the first stored holder; saveConversationsHolder deletes
            // all holders before inserting one. Returns 0 when none is stored.
            Dao<ConversationsHolder, Integer> dao = DatabaseHelper.getInstance().createDao(ConversationsHolder.class);
            ConversationsHolder conversationsHolder = dao.queryBuilder().queryForFirst();
            if(conversationsHolder != null) {
                return conversationsHolder.getTotal_message_unread_count();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    //Recipient
    public static void saveRecipientList(List<Recipient> recipientList) {
        // Replaces the whole Recipient table with the given list.
        try {
            Dao<Recipient, Integer> dao = DatabaseHelper.getInstance().createDao(Recipient.class);
            dao.deleteBuilder().delete();
            dao.create(recipientList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<Recipient> getRecipientList() {
        try {
            Dao<Recipient, Integer> dao = DatabaseHelper.getInstance().createDao(Recipient.class);
            return dao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public static Recipient getRecipient(int rid) {
        try {
            Dao<Recipient, Integer> dao = DatabaseHelper.getInstance().createDao(Recipient.class);
            return dao.queryBuilder().where().eq("id", rid).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    //ConversationsHolders
    public static void saveConversationsHolder(ConversationsHolder conversation) {
        // Replaces the holder row, then adds its conversations with createIfNotExists. The
        // conversation table is never cleared here, so conversations that already exist keep their
        // old stored values.
        try {
            Dao<ConversationsHolder, Integer> dao = DatabaseHelper.getInstance().createDao(ConversationsHolder.class);
            dao.deleteBuilder().delete();
            dao.create(conversation);
            saveIfNotExistsConversationsList(conversation.getConversationList());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void saveIfNotExistsConversationsList(List<ConversationsHolder.Conversation> conversationList) {
        try {
            Dao<ConversationsHolder.Conversation, Integer> dao = DatabaseHelper.getInstance().createDao(ConversationsHolder.Conversation.class);
            for(ConversationsHolder.Conversation c : conversationList) {
                dao.createIfNotExists(c);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<ConversationsHolder.Conversation> getConversations() {
        try {
            Dao<ConversationsHolder.Conversation, Integer> dao = DatabaseHelper.getInstance().createDao(ConversationsHolder.Conversation.class);
            // Orders by message_ts descending, so the newest conversation comes first.
            return dao.queryBuilder().orderBy("message_ts", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    //travel times
    public static void saveTravelTimes(List<TravelTimes> travelTimesArray) {
        // Stores the list as given. Only saveOrUpdate converts times to local before calling this,
        // so values from other callers are stored unconverted.
        try {
            Dao<TravelTimes, Integer> dao = DatabaseHelper.getInstance().createDao(TravelTimes.class);
            dao.deleteBuilder().delete();
            dao.create(travelTimesArray);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static TravelTimes getTravelTimesForUser() {
        try {
            Dao<TravelTimes, Integer> dao = DatabaseHelper.getInstance().createDao(TravelTimes.class);
            // Returns the first travel time row whose oid is 0, or null.
            return dao.queryBuilder().where().eq("oid", 0).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    // consents
    public static boolean hasConsent(String key) {
        // Reads consent_det as an object of the form {"keys": {key: {"val": ...}}} and returns
        // true only when that key's val is exactly "Y". A missing user, empty text, absent keys
        // object or absent key gives false. Malformed JSON or a missing val is logged and also
        // gives false.
        try {
            User u = getUser();
            if (u != null && u.getConsent_det() != null && !u.getConsent_det().equals("")) {
                JSONObject udet = new JSONObject(u.getConsent_det());
                if (udet.has("keys")) {
                    JSONObject keys = udet.getJSONObject("keys");
                    if (keys.has(key)) {
                        JSONObject consent = keys.getJSONObject(key);
                        return (consent.getString("val").equals("Y"));
                    } else {
                        return false;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("JSONException: " + e.toString());
        }
        return false;
    }

    /**
     * Parses platform_consents as a JSON array and returns true as soon as an element's id string
     * equals id. Elements without an id are skipped. A non-object element throws JSONException,
     * which ends the scan with false even if a later element would match.
     */
    public static boolean hasActiveConsent(String id) {
        // if posted consent object has matching id, it is active
        User u = getUser();
        if (u != null && u.getPlatform_consents() != null && !u.getPlatform_consents().equals("")) {
            try {
                JSONArray arr = new JSONArray(u.getPlatform_consents());
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject consent = arr.getJSONObject(i);
                    if (consent.has("id")) {
                        if (consent.getString("id").equals(id)) {
                            return true;
                        }
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
                Logger.error("JSONException: " + e.toString());
            }

        }

        return false;
    }

    /**
     * Sets this key's val and resets its ts to "0". The consent_det object, the keys object and
     * the key's own object are created when missing, and other fields of an existing key object
     * are kept. Example: empty consent_det with key a and val Y becomes
     * {"keys":{"a":{"ts":"0","val":"Y"}}}.
     */
    public static void updateConsentLocal(String key, String val) {
        User u;
        try {
            u = getUser();
            if (u != null) {
                JSONObject udet;
                if (u.getConsent_det() == null || u.getConsent_det().equals("")) {
                    udet = new JSONObject();
                } else {
                    udet = new JSONObject(u.getConsent_det());
                }
                JSONObject keys;
                if (udet.has("keys")) {
                    keys = udet.getJSONObject("keys");
                } else {
                    keys = new JSONObject();
                }
                JSONObject keyObj;
                if (keys.has(key)) {
                    keyObj = keys.getJSONObject(key);
                } else {
                    keyObj = new JSONObject();
                }
                keyObj.put("ts", "0");
                keyObj.put("val", val);
                keys.put(key, keyObj);
                udet.put("keys", keys);
                u.setConsent_det(udet.toString());
            }
            // The change reaches the database only through updateUser, which replaces the whole
            // user row with u.
            updateUser(u);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("JSONException: " + e.toString());
        }
    }

    /**
     * Returns val as stored, or "N/A" when the user, the text, the keys object or the key is
     * missing, or when parsing fails.
     */
    public static String getConsentValue(String key) {
        User u;
        try {
            u = getUser();
            if (u != null) {
                if (u.getConsent_det() != null && !u.getConsent_det().equals("")) {

                    JSONObject udet = new JSONObject(u.getConsent_det());
                    if (udet.has("keys")) {
                        JSONObject keys = udet.getJSONObject("keys");
                        if (keys.has(key)) {
                            JSONObject consent = keys.getJSONObject(key);
                            return consent.getString("val");
                        } else {
                            return "N/A";
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("JSONException: " + e.toString());
        }
        return "N/A";
    }



    // active journeys
    public static void endAllJourneys() {
        // Marks every journey ended by loading all rows, setting the flag, deleting them by id and
        // recreating them, rather than updating each row.
        try {
            Dao<ActiveJourney, Integer> dao = DatabaseHelper.getInstance().createDao(ActiveJourney.class);
            List<ActiveJourney> list = dao.queryBuilder().query();

            for (ActiveJourney j : list) {
                j.setEnded(true);
            }
            dao.delete(list);
            dao.create(list);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void saveActiveJourney(ActiveJourney journey) {
        try {
            Dao<ActiveJourney, Integer> dao = DatabaseHelper.getInstance().createDao(ActiveJourney.class);
            // Inserts the journey, or updates the stored row with the same id.
            dao.createOrUpdate(journey);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static ActiveJourney getRunningJourney() {
        try {
            Dao<ActiveJourney, Integer> dao = DatabaseHelper.getInstance().createDao(ActiveJourney.class);
            // Returns the not-ended journey with the latest ts. It returns null when every journey
            // has ended, none is stored, or the query fails.
            return dao.queryBuilder().orderBy("ts", false).where().eq("ended", false).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ActiveJourney getActiveJourneyFromJid(int jid) {
        try {
            Dao<ActiveJourney, Integer> dao = DatabaseHelper.getInstance().createDao(ActiveJourney.class);
            return dao.queryBuilder().where().eq("jid", jid).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ActiveJourney getActiveJourneyFromTraxID(int traxID) {
        try {
            Dao<ActiveJourney, Integer> dao = DatabaseHelper.getInstance().createDao(ActiveJourney.class);
            return dao.queryBuilder().where().eq("traxid", traxID).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void updateActiveJourney(ActiveJourney j) {
        try {
            Dao<ActiveJourney, Integer> dao = DatabaseHelper.getInstance().createDao(ActiveJourney.class);
            // Only an already stored row is changed; a journey that is not stored is not inserted.
            dao.update(j);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // platforms
    public static void savePlatforms(List<Platform> list) {

        // Replaces the whole Platform table with the given list.
        try {
            Dao<Platform, Integer> dao = DatabaseHelper.getInstance().createDao(Platform.class);
            dao.deleteBuilder().delete();
            dao.create(list);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static Platform getPlatform(int pid) {
        try {
            Dao<Platform, Integer> dao = DatabaseHelper.getInstance().createDao(Platform.class);
            // Platforms are looked up by their pid column, not by the DAO's id.
            return dao.queryBuilder().where().eq("pid", pid).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<Platform> getPlatforms() {
        try {
            Dao<Platform, Integer> dao = DatabaseHelper.getInstance().createDao(Platform.class);
            return dao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }

    public static Platform getSelectedPlatform() {
        // Looks up the platform whose pid equals the stored user's idpltf. Returns null when no
        // user is stored or no platform matches.
        User user = getUser();
        if (user != null) {
            return getPlatform(user.getIdpltf());
        }
        return null;
    }

    public static List<Platform> getPlatformsForFlavour(String service) {
        try {
            Dao<Platform, Integer> dao = DatabaseHelper.getInstance().createDao(Platform.class);
            // Returns every platform whose service column equals the given string, or an empty
            // list.
            return dao.queryBuilder().where().eq("service", service).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }
}
