// Stands in for the trading backend's login service: the user table (the "users" of the data file) and the tokens it
// issues at login (CORE000/CFUN000000.json with the app's hashing: pass = md5(password) as lower-case hex, as
// com.lorvino.common.CommonUtils.md5 writes it) and drops at logout (StkQry/Logout). Orders are accepted only with a
// live token, for an account of the token's user.
package standin.backend;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

import com.google.gson.*;

final class Accounts {

  /** One user of the table. The accounts are one comma-separated text, as LoginPaket.accounts carries them. */
  static final class User {
    String uid, password, accounts, channelId, clientID, quoteFutType, userType, index;

    List<String> accountList() {
      return Arrays.asList(accounts.split(","));
    }
  }

  final Map<String, User> users = new LinkedHashMap<>();
  /** Live tokens: token -> user. A user may hold several (one per login). */
  final Map<String, User> tokens = new HashMap<>();
  private final SecureRandom random = new SecureRandom();

  static Accounts load(Path file) throws IOException {
    Accounts a = new Accounts();
    JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    if (root.has("users")) for (JsonElement e : root.getAsJsonArray("users")) {
      User u = new Gson().fromJson(e, User.class);
      a.users.put(u.uid.toUpperCase(Locale.ROOT), u);
    }
    return a;
  }

  static String md5(String s) {
    try {
      byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, d));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The user whose password hashes to pass, or null. */
  User check(String uid, String pass) {
    User u = uid == null ? null : users.get(uid.toUpperCase(Locale.ROOT));
    return u != null && md5(u.password).equalsIgnoreCase(pass == null ? "" : pass) ? u : null;
  }

  User user(String uid) {
    return uid == null ? null : users.get(uid.toUpperCase(Locale.ROOT));
  }

  /** Issues a new token for the user. */
  String issue(User u) {
    String token = String.format("%032x", new BigInteger(128, random));
    tokens.put(token, u);
    return token;
  }

  User byToken(String token) {
    return token == null ? null : tokens.get(token);
  }

  /** Drops the token; true when it was live. */
  boolean drop(String token) {
    return token != null && tokens.remove(token) != null;
  }

  /** The user's full account that the header's branch_id + cust_id name, or null when the user has none such. */
  static String account(User u, String branchId, String custId) {
    String acc = (branchId == null ? "" : branchId) + (custId == null ? "" : custId);
    return u != null && !acc.isEmpty() && u.accountList().contains(acc) ? acc : null;
  }

  /** LoginPaket: what the app keeps of a login (token, accounts, MQTT client id, channel, quote route). */
  static JsonObject loginBody(User u, String token) {
    Date now = new Date(), expire = new Date(now.getTime() + 24L * 3600 * 1000);
    JsonObject profile = BackendServer.json("index", u.index == null ? "Index" : u.index, "app_seq", new JsonArray(), "favorites", new JsonArray());
    return BackendServer.json("userProfile", profile, "token", token, "clientID", u.clientID, "channelId", u.channelId,
        "quoteFutType", u.quoteFutType, "userType", u.userType, "accounts", u.accounts, "actnoConds", new JsonObject(),
        "date", new SimpleDateFormat("yyyyMMdd").format(now), "loginTime", new SimpleDateFormat("yyyyMMddHHmmss").format(now),
        "expireDate", new SimpleDateFormat("yyyyMMdd").format(expire), "expireTime", new SimpleDateFormat("HHmmss").format(expire));
  }
}
