package com.intel.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * The Storage object provides access to a permanent data of objects that should be available even
 * after the application exits. It is often used to keep track of the state of the application.
 * <p>
 * The Storage object is a simple generic repository for storing objects and values in a
 * name-value pair format. Only strings, integer, boolean and doubles can be stored. Storage
 * supports only storing and retrieving objects that are one of those predefined types. If
 * custom objects are stored or retrieved, the consistency and integrity is not guaranteed.
 * For that reason, these functions should work only with basic types such as Strings and numbers.
 */
public class Storage
{
    private static final String DATABASE_NAME = "CSDKDataBase.db";
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase database;
    private DatabaseHelper databaseHelper;
    private boolean opened = false;
    private static final String TABLE_NAME = "ITEMS";
    private static final String TABLE_ITEMS_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " ( key TEXT PRIMARY KEY, value BLOB)";

    /**
     * The singleton is created lazily, once, under the class lock.
     */
    private static Storage storageInstance = null;

    /**
     * Creates a Storage instance using an application context.
     * 
     * @param context
     *            Application context
     */
    private Storage(Context context)
    {
        /**
         * Create a helper object to create, open, and/or manage a database:
         * DATABASE_NAME, DATABASE_VERSION, and a CursorFactory (set to null)
         */
        databaseHelper = new DatabaseHelper(context);
        // The database is opened for writing once, in the constructor, and is kept for the whole
        // life of the singleton; no method in this class closes it.
        database = databaseHelper.getWritableDatabase();
        opened = true;
    }

    /**
     * Retrieves a singleton instance of the Storage object.
     * 
     * @param context
     *            Application context
     * @return An instance of the Storage object
     */
    public static synchronized Storage getInstance(Context context)
    {
        // Only the first context passed in is used; later calls ignore their context and return
        // the existing instance.
        if (storageInstance == null)
        {
            storageInstance = new Storage(context);
        }
        return storageInstance;
    }

    /**
     * Retrieve a singleton instance of the Storage object
     * 
     * @return An instance of the Storage object
     */
    public static Storage getInstance()
    {
        // This returns null until getInstance(Context) has been called at least once.
        return storageInstance;
    }

    /**
     * Determines when the Storage object is in use.
     * 
     * @return True if the Storage object is open. Otherwise, it is False to indicate that the
     *         object is not being used.
     */
    public boolean isOpen()
    {
        // The constructor sets it once the database is open.
        return opened;
    }

    /**
     * Sets a string value to a key.
     * 
     * @param key
     *            Name of the key
     * @param value
     *            Value already expressed as a string
     * @return True if the value is saved. Otherwise, it is False.
     */
    public synchronized boolean setItem(String key, String value)
    {
        ContentValues content = new ContentValues();

        // put the items in to content
        content.put("key", key);
        content.put("value", value);

        return save(key, content);
    }

    /**
     * Sets an integer value to a key.
     * 
     * @param key
     *            Name of the key
     * @param value
     *            Integer to be stored for this key
     * @return True if the value is saved. Otherwise, it is False.
     */
    public synchronized boolean setItem(String key, int value)
    {
        ContentValues content = new ContentValues();

        // put the items in to content
        content.put("key", key);
        // Every type is stored as its string form, because save() casts the value to String before
        // encrypting it; putting a non-String here would throw a ClassCastException there.
        content.put("value", String.valueOf(value));
        return save(key, content);
    }

    /**
     * Sets a boolean value to a key.
     * 
     * @param key
     *            Name of the key
     * @param value
     *            Boolean (True or False)
     * @return True if the value is saved. Otherwise, it is False.
     */
    public synchronized boolean setItem(String key, boolean value)
    {
        ContentValues content = new ContentValues();

        // put the items in to content
        content.put("key", key);
        // Booleans are stored as "1" or "0" so getItemBoolean can read them back through
        // getItemInt.
        content.put("value", (value ? "1" : "0"));

        return save(key, content);
    }

    /**
     * Sets a double value to a key.
     * 
     * @param key
     *            Name of the key
     * @param value
     *            Double to be stored for this key
     * @return True if the value is saved. Otherwise, it is False.
     */
    public synchronized boolean setItem(String key, double value)
    {
        ContentValues content = new ContentValues();

        // put the items in to content
        content.put("key", key);
        // Double.toString output, for example "2.5", parses back exactly with Double.parseDouble
        // in getItemDouble.
        content.put("value", String.valueOf(value));

        return save(key, content);
    }

    /**
     * Sets a date value to a key.
     * <p>
     * It is not implemented and always throws.
     * 
     * @param key
     *            Name of the key
     * @param value
     *            Date-type of key
     * @throws Exception always, since the Date data type is not supported
     */
    public boolean setItem(String key, Date value) throws Exception
    {
        throw new Exception("setItem is not implemented for Date data type");

    }

    /**
     * Gets a string value from a key.
     * 
     * @param key
     *            Name of the key
     * @return String
     */
    public synchronized String getItemString(String key)
    {
        String value = null;

        Cursor cursor = getQueryResults(key);

        if (cursor.moveToFirst())
        {
            // Column 1 is value, because the table is created as (key, value) and the query
            // selects all columns.
            value = Crypto.decrypt(cursor.getString(1));
            cursor.close();
        }
        // This closes the cursor when no row matched, since the close inside the if only runs on a
        // hit.
        if (!cursor.isClosed())
            cursor.close();
        return value;
    }

    /**
     * Gets an integer value from a key.
     * 
     * @param key
     *            Name of the key
     * @return Integer
     */
    public int getItemInt(String key)
    {
        // -1 is returned for a missing key, so a stored -1 cannot be told apart from an absent
        // one. A stored value that is not an integer, such as a double written as "2.5", throws
        // NumberFormatException after the cursor is closed.
        int value = -1;

        Cursor cursor = getQueryResults(key);
        if (cursor.moveToFirst())
        {
            try
            {
                value = Integer.parseInt(Crypto.decrypt(cursor.getString(1)));
            }
            finally
            {
                cursor.close();
            }
        }
        if (!cursor.isClosed())
            cursor.close();
        return value;
    }

    /**
     * Gets a Boolean value from a key.
     * 
     * @param key
     *            Name of the key
     * @return Boolean value
     */
    public boolean getItemBoolean(String key)
    {
        // A missing key gives -1 and therefore false; a stored "1" gives true.
        return (getItemInt(key) > 0);
    }

    /**
     * Gets a double value from a key.
     * 
     * @param key
     *            Name of the key
     * @return Double value
     */
    public double getItemDouble(String key)
    {
        // -1.0 is returned for a missing key, with the same ambiguity as getItemInt.
        double value = -1.0;
        Cursor cursor = getQueryResults(key);
        if (cursor.moveToFirst())
        {
            try
            {
                value = Double.parseDouble(Crypto.decrypt(cursor.getString(1)));
            }
            finally
            {
                cursor.close();
            }
        }
        if (!cursor.isClosed())
            cursor.close();
        return value;
    }

    /**
     * Gets a date value from a key.
     * <p>
     * It is not implemented in JAVA.
     * 
     * @param key
     *            Name of the key
     * @throws Exception always, since the Date data type is not supported
     */
    public boolean getItemDate(String key) throws Exception
    {
        throw new Exception("getItemDate is not implemented");

    }

    /**
     * Unsets or deletes a key from the Storage object.
     * 
     * @param key
     *            Name of the key
     * @return True if key is deleted. Otherwise, it is False.
     */
    public boolean unset(String key)
    {
        String[] whereArgs =
        {
            key };
        return database.delete(TABLE_NAME, "key=?", whereArgs) > 0;
    }

    /**
     * Cleans or removes all keys and values from the Storage object.
     * 
     * @return True if all keys and values are deleted. Otherwise, it is False.
     */
    public boolean clean()
    {
        database.delete(TABLE_NAME, null, null);
        return true;
    }

    /**
     * This private function saves the key and value into a database.
     * <p>
     * It tries to insert the key and, if that fails, updates the existing key.
     * 
     * @param key
     *            Name of the key
     * @param content
     *            Content space
     * @return True if key is saved. Otherwise, it is False.
     */
    private synchronized boolean save(String key, ContentValues content)
    {
        boolean result = false;

        /* Encrypt strings only */
        content.put("value", Crypto.encrypt((String)content.get("value")));
        try
        {
            // The first write of a key inserts a row. A repeated key violates the PRIMARY KEY
            // constraint and throws, which leaves result false and falls through to the update
            // below.
            result = (database.insertOrThrow(TABLE_NAME, null, content) > -1);
        }
        catch (SQLiteConstraintException ex)
        {
            // The constraint exception is swallowed on purpose, because a duplicate key is
            // expected here and is handled by the update.
            ex.getStackTrace();
        }
        if (result == false)
        {
            // update() returns a count of rows, which is zero or more, so this comparison is
            // always true once the code reaches this point.
            result = database.update(TABLE_NAME, content, "key=?",
                    new String[]
                    {
                        key }) > -1;
        }

        return result;
    }

    /**
     * This private function queries key content and retrieves a cursor pointing to key content.
     * 
     * @param key
     *            Name of the key
     * @return Cursor that points at key values
     */
    private synchronized Cursor getQueryResults(String key)
    {
        String[] whereArgs =  { key };
        return database.query(TABLE_NAME, null, "key=?", whereArgs, null, null, null);
    }

    /**
     * Creates and updates the Storage object.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Constructor
         * 
         * @param context
         *            Application context
         */
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates a database table for the Storage object.
         * 
         * @param db
         *            Database for the Storage object
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // IF NOT EXISTS keeps this statement harmless if the table is already present.
            db.execSQL(TABLE_ITEMS_CREATE);
        }

        /**
         * Upgrades do nothing, so raising DATABASE_VERSION would keep the existing table and
         * schema unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Not Implemented
        }
    }
}
