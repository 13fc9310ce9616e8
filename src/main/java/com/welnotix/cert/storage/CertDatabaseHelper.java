/*
 * Opens and defines the app's encrypted SQLCipher certificate database. The constructor names the
 * file and schema version 5 and loads SQLCipher's native libraries. openWritableDatabase then
 * loads a library through TWCANamingMembers and passes its getM2() result as the passphrase to
 * SQLCipher's getWritableDatabase. When the file does not exist yet, the helper calls onCreate,
 * which builds eight tables and two views in one transaction.
 */
package com.welnotix.cert.storage;

import android.content.Context;

import com.welnotix.TWCANamingMembers;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CertDatabaseHelper extends SQLiteOpenHelper {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CertDatabaseHelper.class);

    /**
     * Package-private, so only code in this package creates the helper. loadLibs must run before
     * any database is opened because SQLCipher's classes call into native code, so it is done
     * here, before openWritableDatabase can be reached.
     */
    CertDatabaseHelper(Context context) {
        super(context, "twcacert2.db", null, 5);
        SQLiteDatabase.loadLibs(context);
    }

    /**
     * synchronized stops two threads from loading the library and opening the database through
     * this helper at the same time. The passphrase must match the one the file was created with,
     * or SQLCipher cannot read the file.
     */
    public synchronized SQLiteDatabase openWritableDatabase() {
        LOG.info("getWritableDatabase called");

        TWCANamingMembers m = new TWCANamingMembers();
        // The library load runs on every call, not once per helper.
        m.loadNativeLibrary();

        return super.getWritableDatabase(m.getM2());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All CREATE statements share one transaction. endTransaction in the finally block commits
        // only if setTransactionSuccessful was reached, so a failing statement rolls back the
        // partial schema and its exception still propagates.
        db.beginTransaction();
        try {
            // The views below resolve appwebsn against sn in webs or apps.
            db.execSQL("CREATE TABLE certs (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "userid TEXT," +
                    "state INTEGER NOT NULL," +
                    "cn TEXT NOT NULL," +
                    "sn TEXT NOT NULL," +
                    "issdn TEXT NOT NULL," +
                    "subdn TEXT NOT NULL," +
                    "type INTEGER NOT NULL," +
                    "appwebsn INTEGER," +
                    "registered INTEGER NOT NULL," +
                    "combinedn TEXT," +
                    "certlevel INTEGER," +
                    "authlevel INTEGER," +
                    "businesscode INTEGER," +
                    "comno TEXT," +
                    "raname TEXT," +
                    "ntb INTEGER NOT NULL," +
                    "nta INTEGER NOT NULL," +
                    "chn TEXT," +
                    "preauth TEXT," +
                    "certname TEXT," +
                    "pwdcached INTEGER NOT NULL," +
                    "pwdset INTEGER NOT NULL," +
                    "pwd BLOB," +
                    "key TEXT NOT NULL," +
                    "cert BLOB" +
                    ")");

            // ON CONFLICT REPLACE on sn means that inserting a row whose sn already exists deletes
            // the old row and stores the new one, instead of failing.
            db.execSQL("CREATE TABLE apps (" +
                    "sn INTEGER," +
                    "appname TEXT NOT NULL," +
                    "appid TEXT NOT NULL," +
                    "appcom TEXT NOT NULL," +
                    "appcomno TEXT NOT NULL," +
                    "desc TEXT," +
                    "state INTEGER NOT NULL," +
                    "kind INTEGER NOT NULL," +
                    "certlevel TEXT NOT NULL," +
                    "authlevel TEXT NOT NULL," +
                    "businesscode TEXT NOT NULL," +
                    "twidrule TEXT NOT NULL," +
                    "outerrule TEXT NOT NULL," +
                    "urlscheme TEXT NOT NULL," +
                    "PRIMARY KEY(sn) ON CONFLICT REPLACE" +
                    ")");

            // The same replace rule makes inserting an existing id again leave exactly one row.
            db.execSQL("CREATE TABLE users (" +
                    "_id TEXT," +
                    "PRIMARY KEY(_id) ON CONFLICT REPLACE" +
                    ")");

            // Keeps at most one row per (userid, name) pair. Storing an attribute again replaces
            // its value and its authed flag.
            db.execSQL("CREATE TABLE user_attrs (" +
                    "userid TEXT," +
                    "name TEXT NOT NULL," +
                    "value TEXT," + //nullable
                    "authed INTEGER NOT NULL," +
                    "PRIMARY KEY(userid,name) ON CONFLICT REPLACE" +
                    ")");

            db.execSQL("CREATE TABLE webs (" +
                    "sn INTEGER," +
                    "url TEXT NOT NULL," +
                    "desc TEXT NOT NULL," +
                    "com TEXT NOT NULL," +
                    "comno TEXT NOT NULL," +
                    "state INTEGER NOT NULL," +
                    "kind INTEGER NOT NULL," +
                    "certlevel TEXT NOT NULL," +
                    "authlevel TEXT NOT NULL," +
                    "businesscode TEXT NOT NULL," +
                    "twidrule TEXT NOT NULL," +
                    "outerrule TEXT NOT NULL," +
                    "icon BLOB," +
                    "PRIMARY KEY(sn) ON CONFLICT REPLACE" +
                    ")");

            // There is no key here, so the same (userid, websn) pair can be stored more than once
            // with different priorities.
            db.execSQL("CREATE TABLE user_webs (" +
                    "userid TEXT NOT NULL," +
                    "websn INTEGER NOT NULL," +
                    "priority INTEGER NOT NULL" +
                    ")");

            db.execSQL("CREATE TABLE com_users (" +
                    "comno TEXT NOT NULL," +
                    "uid TEXT NOT NULL," +
                    "deviceId TEXT NOT NULL," +
                    "PRIMARY KEY(comno,uid) ON CONFLICT REPLACE" + //do not keep same comno,uid but differ deviceId
                    ")");

            // The subquery stacks webs and apps rows into one (sn, com, comno) set, with appcom
            // and appcomno taking the webs column names. LEFT JOIN keeps certs that have no match,
            // giving NULL app_com and app_comno. If an sn exists in both tables, the cert appears
            // once for each match.
            db.execSQL("CREATE VIEW certs_with_app AS " +
                    "SELECT c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.subdn,c.type,c.ntb,c.nta,c.chn,c.preauth,c.certname,c.pwdcached,c.pwdset," +
                    "b.com AS app_com," +
                    "b.comno AS app_comno FROM certs AS c " +
                    "LEFT JOIN (" +
                    "SELECT w.sn,w.com,w.comno FROM webs AS w UNION ALL " +
                    "SELECT a.sn,a.appcom,a.appcomno FROM apps AS a" +
                    ") AS b ON c.appwebsn=b.sn");

            // Uses the same join as certs_with_app, but exposes combinedn, certlevel, authlevel,
            // businesscode and comno instead of subdn and the password flags, and names the joined
            // columns rule_com and rule_comno.
            db.execSQL("CREATE VIEW certs_with_rule AS " +
                    "SELECT c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.type,c.combinedn,c.certlevel,c.authlevel,c.businesscode,c.comno," +
                    "c.ntb,c.nta," +
                    "b.com AS rule_com," +
                    "b.comno AS rule_comno FROM certs AS c " +
                    "LEFT JOIN (" +
                    "SELECT w.sn,w.com,w.comno FROM webs AS w UNION ALL " +
                    "SELECT a.sn,a.appcom,a.appcomno FROM apps AS a" +
                    ") AS b ON c.appwebsn=b.sn");

            // With this four-column key, a new row replaces an existing one only when tempkeysn,
            // ubn, csrcn and keyhash all match.
            db.execSQL("CREATE TABLE temp_keys (" +
                    "tempkeysn INTEGER," +
                    "ubn TEXT," +
                    "csrcn TEXT," +
                    "keyhash TEXT NOT NULL," +
                    "pwdcached INTEGER NOT NULL," +
                    "pwdset INTEGER NOT NULL," +
                    "pwd BLOB," +
                    "key TEXT NOT NULL," +
                    "csr TEXT," +
                    "PRIMARY KEY(tempkeysn,ubn,csrcn,keyhash) ON CONFLICT REPLACE" +
                    ")");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
