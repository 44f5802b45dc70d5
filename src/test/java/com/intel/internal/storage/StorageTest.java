/*
 * Checks that Storage reads back string, int, boolean and double values by key, that a second
 * write to a key replaces the first, that a missing int reads as -1 and a removed string as null,
 * and that the text in the database file's ITEMS table does not hold the plain value.
 */
package com.intel.internal.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.intel.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void storesTypedValuesEncrypted() throws Exception {
        Host.newProcess();
        Storage storage = Storage.getInstance(Host.app());
        storage.setItem("name", "plain secret");
        storage.setItem("count", 42);
        storage.setItem("flag", true);
        storage.setItem("ratio", 2.5);
        storage.setItem("name", "second secret");

        assertEquals("second secret", storage.getItemString("name"));
        assertEquals(42, storage.getItemInt("count"));
        assertTrue(storage.getItemBoolean("flag"));
        assertEquals(2.5, storage.getItemDouble("ratio"), 0);
        assertEquals(-1, storage.getItemInt("missing"));

        // Opens the database file read-only, apart from Storage, to look at the raw value column.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("CSDKDataBase.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.query("ITEMS", new String[] {"value"}, "key=?", new String[] {"name"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The stored text must not contain the plaintext word "secret".
            assertFalse(cursor.getString(0).contains("secret"));
        }
        storage.unset("name");
        assertEquals(null, storage.getItemString("name"));
    }
}
