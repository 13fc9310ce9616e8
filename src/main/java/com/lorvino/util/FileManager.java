package com.lorvino.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.manager.UnitManager;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 * 檔案預設機制<br>
 * 含有 id 或 user 的 key，其值一律以 AES 加密後儲存
 * 
 */
public class FileManager extends UnitManager {

	/** The Constant TAG. */
	private static final String TAG = FileManager.class.getName();
	
	
	public static final String NOTIFICATION_TYPE = "ML_NOTIFICATION_TYPE";
	public static final String NOTIFICATION_USERID = "ML_NOTIFICATION_USERID";
	public static final String NOTIFICATION_APPID = "ML_NOTIFICATION_APPID";
	public static final String NOTIFICATION_BODY = "ML_NOTIFICATION_BODY";
	public static final String MPORTAL_FOREGROUND = "ML_ISFOREGROUND";

	
	
	

	/** The Constant PersistenceSP. */
	private static final String PersistenceSP = "ML_PersistenceSharedPreferences";

	/** The Constant RotateSP. */
	private static final String RotateSP = "ML_RotateSharedPreferences";

	/** The Constant TempSP. */
	private static final String TempSP = "ML_TempSharedPreferences";

	/** The current _ CLIENT_ID. */
	private String currentClientId = null;

	/** The context. */
	private Context context = null;

	/** The rotate data recording. */
	private final static String rotateDateRec = "MPortal_rotateDateRec";

	/** The rotate client recording. */
	private final static String rotateClients = "MPortal_rotateClients";

	/** The rotate chk data. */
	private String rotateChkData = null;

	/**
	 * 刪除指定之檔案
	 * 
	 * @param fileName
	 *            檔案名稱
	 */
	private void clearSP(String fileName) {
		SharedPreferences sp = this.getSP(fileName);
		Boolean result = sp.edit().clear().commit();
		DebugLog.info(TAG, "( ", fileName, " 清檔執行結果 ):", result.toString());
	}

	/**
	 * Gets the sP.
	 * 
	 * @param fileName
	 *            the file name
	 * @return the sP
	 */
	private SharedPreferences getSP(String fileName) {
		SharedPreferences sp;
		// Above API 9 the files open in multi-process mode so other processes of the app see
		// committed changes; older versions fall back to MODE_PRIVATE.
		if (Build.VERSION.SDK_INT > 9) {
			sp = this.context.getSharedPreferences(fileName,
					Context.MODE_MULTI_PROCESS);
		} else {
			sp = this.context.getSharedPreferences(fileName,
					Context.MODE_PRIVATE);
		}
		return sp;
	}

	/**
	 * 判斷目前使用者是否存在.
	 * 
	 * @return true, if is client exist
	 */
	private boolean isClientExist() {
		// The client list is stored as JSON array text, and membership is a substring test on that
		// text. The result is false when no client is set or no list has been written.
		boolean result = false;
		SharedPreferences exp = context.getSharedPreferences(RotateSP,
				Context.MODE_PRIVATE);
		String clientsCollection = exp.getString(rotateClients, null);
		if ((currentClientId != null) && (clientsCollection != null)
				&& (clientsCollection.indexOf(currentClientId) != -1))
			result = true;
		else
			DebugLog.info(TAG, this.currentClientId, "not exist or illegal");
		return result;
	}

	/**
	 * 取回指定檔案中指定key儲存的值
	 * 
	 * @param fileName
	 *            the file name
	 * @param key
	 *            the key
	 * @return the string
	 */
	private synchronized String readPreferences(String fileName, String key) {
		if ((fileName == null) || (key == null))
			return null;
		String value = null;
		SharedPreferences sp = getSP(fileName);
		// A key is stored encrypted only when it contains the current client's decrypted id;
		// otherwise it is stored as is. This rule must match writePreferences exactly, or reads
		// miss the stored entry.
		String storedKey = ((currentClientId == null) || !key.contains(decryptAES(currentClientId))) ? key
				: encryptAES(key);
		value = sp.getString(storedKey, null);		
		// Locale.UK keeps lowercasing independent of the device locale. Values under keys
		// containing "id" or "user" were encrypted on write; a failed decryption yields "".
		if (key.toLowerCase(Locale.UK).contains("id") || key.toLowerCase(Locale.UK).contains("user")) {
		    if (value != null)
			    value = decryptAES(value);
		}
		return value;
	}

	/**
	 * Removes the preferences value by key.<br>
	 * 將指定檔案的指定key對應資料移除.
	 * 
	 * @param fileName
	 *            the file name
	 * @param key
	 *            the key
	 */
	private synchronized void removePreferencesValueByKey(String fileName,
			String key) {
		// Do nothing if we lost the key...
		if (key == null)
			return;
		SharedPreferences sp;
		//因為key值是屬於加密後的，所以要轉換成加密後的字串
		try{
			// The key may have been written in encrypted or plain form, so both are removed. Each
			// removal has its own try, so a failure in the first does not skip the second.
			if ((currentClientId != null) && key.contains(decryptAES(currentClientId))){
				String encrypKey = encryptAES(key);			
				sp = getSP(fileName);
				sp.edit().remove(encrypKey).commit();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
			
		//key為未加密
		try{
			sp = getSP(fileName);
			sp.edit().remove(key).commit();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * 清除指定檔案，若檔案為輪替共用檔，則另須清除輪替列表中所有使用者之個人檔.
	 * 
	 * @param preferencesName
	 *            the preferences name
	 * @throws Exception
	 *             the exception
	 */
	private synchronized void resetPreferences(String preferencesName)
			throws Exception {
		// Other files are simply cleared. For the shared rotate file, every listed per-client file
		// is cleared first, then the shared file. Only the current client is then re-registered,
		// so private reads keep passing the client check. With no client list stored, only the
		// shared file is cleared.
		if (preferencesName != RotateSP) {
			clearSP(preferencesName);
		} else {
			SharedPreferences sp = getSP(preferencesName);
			String clientsCollection = sp.getString(rotateClients, null);
			if (clientsCollection != null) {
				JSONArray jsArray = new JSONArray(clientsCollection);
				for (int i = 0, sz = jsArray.length(); i < sz; ++i) {
					clearSP(jsArray.get(i).toString());
				}
				clearSP(preferencesName);
				if ((currentClientId != null) && !currentClientId.isEmpty()) {
					SharedPreferences.Editor editor = sp.edit();
					JSONArray newClients = new JSONArray();
					newClients.put(currentClientId);
					DebugLog.info(TAG, "Rotate clients", newClients.toString());
					editor.putString(rotateClients, newClients.toString());
					editor.commit();
				}
			} else {
				clearSP(preferencesName);
			}
		}
	}
	/**
	 * 儲存資料到檔案
	 * 
	 * @param fileName
	 *            the file name
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	private synchronized void writePreferences(String fileName, String key,
			String value) {
		if (org.apache.commons.lang3.StringUtils.isBlank(key))
			throw new NullPointerException("The Key is null!");
		// Null file names and null values are dropped silently after the key check.
		String storedKey = ((currentClientId == null) || !key.contains(decryptAES(currentClientId))) ? key
				: encryptAES(key);
		if ((fileName == null) || (value == null))
			return;
		// Values under keys containing "id" or "user" (any case) are encrypted here and decrypted
		// in readPreferences.
		if (key.toLowerCase(Locale.UK).contains("id") || key.toLowerCase(Locale.UK).contains("user"))
			value = encryptAES(value);

		SharedPreferences sp = getSP(fileName);
		sp.edit().putString(storedKey, value).commit();
	}
    
	/**
	 * 事前準備現用輪替使用者檔案.
	 * 
	 * @param RotateFileName
	 *            the rotate file name
	 * @param clientId
	 *            the client id
	 * @throws Exception
	 *             the exception
	 */
	public void createPrivateSP(String RotateFileName, String clientId)
			throws Exception {
		// The encrypted id is both the entry in the client list and the name of the client's
		// private file.
		clientId = encryptAES(clientId);
		// The first argument is the rotation marker. If it differs from the recorded one, the
		// shared file and all per-client files are wiped before this client is registered.
		rotateFileCleanCheck(RotateFileName);
		// 記錄現用之使用者
		SharedPreferences sp_Client = context.getSharedPreferences(RotateSP,
				Context.MODE_PRIVATE);
		String clientsCollection = sp_Client.getString(rotateClients, null);
		JSONArray jsArray = null;

		// Re-registering the same client leaves the list unchanged; membership is a substring test
		// on the JSON text.
		if ((clientsCollection != null)
				&& (clientsCollection.indexOf(clientId) != -1)) {
			// Already have record. Need nothing here
			DebugLog.info(TAG, "Aleady exist rotate clients list",
					clientsCollection);
		} else {

			SharedPreferences.Editor editor = context.getSharedPreferences(
					RotateSP, Context.MODE_PRIVATE).edit();
			// This is a new user for us!
			if (clientsCollection == null) {
				jsArray = new JSONArray();
				jsArray.put(clientId);
			} else if (clientsCollection.indexOf(clientId) == -1) {
				jsArray = new JSONArray(clientsCollection);
				jsArray.put(clientId);
			}
			DebugLog.info(TAG, "Rotate clients", jsArray.toString());
			editor.putString(rotateClients, jsArray.toString());
			editor.commit();
		}
		// This is set after the clean check, so a reset inside that check re-registers the
		// previous client, not this one.
		this.currentClientId = clientId;
	}

	/**
	 * Decrypt aes.
	 * 
	 * @param passwd
	 *            the passwd
	 * @return the string
	 */
	public String decryptAES(String passwd) {
		// Returns "" rather than null on null input or any failure. The input must be URL-safe
		// Base64 without padding or wraps, as produced by encryptAES.
		String decryptedPasswd = "";
		try {
			if (passwd != null) {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(),
								PackageManager.GET_SIGNATURES);
			
				if (packageInfo != null) {
					// get the signer certificate
					byte[] rawCert = packageInfo.signatures[0].toByteArray();
				

					ByteArrayInputStream stream = new ByteArrayInputStream(
							rawCert);
					CertificateFactory certFactory = CertificateFactory
							.getInstance("X509");
					
					if (certFactory != null) {
						X509Certificate x509Cert = (X509Certificate) certFactory
								.generateCertificate(stream);
					
						if (x509Cert != null) {
							// Generate the initialization vector
							IvParameterSpec iv = new IvParameterSpec(
									MessageDigest.getInstance("MD5").digest(
											x509Cert.getEncoded()));
							
					
							// The key is SHA-256 of the encoded certificate (32 bytes, AES-256),
							// and the IV is its MD5 (16 bytes). Both are fixed for a given signing
							// certificate.
							SecretKeySpec skey = new SecretKeySpec(
									MessageDigest.getInstance("SHA-256").digest(
											x509Cert.getEncoded()), "AES");
							
							
							Cipher cipher = Cipher
									.getInstance("AES/CBC/PKCS5Padding");
							
							cipher.init(Cipher.DECRYPT_MODE, skey, iv);
							
							// Decoded and decrypted
							decryptedPasswd = new String(
									cipher.doFinal(Base64.decode(passwd
											.getBytes("UTF-8"), Base64.URL_SAFE
											| Base64.NO_PADDING | Base64.NO_WRAP)),
									"UTF-8");
							
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return decryptedPasswd;
	}

	/**
	 * Stored files are left untouched.
	 */
	@Override
	public void clear()
	{
		
	}

	@Override
	protected void doOnCreate()
	{
		// This must run before any other method, since every file access goes through context. The
		// stored rotation marker is reloaded so a restart does not wipe the files again.
		this.context = BaseApplication.getInstance();

		SharedPreferences sp = context.getSharedPreferences(
				"ML_RotateSharedPreferences", Context.MODE_PRIVATE);
		this.rotateChkData = sp.getString(rotateDateRec, null);
	}

	public String encryptAES(String passwd) {

		// With a fixed key and IV, equal inputs always give equal outputs. That lets encrypted
		// keys and ids be looked up and used as file names. URL-safe Base64 avoids '/' and '+'.
		// Example: a 5-byte input pads to 16 bytes and becomes 22 characters; a 16-byte input
		// becomes 32 bytes and 43 characters.
		String encyptedPasswd = "";
		try {
			if (passwd != null) {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(),
								PackageManager.GET_SIGNATURES);
				if (packageInfo != null) {
					// get the signer certificate
					byte[] rawCert = packageInfo.signatures[0].toByteArray();

					ByteArrayInputStream stream = new ByteArrayInputStream(
							rawCert);
					CertificateFactory certFactory = CertificateFactory
							.getInstance("X509");
					if (certFactory != null) {
						X509Certificate x509Cert = (X509Certificate) certFactory
								.generateCertificate(stream);
						if (x509Cert != null) {
							// Generate the initialization vector
							IvParameterSpec iv = new IvParameterSpec(
									MessageDigest.getInstance("MD5").digest(
											x509Cert.getEncoded()));

							// Generate the secret key
							SecretKeySpec skey = new SecretKeySpec(
									MessageDigest.getInstance("SHA-256").digest(
											x509Cert.getEncoded()), "AES");

							Cipher cipher = Cipher
									.getInstance("AES/CBC/PKCS5Padding");
							cipher.init(Cipher.ENCRYPT_MODE, skey, iv);

							// Encoded and encrypted
							encyptedPasswd = Base64.encodeToString(
									cipher.doFinal(passwd.getBytes("UTF-8")),
									Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
						}
					}
				}

			}
		} catch (Exception e) {
		}
		return encyptedPasswd;
	}

	/**
	 * Gets the curr user id.
	 * 
	 * @return the curr user id
	 */
	public String getCurrUserId() {
		return currentClientId;
	}

	/**
	 * 取得輪替共用儲存檔案指定key儲存的值.
	 * 
	 * @param key
	 *            the key
	 * @return the string
	 * @throws Exception
	 *             the exception
	 */
	public String readCommonRotateData(String key) throws Exception {
		return readPreferences(RotateSP, key);
	}

	/**
	 * 取得永久儲存檔案指定key儲存的值.
	 * 
	 * @param key
	 *            the key
	 * @return the string
	 * @throws Exception
	 *             the exception
	 */
	public String readPersistenceData(String key) throws Exception {
		return readPreferences(PersistenceSP, key);
	}

	/**
	 * 取得輪替個人儲存檔案指定key儲存的值.
	 * 
	 * @param key
	 *            the key
	 * @return the string
	 * @throws Exception
	 *             the exception
	 */
	public String readPrivateRotateData(String key) throws Exception {
		// Private files are named by the encrypted client id, so a client must be registered
		// first.
		if (!isClientExist())
			throw new FileManagerException("不合法或未知的使用者 ID嘗試讀取資料...");
		return readPreferences(currentClientId, key);
	}

	/**
	 * 取得暫存檔案指定key儲存的值.
	 * 
	 * @param key
	 *            the key
	 * @return the string
	 * @throws Exception
	 *             the exception
	 */
	public String readTempData(String key) throws Exception {
		return readPreferences(TempSP, key);
	}

	/**
	 * 移除輪替共用儲存檔案指定key的值.
	 * 
	 * @param key
	 *            the key
	 * @throws Exception
	 *             the exception
	 */
	public void removeCommonRotateValueByKey(String key) throws Exception {
		removePreferencesValueByKey(RotateSP, key);

	}

	// ***************************透過key刪除字串*****************************************************

	/**
	 * 移除永久儲存檔案指定key的值.
	 * 
	 * @param key
	 *            the key
	 * @throws Exception
	 *             the exception
	 */
	public void removePersistenceValueByKey(String key) throws Exception {
		removePreferencesValueByKey(PersistenceSP, key);

	}

	/**
	 * 移除輪替個人儲存檔案指定key的值.
	 * 
	 * @param key
	 *            the key
	 * @throws Exception
	 *             the exception
	 */
	public void removePrivateRotateValueByKey(String key) throws Exception {
		if (!isClientExist())
			throw new FileManagerException("不合法或未知的使用者 ID嘗試移除資料...");
		removePreferencesValueByKey(currentClientId, key);
	}

	// ***************************透過key刪除字串******************************************************

	/**
	 * 移除暫存檔案指定key的值.
	 * 
	 * @param key
	 *            the key
	 * @throws Exception
	 *             the exception
	 */
	public void removeTempValueByKey(String key) throws Exception {
		removePreferencesValueByKey(TempSP, key);
	}

	/**
	 * 重置輪替共用檔案及所有輪替個人檔案.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void resetCommonRotateFile() throws Exception {
		resetPreferences(RotateSP);
	}

	/**
	 * 重置現行之永久檔案.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void resetPersistenceFile() throws Exception {
		resetPreferences(PersistenceSP);
	}

	/**
	 * 重置現行之輪替個人檔案.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void resetPrivateRotateFile() throws Exception {
		if (!isClientExist())
			throw new FileManagerException("不合法或未知的使用者 ID嘗試清除檔案...");
		resetPreferences(currentClientId);
	}

	/**
	 * 重置現行之暫存檔案.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void resetTempFile() throws Exception {
		resetPreferences(TempSP);
	}

	/**
	 * Rotate file clean check.
	 * 
	 * @param currentTime
	 *            the current time
	 * @throws Exception
	 *             the exception
	 */
	public void rotateFileCleanCheck(String currentTime) throws Exception {
		// Any change in the marker triggers a wipe, whether it moves forward or back. The first
		// call after install always wipes.
		if ((rotateChkData == null)
				|| (rotateChkData.compareTo(currentTime) != 0)) {
			resetPreferences(RotateSP);
			// The marker is recorded after the reset, so it survives until the next change.
			writePreferences(RotateSP, rotateDateRec, currentTime);
			this.rotateChkData = currentTime;
		}
	}

	/**
	 * 儲存資料到輪替共用儲存檔案(多筆比對),<br>
	 * 如果在比對結果相同中時會將資料附加到檔案上<br>
	 * <br>
	 * 比對方式:<br>
	 * 如果key值已經存在，會判斷是否上一次記載的清檔時間 ＝＝ 這一次傳入的清檔時間<br>
	 * 如果時間相同則將這一筆資料append到前一筆，若不同則直接儲存<br>
	 * 
	 * @param currentDate
	 *            the current date
	 * @param key
	 *            the key
	 * @param appendData
	 *            the append data
	 * @param delimiter
	 *            the delimiter
	 * @throws Exception
	 *             the exception
	 */
	public void writeCommonRotateAppendData(String currentDate, String key,
			String appendData, String delimiter) throws Exception {

		// Throws if the current client is not registered
		if (!isClientExist())
			throw new FileManagerException("不合法或未知的使用者 ID嘗試寫入資料...");
		// Cleaning first means appended data never joins a value from the previous period.
		// Example: old "a", delimiter ",", append "b" gives "a,b".
		rotateFileCleanCheck(currentDate);
		String oldData = readCommonRotateData(key);
		DebugLog.info(TAG, "Read data for key : ", key, ", data : ", oldData);
		if (oldData == null)
			writePreferences(RotateSP, key, appendData);
		else
			writePreferences(RotateSP, key, oldData + delimiter + appendData);
	}

	/**
	 * 儲存資料到輪替共用儲存檔案<br>
	 * 若上一次記載的清檔時間與這一次傳入的清檔時間不同，會先清除輪替檔案<br>
	 * 
	 * @param currentDate
	 *            the current date
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @throws Exception
	 *             the exception
	 */
	public void writeCommonRotateData(String currentDate, String key,
			String value) throws Exception {
		rotateFileCleanCheck(currentDate);
		writePreferences(RotateSP, key, value);
	}

	/**
	 * 儲存資料到永久儲存檔案<br>
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @throws Exception
	 *             the exception
	 */
	public void writePersistenceData(String key, String value) throws Exception {
		writePreferences(PersistenceSP, key, value);
	}

	/**
	 * 儲存資料到輪替個人儲存檔案(多筆比對)<br>
	 * 如果在比對結果相同中時會將資料附加到檔案上<br>
	 * <br>
	 * 若未事先記錄使用者，會拋出未知或未授權使用者例外.<br>
	 * 
	 * @param currentDate
	 *            the current date
	 * @param key
	 *            the key
	 * @param appendData
	 *            the append data
	 * @param delimiter
	 *            the delimiter
	 * @throws Exception
	 *             the exception
	 */
	public void writePrivateRotateAppendData(String currentDate, String key,
			String appendData, String delimiter) throws Exception {

		// Throws if the current client is not registered
		if (!isClientExist())
			throw new FileManagerException("不合法或未知的使用者 ID嘗試寫入資料...");
		// The reset inside the clean check re-registers the current client, so the read below
		// still passes the client check.
		rotateFileCleanCheck(currentDate);
		String oldData = readPrivateRotateData(key);
		DebugLog.info(TAG, "Load data for key : ", key, ", data : ", oldData);
		if (oldData == null)
			writePreferences(currentClientId, key, appendData);
		else
			writePreferences(currentClientId, key, oldData + delimiter
					+ appendData);
	}

	/**
	 * 儲存資料到輪替個人儲存檔案<br>
	 * 若未事先記錄使用者，會拋出未知或未授權使用者例外.
	 * 
	 * @param currentDate
	 *            the current date
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @throws Exception
	 *             the exception
	 */
	public void writePrivateRotateData(String currentDate, String key,
			String value) throws Exception {
		if (!isClientExist())
			throw new FileManagerException("不合法或未知的使用者 ID嘗試寫入資料...");
		rotateFileCleanCheck(currentDate);
		writePreferences(currentClientId, key, value);

	}

	/**
	 * 儲存資料到暫存檔案<br>
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @throws Exception
	 *             the exception
	 */
	public void writeTempData(String key, String value) throws Exception {
		writePreferences(TempSP, key, value);
	}
}
