/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (the cursor type its
 * SQLiteDatabase.query returns). SQLCipher's native part cannot load on the JVM; this stand-in
 * is an android.database.Cursor from the platform SQLite that Robolectric runs.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
