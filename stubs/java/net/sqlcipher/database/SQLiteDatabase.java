/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase, with only the
 * members this app calls. SQLCipher's native part cannot load on the JVM, so every call is handed
 * on to android.database.sqlite.SQLiteDatabase (the real SQLite that Robolectric runs). The file
 * is not encrypted; the passphrase is still checked (see SQLiteOpenHelper).
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SQLiteDatabase {

    /** Creates cursors for queries; kept for the SQLiteOpenHelper signature. */
    public interface CursorFactory {
    }

    /** Where the stand-in keeps the salt and the PBKDF2 hash of the passphrase. */
    private static final String KEY_TABLE = "sqlcipher_standin_key";
    private static final int KEY_ITERATIONS = 10000;

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * SQLCipher loads its native libraries here; the platform SQLite this stand-in hands on to
     * is already loaded, so there is nothing to do.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Keys the database like SQLCipher's PRAGMA key: a new database remembers the passphrase
     * (salted PBKDF2 hash); an existing one opens only with the same passphrase, else this throws
     * "file is not a database" as SQLCipher does. null counts as "" (SQLCipher: not encrypted).
     */
    void key(String password) {
        char[] pass = (password == null ? "" : password).toCharArray();
        android.database.Cursor c = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] {KEY_TABLE});
        boolean keyed = c.moveToFirst();
        c.close();
        if (!keyed) {
            if (db.getVersion() != 0) {
                // a database made without the stand-in: SQLCipher could not read it either
                throw new SQLiteException("file is not a database");
            }
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            ContentValues values = new ContentValues();
            values.put("salt", salt);
            values.put("hash", hash(pass, salt));
            db.beginTransaction();
            try {
                db.execSQL("CREATE TABLE " + KEY_TABLE + " (salt BLOB NOT NULL, hash BLOB NOT NULL)");
                db.insertOrThrow(KEY_TABLE, null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return;
        }
        c = db.query(KEY_TABLE, new String[] {"salt", "hash"}, null, null, null, null, null);
        try {
            if (!c.moveToFirst()
                    || !MessageDigest.isEqual(c.getBlob(1), hash(pass, c.getBlob(0)))) {
                throw new SQLiteException("file is not a database");
            }
        } finally {
            c.close();
        }
    }

    private static byte[] hash(char[] pass, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(pass, salt, KEY_ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection,
                                      String[] selectionArgs, String groupBy, String having,
                                      String orderBy) {
        return new CipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    /** @return the new row id, or -1 on failure */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    /** @return the row id, or -1 on failure */
    public long replace(String table, String nullColumnHack, ContentValues initialValues) {
        return db.replace(table, nullColumnHack, initialValues);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void close() {
        db.close();
    }

    private static final class CipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
