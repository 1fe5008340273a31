/*
 * Checks that starting the application under Robolectric leaves the process ready for use.
 * Robolectric creates FaxiApp and runs its onCreate before the test, which must have set up
 * NetworkController and the database without signing anyone in. The table names are read from
 * sqlite_master, so the check covers the schema actually created.
 */
package com.dralevia.faxi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.db.DatabaseHelper;
import com.dralevia.faxi.net.NetworkController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FaxiAppTest {

    @Test
    public void onCreateOpensTheDatabaseAndTheNetworkLayer() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FaxiApp);
        assertNotNull(NetworkController.getInstance());
        // No user is stored at start, so the app begins signed out.
        assertNull(UserHelper.getUser());

        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        Set<String> tables = new HashSet<>();
        // try-with-resources closes the cursor before the checks run.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        for (String table : new String[]{"user", "organisation", "organisation_na", "home", "place",
                "message", "recipient", "platform"}) {
            // The message lists every table found, so a failure shows which one is missing.
            assertTrue("table " + table + " in " + tables, tables.contains(table));
        }
    }
}
