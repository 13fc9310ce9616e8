/*
 * Persists certificates, temporary keys with their CSRs, app and web rule lists, and per-company
 * device ids in one SQLCipher database opened at construction. Reads map cursor rows to model
 * objects, and writes build ContentValues first. For REMEMBER key storage, passwords are encrypted
 * with the KeyHolder key on write and decrypted on read, and each mapped entry gets a derived key
 * string. Multi-step writes run in transactions: saveInfo swaps a temporary key for its
 * certificate, syncRules commits the app and web lists together, and lookupValue reads or creates
 * a device id.
 */
package com.welnotix.cert.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.welnotix.cert.storage.model.AppWeb;
import com.welnotix.cert.storage.model.CertDetail;
import com.welnotix.cert.storage.model.CertEntity;
import com.welnotix.cert.storage.model.CertRecord;
import com.welnotix.cert.storage.model.CertRecord2;
import com.welnotix.cert.storage.model.CertRef;
import com.welnotix.cert.storage.types.CertOwner;
import com.welnotix.cert.storage.types.CertState;
import com.welnotix.cert.storage.types.KeyStorage;

import com.welnotix.encoding.base64.Base64;
import com.welnotix.crypto.CryptoException;
import com.welnotix.crypto.CryptoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Every method works through the single database handle opened in the constructor; refresh closes
 * that handle and nothing in this class reopens it.
 */
public class CertDatabase implements CertStore {

  private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CertDatabase.class);

  /**
   * Created once per instance and shared by every password encrypt and decrypt and every
   * key-string derivation below.
   */
  KeyHolder keyHolder;
  private SQLiteDatabase database;

  public CertDatabase(Context context) {
    // The database is opened before KeyHolder is built, so a key-derivation failure surfaces as a
    // CertException from this constructor after the database is already open.
    this.database = new CertDatabaseHelper(context).openWritableDatabase();
    keyHolder = new KeyHolder();
  }

  /**
   * Generates a fresh id with CertUtils.randomId and stores it for the (comNo, uid) pair. It uses
   * replace so that a row clashing on a unique constraint is replaced rather than failing. A -1
   * return from replace is turned into a CertException; otherwise the new id is returned.
   */
  public String resetDeviceId(String comNo, String uid) {
    // The uid is logged as a fixed mask, so user ids never reach the log.
    LOG.debug("resetComUserDeviceId, comNo: {}, uid: {}", comNo, "***");

    String deviceId = CertUtils.randomId();

    ContentValues values = new ContentValues();
    values.put("comno", comNo);
    values.put("uid", uid);
    values.put("deviceId", deviceId);

    if (database.replace("com_users", null, values) < 0)
      throw new CertException("replace device id error");

    return deviceId;
  }

  @Override
  public void refresh() {
    // Only closes the handle; the field keeps pointing at the closed database.
    if (database != null) {
      database.close();
    }
  }

  /**
   * Stores the enum's integer value on the certs row with this _id. Returns false when no row has
   * that id.
   */
  @Override
  public boolean updateState(long id, CertState state) {
    ContentValues values = new ContentValues();
    values.put("state", state.getValue());
    LOG.debug("update cert state to {} by id: {}", state, id);
    int rowCount = database.update(
        "certs", values, "_id=" + id, null);
    return rowCount > 0;
  }

  @Override
  public CertRecord2 createRecord(long id, String comNo, String csrCn, String keyHash) {
    LOG.debug("getTempKey, sn: {}, comNo: {}, csrCn: {}, keyHash: {}", id, comNo, "***", keyHash);
    String predicate = "tempkeysn=" + id + " and ubn=? and csrcn=?";
    String[] params;
    // The bound parameters must match the placeholders in count and order: with a hash there are
    // three {comNo, csrCn, keyHash}, and without one there are two.
    if (keyHash != null) {
      predicate += " and keyhash=?";
      params = new String[] {comNo, csrCn, keyHash};
    } else {
      params = new String[] {comNo, csrCn};
    }

    Cursor cursor = database.query("temp_keys", null, predicate, params, null, null, null);

    if (cursor.moveToFirst()) {
      CertRecord2 tempKey = cursorToTempKey(cursor);
      cursor.close();
      LOG.debug("gotTempKey: {}", tempKey);
      return tempKey;
    } else {
      cursor.close();
      return null;
    }
  }

  @Override
  public CertDetail findDetail(long id) {
    LOG.debug("getWebInfo by sn: {}", id);

    // These are exactly the columns cursorToWeb reads; a column read there must also be listed
    // here, and state is not selected, so the returned detail carries no state.
    String[] columns = {"sn", "url", "desc", "com", "comno",
        "kind", "certlevel", "authlevel", "businesscode",
        "twidrule", "outerrule", "icon"};

    Cursor cursor = database.query("webs", columns, "sn=" + id, null, null, null, null);

    if (cursor.moveToNext()) {
      CertDetail web = cursorToWeb(cursor);
      cursor.close();
      return web;
    } else {
      cursor.close();
      throw new CertException("web info not exist");
    }
  }

  @Override
  public Long insertRequest(CertRef ref) {
    LOG.debug("get cert id by issdn: {}, serial: {}", ref.getIssDn(), ref.getSerial());
    String[] columns = {"_id"};

    String whereCluse;
    String[] whereParams;

    if (ref.getIssDn() != null) {
      whereCluse = "(issdn=? or issdn=?) and sn=?";
      whereParams = new String[] {ref.getIssDn(), CertUtils.reverseList(ref.getIssDn()), ref.getSerial()};
    } else {
      whereCluse = "sn=?";
      whereParams = new String[] {ref.getSerial()};
    }

    Cursor cursor = database.query("certs", columns, whereCluse, whereParams, null, null, null);

    if (cursor.moveToNext()) {
      long id = cursor.getLong(0);
      cursor.close();
      return id;
    } else {
      cursor.close();
      throw new CertException("cert not exist");
    }
  }

  @Override
  public boolean saveInfo(CertEntity cert, CertRecord2 tempKey) {
    LOG.debug("import cert with temp key: {}", tempKey);

    database.beginTransaction();
    try {
      if (deleteTempKey(tempKey)) {
        insertCert(cert);
        database.setTransactionSuccessful();
        return true;
      } else
        return false;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public boolean syncRules(Collection<CertRecord> certs, Collection<AppWeb> webs, boolean delta, CertMatcher matcher) {
    LOG.info("updateAppLists (transaction)");

    database.beginTransaction();
    try {
      if (!updateApps(certs, delta) || !updateWebs(webs, delta)) {
        return false;
      }

      if (matcher != null && !matcher.matches()) {
        LOG.warn("updateAppLists failed, rollback");
        return false;
      } else {
        LOG.info("updateAppLists succeeded, commit");
        database.setTransactionSuccessful();
        return true;
      }
    } catch (SQLException ex) {
      throw new CertException("updateAppLists error", ex);
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public String lookupValue(String comNo, String uid) {
    LOG.debug("getComUserDeviceId, comNo: {}, uid: {}", comNo, "***");
    String[] columns = {"deviceId"};
    String[] params = {comNo, uid};

    // The transaction starts before the query, and the finally block ends it before closing the
    // cursor.
    database.beginTransaction();

    Cursor cursor = database.query("com_users", columns, "comno=? and uid=?",
        params, null, null, null);

    try {
      String deviceId;
      if (cursor.moveToFirst()) {
        deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
      } else {
        deviceId = resetDeviceId(comNo, uid);
      }

      database.setTransactionSuccessful();
      return deviceId;
    } finally {
      database.endTransaction();
      cursor.close();
    }
  }

  @Override
  public List<Long> queryAttributes(String comNo, String cn, CertState... states) {
    LOG.info("getMyWebCertInfo");

    String whereCluse = "app_comno=? and cn like ? and type=" + CertOwner.OTHER.getValue() +
        " and state in " + formatStates(states);

    String[] params = { comNo, "%" + cn + "%" };

    Cursor cursor = database.query("certs_with_app", new String[] { "_id" },
        whereCluse, params, null, null, "ntb desc");
    List<Long> ids = new ArrayList<>();
    while (cursor.moveToNext()) {
      ids.add(cursor.getLong(0));
    }
    cursor.close();
    return ids;
  }

  @Override
  public CertRecord2 updateRecord(CertRecord2 tempKey) {
    LOG.debug("insert temp key: {}", tempKey);
    ContentValues values = tempKeyToValues(tempKey);

    if (database.replace("temp_keys", null, values) < 0) {
      throw new CertException("insert temp key error");
    }

    return tempKey;
  }

  @Override
  public boolean hasEntry(String ubn, String csrCn) {
    LOG.debug("delete temp keys by comNo: {}, uid: {}", ubn, "***");
    int rowCount = database.delete("temp_keys", "ubn=? and csrcn like ?",
        new String[] { ubn,  csrCn + "%"});
    LOG.debug("delete key result: {}", rowCount);
    return rowCount >= 0;
  }

  @Override
  public CertEntity findInfo(long id) {
    LOG.debug("getCert, id: {}", id);
    Cursor cursor = database.query("certs", null,
        "_id=" + id, null, null, null, null);

    if (cursor.moveToFirst()) {
      CertEntity cert = cursorToCert(cursor);
      cursor.close();
      return cert;
    } else {
      cursor.close();
      throw new CertException("cert not exist");
    }
  }

  /**
   * Writes the certificate as a new row, stores the generated row id on the passed object and
   * returns that object. An insert result of -1 becomes a CertException, which saveInfo relies on
   * to roll back its temp-key delete.
   */
  public CertEntity insertCert(CertEntity cert) {
    LOG.debug("insert cert: {}", cert);
    ContentValues values = certToValues(cert);

    long newId = database.insert("certs", null, values);

    if (newId < 0) {
      throw new CertException("insert cert error");
    } else {
      cert.setId(newId);
      return cert;
    }
  }

  /**
   * In delta mode, existing sns are loaded once; known records get a partial update and unknown
   * ones are inserted. In full mode, the table is cleared and every record is inserted. True means
   * each record counted exactly once. Example: three records where one update hits one row, one
   * has no set fields and counts as one, and one insert succeeds gives 3 == 3. An update that hits
   * zero rows leaves the count short and returns false.
   */
  public boolean updateApps(Collection<CertRecord> certs, boolean delta) {
    LOG.debug("update apps, count: {}, is delta: {}", certs.size(), delta);

    int successCount = 0;

    // An empty delta returns true without touching the table, whereas an empty full sync falls
    // through, clears the table and returns 0 == 0.
    if (delta && certs.size() == 0) return true;

    if (delta) {
      Set<Long> sns = queryKeys("apps", "sn");

      for (CertRecord cert : certs) {
        if (sns.contains(cert.getSn())) {
          LOG.debug("update app: {}", cert);
          String predicate = "sn=" + cert.getSn();
          ContentValues values = appUpdateValues(cert);
          // Skipping the call for empty values avoids issuing an update with no columns to set.
          if (values.size() > 0) {
            successCount += database.update("apps", values, predicate, null);
          } else {
            // nothing to change still counts as done
            successCount++;
          }
        } else {
          LOG.debug("insert app: {}", cert);
          ContentValues values = appToValues(cert);
          // replace returns -1 on failure, and that record then goes uncounted.
          if (database.replace("apps", null, values) >= 0) {
            successCount++;
          }
        }
      }
    } else {
      // When called from syncRules, this clear is rolled back along with the inserts if the sync
      // does not commit.
      database.delete("apps", null, null);
      for (CertRecord cert : certs) {
        LOG.debug("insert app: {}", cert);
        ContentValues values = appToValues(cert);
        if (database.replace("apps", null, values) >= 0) {
          successCount++;
        }
      }
    }

    return successCount == certs.size();
  }

  /**
   * Deletes only the row matching sn, ubn, csrcn and keyhash exactly. True means at least one row
   * went away, which is what saveInfo requires before inserting the certificate.
   */
  public boolean deleteTempKey(CertRecord2 tempKey) {
    LOG.debug("delete temp key: {}", tempKey);
    String predicate = "tempkeysn=" + tempKey.getSn() + " and ubn=? and csrcn=? and keyhash=?";
    String[] params = {tempKey.getUbn(), tempKey.getCsrCn(), tempKey.getKeyHash()};

    int rowCount = database.delete("temp_keys", predicate, params);

    LOG.debug("delete key result: {}", rowCount);
    return rowCount > 0;
  }

  /**
   * Follows the same delta and full rules and the same counting as updateApps, applied to the webs
   * table, whose partial update can also replace the icon blob.
   */
  public boolean updateWebs(Collection<AppWeb> webs, boolean delta) {
    LOG.debug("update webs, count: {}, is delta: {}", webs.size(), delta);

    int successCount = 0;

    if (delta && webs.size() == 0) return true;

    if (delta) {
      Set<Long> sns = queryKeys("webs", "sn");

      for (AppWeb web : webs) {
        if (sns.contains(web.getSn())) {
          LOG.debug("update web: {}", web);
          String predicate = "sn=" + web.getSn();

          ContentValues values = webUpdateValues(web);
          if (values.size() > 0) {
            successCount += database.update("webs", values, predicate, null);
          } else {
            // nothing to change still counts as done
            successCount++;
          }
        } else {
          LOG.debug("insert web: {}", web);
          ContentValues values = webToValues(web);
          if (database.replace("webs", null, values) >= 0) {
            successCount++;
          }
        }
      }
    } else {
      database.delete("webs", null, null);
      for (AppWeb web : webs) {
        LOG.debug("insert web: {}", web);
        ContentValues values = webToValues(web);
        if (database.replace("webs", null, values) >= 0) {
          successCount++;
        }
      }
    }

    return successCount == webs.size();
  }

  /**
   * Reads one column from every row into a set, so the delta loops test membership without a query
   * per record.
   */
  private Set<Long> queryKeys(String table, String column) {
    LOG.debug("select key {} from {}", column, table);
    Cursor cursor = database.query(table, new String[]{column}, null, null, null, null, null);
    Set<Long> keys = new HashSet<>();
    while (cursor.moveToNext()) {
      keys.add(cursor.getLong(0));
    }
    cursor.close();
    return keys;
  }

  /**
   * Builds a full app row including the sn key; null getters are stored as NULL rather than
   * skipped.
   */
  private ContentValues appToValues(CertRecord cert) {
    ContentValues values = new ContentValues();
    values.put("sn", cert.getSn());
    values.put("appname", cert.getAppName());
    values.put("appid", cert.getAppId());
    values.put("appcom", cert.getAppCom());
    values.put("appcomno", cert.getAppComNo());
    values.put("desc", cert.getDesc());
    values.put("state", cert.getState());
    values.put("kind", cert.getKind());
    values.put("certlevel", cert.getCertLevel());
    values.put("authlevel", cert.getAuthLevel());
    values.put("businesscode", cert.getBusinessCode());
    values.put("twidrule", cert.getTwIdRule());
    values.put("outerrule", cert.getOuterRule());
    values.put("urlscheme", cert.getUrlScheme());
    return values;
  }

  /**
   * Builds a partial update without sn, which is already in the WHERE clause. ValuesBuilder drops
   * null strings and negative ints, so only carried fields overwrite. For example, a record with
   * state 2, kind -1 and all strings null yields only {state: 2}.
   */
  private ContentValues appUpdateValues(CertRecord cert) {
    ValuesBuilder builder = new ValuesBuilder();
    builder.putString("appname", cert.getAppName());
    builder.putString("appid", cert.getAppId());
    builder.putString("appcom", cert.getAppCom());
    builder.putString("appcomno", cert.getAppComNo());
    builder.putString("desc", cert.getDesc());
    builder.putInt("state", cert.getState());
    builder.putInt("kind", cert.getKind());
    builder.putString("certlevel", cert.getCertLevel());
    builder.putString("authlevel", cert.getAuthLevel());
    builder.putString("businesscode", cert.getBusinessCode());
    builder.putString("twidrule", cert.getTwIdRule());
    builder.putString("outerrule", cert.getOuterRule());
    builder.putString("urlscheme", cert.getUrlScheme());
    return builder.get();
  }

  /**
   * Builds a full web row, including the icon blob, for inserts and full syncs.
   */
  private ContentValues webToValues(AppWeb web) {
    ContentValues values = new ContentValues();
    values.put("sn", web.getSn());
    values.put("url", web.getUrl());
    values.put("desc", web.getDesc());
    values.put("com", web.getCom());
    values.put("comno", web.getComNo());
    values.put("state", web.getState());
    values.put("kind", web.getKind());
    values.put("certlevel", web.getCertLevel());
    values.put("authlevel", web.getAuthLevel());
    values.put("businesscode", web.getBusinessCode());
    values.put("twidrule", web.getTwIdRule());
    values.put("outerrule", web.getOuterRule());
    values.put("icon", web.getIcon());
    return values;
  }

  /**
   * Builds a partial web update in the same way as appUpdateValues; the icon is replaced only when
   * a non-null array is supplied.
   */
  private ContentValues webUpdateValues(AppWeb web) {
    ValuesBuilder builder = new ValuesBuilder();
    builder.putString("url", web.getUrl());
    builder.putString("desc", web.getDesc());
    builder.putString("com", web.getCom());
    builder.putString("comno", web.getComNo());
    builder.putInt("state", web.getState());
    builder.putInt("kind", web.getKind());
    builder.putString("certlevel", web.getCertLevel());
    builder.putString("authlevel", web.getAuthLevel());
    builder.putString("businesscode", web.getBusinessCode());
    builder.putString("twidrule", web.getTwIdRule());
    builder.putString("outerrule", web.getOuterRule());
    builder.putBlob("icon", web.getIcon());
    return builder.get();
  }

  /**
   * Reads exactly the columns findDetail selects; getColumnIndex gives -1 for any column missing
   * from that projection.
   */
  private CertDetail cursorToWeb(Cursor cursor) {
    CertDetail web = new CertDetail();
    web.setSn(cursor.getLong(cursor.getColumnIndex("sn")));
    web.setUrl(cursor.getString(cursor.getColumnIndex("url")));
    web.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
    web.setCom(cursor.getString(cursor.getColumnIndex("com")));
    web.setComNo(cursor.getString(cursor.getColumnIndex("comno")));
    web.setKind(cursor.getInt(cursor.getColumnIndex("kind")));
    web.setCertLevel(cursor.getString(cursor.getColumnIndex("certlevel")));
    web.setAuthLevel(cursor.getString(cursor.getColumnIndex("authlevel")));
    web.setBusinessCode(cursor.getString(cursor.getColumnIndex("businesscode")));
    web.setTwIdRule(cursor.getString(cursor.getColumnIndex("twidrule")));
    web.setOuterRule(cursor.getString(cursor.getColumnIndex("outerrule")));
    web.setIcon(cursor.getBlob(cursor.getColumnIndex("icon")));
    return web;
  }

  /**
   * Wraps CertUtils.join of the states with "," in parentheses, producing the text used after
   * "state in".
   */
  private String formatStates(CertState... states) {
    return "(" + CertUtils.join(
        Arrays.asList(states), ",") + ")";
  }

  /**
   * Optional numeric fields are written only when >= 0, so a negative value leaves that column
   * unset on insert, and cursorToCert then skips it on NULL. Dates are stored as epoch
   * milliseconds.
   */
  private ContentValues certToValues(CertEntity cert) {
    ContentValues values = new ContentValues();

    values.put("userid", cert.getUserId());

    values.put("state", cert.getState());

    values.put("cn", cert.getCn());
    values.put("sn", cert.getSn());
    values.put("issdn", cert.getIssDn());
    values.put("subdn", cert.getSubDn());
    values.put("type", cert.getType());

    // A negative appwebsn means no linked app or web entry here.
    if (cert.getAppWebSn() >= 0)
      values.put("appwebsn", cert.getAppWebSn());

    values.put("registered", cert.getRegistered());
    values.put("combinedn", cert.getCombineDn());

    if (cert.getCertLevel() >= 0)
      values.put("certlevel", cert.getCertLevel());

    if (cert.getAuthLevel() >= 0)
      values.put("authlevel", cert.getAuthLevel());

    if (cert.getBusinessCode() >= 0)
      values.put("businesscode", cert.getBusinessCode());

    values.put("comno", cert.getComNo());
    values.put("raname", cert.getRaName());

    // Stored as getTime() milliseconds, and rebuilt with new Date in cursorToCert.
    if (cert.getNotBefore() != null)
      values.put("ntb", cert.getNotBefore().getTime());

    if (cert.getNotAfter() != null)
      values.put("nta", cert.getNotAfter().getTime());

    values.put("chn", cert.getChn());

    values.put("preauth", cert.getPreauth());

    values.put("certname", cert.getCertName());
    values.put("pwdcached", cert.getPwdCached());

    // This runs before the encryption check below, so a REMEMBER entry without a password skips
    // encryption. It changes the caller's object, not just the stored values.
    if (cert.getPwd() == null && cert.getKeyStorage() == KeyStorage.REMEMBER)
      cert.setPwdSaved(false);

    values.put("pwdset", cert.getPwdSet());

    // Only a saved password with REMEMBER storage is encrypted into pwd; in every other case the
    // pwd column is left out of the values. A CryptoException becomes a CertException.
    if (cert.isPwdSaved() && cert.getKeyStorage() == KeyStorage.REMEMBER) {
      try {
        byte[] pwdCrypted = CryptoUtil.encryptString(keyHolder.getKeyBytes(), cert.getPwd());
        values.put("pwd", pwdCrypted);
      } catch (CryptoException ex) {
        throw new CertException("encrypt cert pwd error: ", ex);
      }
    }

    // The key and cert columns are written only when present, leaving them unset otherwise.
    if (cert.getKey() != null)
      values.put("key", cert.getKey());
    if (cert.getCert() != null)
      values.put("cert", cert.getCert());
    return values;
  }

  /**
   * Uses the same password rules as certToValues, but key and csr are always put, so null becomes
   * NULL.
   */
  private ContentValues tempKeyToValues(CertRecord2 tempKey) {
    ContentValues values = new ContentValues();

    values.put("tempkeysn", tempKey.getSn());
    values.put("ubn", tempKey.getUbn());
    values.put("csrcn", tempKey.getCsrCn());
    values.put("keyhash", tempKey.getKeyHash());

    values.put("pwdcached", tempKey.getPwdCached());

    if (tempKey.getPwd() == null && tempKey.getKeyStorage() == KeyStorage.REMEMBER)
      tempKey.setPwdSaved(false);

    values.put("pwdset", tempKey.getPwdSet());

    if (tempKey.isPwdSaved() && tempKey.getKeyStorage() == KeyStorage.REMEMBER) {
      try {
        byte[] pwdCrypted = CryptoUtil.encryptString(keyHolder.getKeyBytes(), tempKey.getPwd());
        values.put("pwd", pwdCrypted);
      } catch (CryptoException ex) {
        throw new CertException("encrypt temp key pwd error: ", ex);
      }
    }

    values.put("key", tempKey.getKey());
    values.put("csr", tempKey.getCsr());

    return values;
  }

  /**
   * Mirrors certToValues: columns that may be NULL are checked with isNull and otherwise left at
   * the entity's defaults. Millisecond columns become Dates again. pwdcached and pwdset are loaded
   * before the password branch, which queries the entity.
   */
  private CertEntity cursorToCert(Cursor cursor) {
    CertEntity cert = new CertEntity();
    cert.setId(cursor.getLong(cursor.getColumnIndex("_id")));

    cert.setUserId(cursor.getString(cursor.getColumnIndex("userid")));

    cert.setState(cursor.getInt(cursor.getColumnIndex("state")));
    cert.setCn(cursor.getString(cursor.getColumnIndex("cn")));
    cert.setSn(cursor.getString(cursor.getColumnIndex("sn")));
    cert.setIssDn(cursor.getString(cursor.getColumnIndex("issdn")));
    cert.setSubDn(cursor.getString(cursor.getColumnIndex("subdn")));
    cert.setType(cursor.getInt(cursor.getColumnIndex("type")));

    if (!cursor.isNull(cursor.getColumnIndex("appwebsn")))
      cert.setAppWebSn(cursor.getLong(cursor.getColumnIndex("appwebsn")));

    cert.setRegistered(cursor.getInt(cursor.getColumnIndex("registered")));
    cert.setCombineDn(cursor.getString(cursor.getColumnIndex("combinedn")));

    if (!cursor.isNull(cursor.getColumnIndex("certlevel")))
      cert.setCertLevel(cursor.getInt(cursor.getColumnIndex("certlevel")));

    if (!cursor.isNull(cursor.getColumnIndex("authlevel")))
      cert.setAuthLevel(cursor.getInt(cursor.getColumnIndex("authlevel")));

    if (!cursor.isNull(cursor.getColumnIndex("businesscode")))
      cert.setBusinessCode(cursor.getInt(cursor.getColumnIndex("businesscode")));

    cert.setComNo(cursor.getString(cursor.getColumnIndex("comno")));
    cert.setRaName(cursor.getString(cursor.getColumnIndex("raname")));

    if (!cursor.isNull(cursor.getColumnIndex("ntb")))
      cert.setNotBefore(new Date(cursor.getLong(cursor.getColumnIndex("ntb"))));

    if (!cursor.isNull(cursor.getColumnIndex("nta")))
      cert.setNotAfter(new Date(cursor.getLong(cursor.getColumnIndex("nta"))));

    cert.setChn(cursor.getString(cursor.getColumnIndex("chn")));
    cert.setPreauth(cursor.getString(cursor.getColumnIndex("preauth")));
    cert.setCertName(cursor.getString(cursor.getColumnIndex("certname")));

    cert.setPwdCached(cursor.getInt(cursor.getColumnIndex("pwdcached")));

    cert.setPwdSet(cursor.getInt(cursor.getColumnIndex("pwdset")));

    // A saved REMEMBER password is decrypted and also turned into a pwdKey through toKeyString. An
    // unsaved one gets the default key string. A saved password under other storage gets neither.
    if (cert.isPwdSaved() && cert.getKeyStorage() == KeyStorage.REMEMBER) {
      try {
        byte[] pwdCrypted = cursor.getBlob(cursor.getColumnIndex("pwd"));
        String pwd = CryptoUtil.decryptString(keyHolder.getKeyBytes(), pwdCrypted);
        cert.setPwd(pwd);
        cert.setPwdKey(keyHolder.toKeyString(pwd));
      } catch (CryptoException ex) {
        throw new CertException("decrypt cert pwd error: ", ex);
      }
    } else if (!cert.isPwdSaved()) {
      cert.setPwdKey(keyHolder.getDefaultKeyString());
    }

    cert.setKey(cursor.getString(cursor.getColumnIndex("key")));
    cert.setCert(cursor.getBlob(cursor.getColumnIndex("cert")));
    return cert;
  }

  /**
   * Mirrors tempKeyToValues and follows the same password branches as cursorToCert, using the
   * temp-key columns.
   */
  private CertRecord2 cursorToTempKey(Cursor cursor) {
    CertRecord2 key = new CertRecord2();
    key.setSn(cursor.getLong(cursor.getColumnIndex("tempkeysn")));
    key.setUbn(cursor.getString(cursor.getColumnIndex("ubn")));
    key.setCsrCn(cursor.getString(cursor.getColumnIndex("csrcn")));
    key.setKeyHash(cursor.getString(cursor.getColumnIndex("keyhash")));
    key.setPwdCached(cursor.getInt(cursor.getColumnIndex("pwdcached")));
    key.setPwdSet(cursor.getInt(cursor.getColumnIndex("pwdset")));

    if (key.isPwdSaved() && key.getKeyStorage() == KeyStorage.REMEMBER) {
      try {
        byte[] pwdCrypted = cursor.getBlob(cursor.getColumnIndex("pwd"));
        String pwd = CryptoUtil.decryptString(keyHolder.getKeyBytes(), pwdCrypted);
        key.setPwd(pwd);
        key.setPwdKey(keyHolder.toKeyString(pwd));
      } catch (CryptoException ex) {
        throw new CertException("decrypt temp key pwd error: ", ex);
      }
    } else if (!key.isPwdSaved()) {
      key.setPwdKey(keyHolder.getDefaultKeyString());
    }

    key.setKey(cursor.getString(cursor.getColumnIndex("key")));
    key.setCsr(cursor.getString(cursor.getColumnIndex("csr")));

    return key;
  }

  /** Collects only the values that are set (non-null, non-negative). */
  private static class ValuesBuilder {
    /**
     * Accumulates only the entries that pass the put filters; get returns this same instance.
     */
    ContentValues values;

    ValuesBuilder() {
      values = new ContentValues();
    }

    ContentValues get() {
      return values;
    }

    /**
     * Zero is kept and only negatives are dropped, so -1 works as the not-set marker for int
     * fields.
     */
    ValuesBuilder putInt(String key, int value) {
      if (value >= 0)
        values.put(key, value);
      return this;
    }

    /**
     * Null means not set; an empty string is still written.
     */
    ValuesBuilder putString(String key, String value) {
      if (value != null)
        values.put(key, value);
      return this;
    }

    ValuesBuilder putBlob(String key, byte[] value) {
      if (value != null)
        values.put(key, value);
      return this;
    }
  }

  /** Holds the key that protects remembered passwords in the database. */
  static class KeyHolder {

    /**
     * Derived once in the constructor and used as the encryption key for every pwd blob this
     * instance writes or reads.
     */
    private byte[] keyBytes;
    /**
     * The url-safe Base64 form of keyBytes, returned as the key string when no password is given.
     */
    private String keyString;

    public KeyHolder() {
      try {
        // Derived with CryptoUtil.xorSha256OfStrings from two constant strings, so it depends on
        // no input to this class.
        keyBytes = CryptoUtil.xorSha256OfStrings("KEY_SEED_PLACEHOLDER", "00:00:00:00:00:00");
        keyString = Base64.encodeUrlSafe(keyBytes);
      } catch (CryptoException ex) {
        // The cause is not attached, and the exception propagates out of the CertDatabase
        // constructor.
        throw new CertException("key generation error");
      }
    }

    /**
     * With no password, returns the cached default string. Otherwise it combines keyBytes with the
     * password through xorSha256WithString and encodes the result as url-safe Base64, giving a
     * per-password key string.
     */
    public String toKeyString(String pwd) {
      if (pwd == null) {
        return keyString;
      } else {
        try {
          byte[] keyComposed = CryptoUtil.xorSha256WithString(keyBytes, pwd);
          return Base64.encodeUrlSafe(keyComposed);
        } catch (CryptoException ex) {
          throw new CertException("key generation error");
        }
      }
    }

    /**
     * Returns the held array itself, the same bytes used for encrypting and decrypting the pwd
     * column.
     */
    public byte[] getKeyBytes() {
      return keyBytes;
    }

    /**
     * Equivalent to toKeyString(null); the cursor mappers assign it to entries without a saved
     * password.
     */
    public String getDefaultKeyString() {
      return toKeyString(null);
    }
  }

}
