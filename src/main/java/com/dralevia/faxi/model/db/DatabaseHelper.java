/*
 * Process-wide ORMLite helper for the app's local SQLite database. init must run with a Context
 * before getInstance, which returns null until then; createDao builds DAOs on the helper's
 * connection source. On first creation it builds every entity table. When the schema version
 * changes, onUpgrade reads the stored user row and organisation rows straight from the old tables
 * into static backup fields, drops all tables, and calls onCreate, which recreates them and saves
 * the backed-up user again. The result is that an upgrade keeps the user and their organisations
 * but discards all other cached rows.
 */
package com.dralevia.faxi.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dralevia.faxi.model.UserHelper;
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "faxi.db";
    /**
     * Raising this number makes the next open run onUpgrade, which rebuilds every table from
     * scratch instead of migrating columns.
     */
    private static final int DATABASE_VERSION = 67;
    private static DatabaseHelper instance;
    /**
     * Static so the snapshot taken in onUpgrade is still there when createTables runs, which
     * onUpgrade reaches through onCreate; it stays null when the old database had no user row.
     */
    private static User backupUser;
    /**
     * Organisations read in onUpgrade, attached to backupUser before it is saved; entries are
     * appended, not replaced.
     */
    private static List<Organisation> backupOrganisations = new ArrayList<>();
    private Context mContext;

    /**
     * Private so init is the only way to build one; the null argument is the cursor factory, so
     * SQLite's default cursors are used.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Each call replaces the shared instance, so code still holding an earlier instance keeps
     * using that one.
     */
    public static void init(Context context) {
        instance = new DatabaseHelper(context);
    }

    public static DatabaseHelper getInstance() {
        return instance;
    }

    /**
     * Synchronized so DAO creation on the shared connection source is serialised; the generic
     * return type lets callers assign the DAO without a cast.
     */
    public synchronized <D extends Dao<T, ?>, T> D createDao(Class<T> clazz) throws SQLException {
        return DaoManager.createDao(getConnectionSource(), clazz);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // The passed-in connection source is ignored; createTables uses the helper's own
        // connectionSource field.
        createTables();
    }

    private void createTables() {
        try {
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Organisation.class);
            TableUtils.createTable(connectionSource, Organisation_NA.class);
            TableUtils.createTable(connectionSource, FaxiGeofence.class);
            TableUtils.createTable(connectionSource, FaxiTrax.class);
            TableUtils.createTable(connectionSource, Home.class);
            TableUtils.createTable(connectionSource, Place.class);
            TableUtils.createTable(connectionSource, Carpark.class);
            TableUtils.createTable(connectionSource, TicketToBuy.class);
            TableUtils.createTable(connectionSource, Ticket.class);
            TableUtils.createTable(connectionSource, Accountentry.class);
            TableUtils.createTable(connectionSource, Message.class);
            TableUtils.createTable(connectionSource, Recipient.class);
            TableUtils.createTable(connectionSource, ConversationsHolder.class);
            TableUtils.createTable(connectionSource, ConversationsHolder.Conversation.class);
            TableUtils.createTable(connectionSource, TravelTimes.class);
            TableUtils.createTable(connectionSource, ActiveJourney.class);
            TableUtils.createTable(connectionSource, Platform.class);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // On a fresh install backupUser is null and this is skipped; after an upgrade the saved
        // user goes back in through UserHelper.saveOrUpdate, after every table has been created.
        if (backupUser != null) {
            if (!backupOrganisations.isEmpty()) {
                backupUser.setOrganisations(backupOrganisations);
            }
            UserHelper.saveOrUpdate(backupUser);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // All reads here happen before any table is dropped, against the old schema. An empty id
        // list means no stored user, so nothing is backed up. Only the first row of each column is
        // used. id, login, email, note and need are read without a size check; the columns below
        // are optional, and an empty result leaves that field unset.
        if (!UserHelper.getDatabaseColumnDirectly("user", "id").isEmpty()) {
            backupUser = new User();
            backupUser.setKind("user");
            backupUser.setId((UserHelper.getDatabaseColumnDirectly("user", "id")).get(0));
            backupUser.setLogin(UserHelper.getDatabaseColumnDirectly("user", "login").get(0));
            backupUser.setEmail(UserHelper.getDatabaseColumnDirectly("user", "email").get(0));
            backupUser.setNote(UserHelper.getDatabaseColumnDirectly("user", "note").get(0));
            backupUser.setNeed(UserHelper.getDatabaseColumnDirectly("user", "need").get(0));
            if (!UserHelper.getDatabaseColumnDirectly("user", "emailv").isEmpty()) {
                backupUser.setEmailv(UserHelper.getDatabaseColumnDirectly("user", "emailv").get(0));
            }
            if (!UserHelper.getDatabaseColumnDirectly("user", "postcode").isEmpty()) {
                backupUser.setPostcode(UserHelper.getDatabaseColumnDirectly("user", "postcode").get(0));
            }
            if (!UserHelper.getDatabaseColumnDirectly("user", "address1").isEmpty()) {
                backupUser.setAddress1(UserHelper.getDatabaseColumnDirectly("user", "address1").get(0));
            }
            if (!UserHelper.getDatabaseColumnDirectly("user", "country").isEmpty()) {
                backupUser.setCountry(UserHelper.getDatabaseColumnDirectly("user", "country").get(0));
            }
            if (!UserHelper.getDatabaseColumnDirectly("user", "city").isEmpty()) {
                backupUser.setCity(UserHelper.getDatabaseColumnDirectly("user", "city").get(0));
            }
            if (!UserHelper.getDatabaseColumnDirectly("user", "custom_fields").isEmpty()) {
                backupUser.setCustom_fields(UserHelper.getDatabaseColumnDirectly("user", "custom_fields").get(0));
            }
            if (!UserHelper.getDatabaseColumnDirectly("user", "platform_custom_fields").isEmpty()) {
                backupUser.setPlatform_custom_fields(UserHelper.getDatabaseColumnDirectly("user", "platform_custom_fields").get(0));
            }
            // The old sid is copied into encrypted preferences only when no sid is stored there
            // yet, so an existing value is not overwritten.
            if (!FaxiEncryptedSharedPreferences.getInstance().hasKey("sid")
                    && UserHelper.getDatabaseColumnDirectly("user", "sid").size() > 0) {
                    UserHelper.saveSid(UserHelper.getDatabaseColumnDirectly("user", "sid").get(0));
            }
            // Organisation columns are fetched as separate lists and matched by index, so entry i
            // of every column must belong to the same row; with two rows, i=0 and i=1 each build
            // one Organisation from the i-th entry of id, type, name and the rest.
            int organisationsCount = UserHelper.getDatabaseColumnDirectly("organisation", "id").size();
            if (organisationsCount > 0) {
                for (int i = 0; i < organisationsCount; i++) {
                    Organisation organisation = new Organisation();
                    organisation.setKind("organisation");
                    // The id is stored as text and parsed back to an int here.
                    organisation.setId(Integer.parseInt(UserHelper.getDatabaseColumnDirectly("organisation", "id").get(i)));
                    organisation.setType(UserHelper.getDatabaseColumnDirectly("organisation", "type").get(i));
                    organisation.setName(UserHelper.getDatabaseColumnDirectly("organisation", "name").get(i));
                    organisation.setFastcode(UserHelper.getDatabaseColumnDirectly("organisation", "fastcode").get(i));
                    organisation.setPostcode(UserHelper.getDatabaseColumnDirectly("organisation", "postcode").get(i));
                    organisation.setRcode(UserHelper.getDatabaseColumnDirectly("organisation", "rcode").get(i));
                    organisation.setLat(UserHelper.getDatabaseColumnDirectly("organisation", "lat").get(i));
                    organisation.setLng(UserHelper.getDatabaseColumnDirectly("organisation", "lng").get(i));
                    // Becomes true only when the stored text equals true, ignoring case; any other
                    // text gives false.
                    organisation.setSelected(Boolean.parseBoolean(UserHelper.getDatabaseColumnDirectly("organisation", "selected").get(i)));
                    // country, city and address1 are set only when the column returned values and
                    // this row's value is non-empty; otherwise the field keeps its default.
                    if (!UserHelper.getDatabaseColumnDirectly("organisation", "country").isEmpty()
                            && !UserHelper.getDatabaseColumnDirectly("organisation", "country").get(i).isEmpty()) {
                        organisation.setCountry(UserHelper.getDatabaseColumnDirectly("organisation", "country").get(i));
                    }
                    if (!UserHelper.getDatabaseColumnDirectly("organisation", "city").isEmpty()
                            && !UserHelper.getDatabaseColumnDirectly("organisation", "city").get(i).isEmpty()) {
                        organisation.setCity(UserHelper.getDatabaseColumnDirectly("organisation", "city").get(i));
                    }
                    if (!UserHelper.getDatabaseColumnDirectly("organisation", "address1").isEmpty()
                            && !UserHelper.getDatabaseColumnDirectly("organisation", "address1").get(i).isEmpty()) {
                        organisation.setAddress1(UserHelper.getDatabaseColumnDirectly("organisation", "address1").get(i));
                    }
                    backupOrganisations.add(organisation);
                }
            }
            if (!backupOrganisations.isEmpty()) {
                backupUser.setOrganisations(backupOrganisations);
            }
        }
        // The drops pass ignoreErrors=true, so a table that is already gone does not stop the
        // rest. commute has no entity class here and is dropped with raw SQL.
        try {
            TableUtils.dropTable(connectionSource, User.class, true);
            TableUtils.dropTable(connectionSource, Organisation.class, true);
            TableUtils.dropTable(connectionSource, Organisation_NA.class, true);
            TableUtils.dropTable(connectionSource, FaxiTrax.class, true);
            TableUtils.dropTable(connectionSource, FaxiGeofence.class, true);
            TableUtils.dropTable(connectionSource, Home.class, true);
            TableUtils.dropTable(connectionSource, Place.class, true);
            TableUtils.dropTable(connectionSource, Carpark.class, true);
            TableUtils.dropTable(connectionSource, TicketToBuy.class, true);
            TableUtils.dropTable(connectionSource, Ticket.class, true);
            TableUtils.dropTable(connectionSource, Accountentry.class, true);
            TableUtils.dropTable(connectionSource, Message.class, true);
            TableUtils.dropTable(connectionSource, Recipient.class, true);
            TableUtils.dropTable(connectionSource, ConversationsHolder.class, true);
            TableUtils.dropTable(connectionSource, ConversationsHolder.Conversation.class, true);
            TableUtils.dropTable(connectionSource, TravelTimes.class, true);
            TableUtils.dropTable(connectionSource, ActiveJourney.class, true);
            TableUtils.dropTable(connectionSource, Platform.class, true);
            dropTablesPermanently(sqLiteDatabase, "commute");
        } catch (SQLException e) {
            // Unlike createTables, a drop failure is only logged, and recreation below still runs.
            e.printStackTrace();
        }
        // Recreates every table and then writes backupUser back, completing the backup and restore
        // round trip.
        onCreate(sqLiteDatabase, connectionSource);
    }

    private void dropTablesPermanently(SQLiteDatabase db, String table) {
        // The table name is concatenated straight into the SQL without quoting, so it must be a
        // fixed identifier such as commute.
        String dropTable = "DROP TABLE IF EXISTS " + table + ";";
        db.execSQL(dropTable);
    }
}
