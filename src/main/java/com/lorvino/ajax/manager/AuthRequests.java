/*
 * Sends the account requests (login, full login, bound-user login and logout) as Retrofit calls
 * built from a RestManager, and routes each reply either to LoginManager or to a Cordova
 * CallbackContext. Both login variants first take a SHA-256 fingerprint of the app's signing
 * certificate and format it as colon-separated upper-case hex. The APP_HEX config entry can
 * replace that fingerprint, and the Base64 of the result is sent with the credentials. Requests
 * run asynchronously through TaskRestCallback, whose onSuccess and onError overrides turn the raw
 * string reply into a login result or a JSON payload. Header values such as source and appVersion
 * come from the map held by the application's AjaxServiceManager.
 */
package com.lorvino.ajax.manager;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lorvino.common.CommonUtils;
import com.lorvino.local.R;
import com.lorvino.login.LoginManager;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.ajax.AjaxBasePacket;
import com.lorvino.pkt.ajax.LoginPaket;
import com.lorvino.pkt.mqtt.request.LogoutPacket;
import com.lorvino.pkt.mqtt.response.ServiceResponse;
import com.lorvino.pkt.mqtt.response.ServiceResponseData;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import app.core.MasterApplication;
import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Call;

public class AuthRequests {
    /**
     * Goes through the application's AjaxServiceManager each time, so the token entry is rewritten
     * on every lookup.
     */
    private HashMap<String, String> getHeaders() {
        return ((MasterApplication) BaseApplication.getInstance()).getAjaxManager().getAuthHeaders();
    }

    /**
     * Any exception thrown while building the fingerprint or the request, such as a missing
     * package or an empty signature array, is reported as onLoginFail with an empty message; the
     * server's reply arrives later through the callback below.
     */
    void login(RestManager restManager, String enAccount, String enPwd, String enPin)
    {
        try {
            @SuppressLint("PackageManagerGetSignatures")
            PackageInfo packageInfo = BaseApplication.getInstance().getPackageManager().getPackageInfo(BaseApplication.getInstance().getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                return;
            }
            Signature[] signs = packageInfo.signatures;
            // Only the first signing certificate is fingerprinted.
            Signature sign = signs[0];
            byte[] sigBytes = sign.toByteArray();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(sigBytes);
            CertificateFactory certficateFactory = CertificateFactory.getInstance("X509");
            if (certficateFactory==null) {
                return;
            }
            X509Certificate cert = (X509Certificate) certficateFactory.generateCertificate(inputStream);
            if (cert == null) {
                return;
            }
            // The digest covers the full DER encoding of the certificate, and SHA-256 yields 32
            // bytes.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] publicKey = md.digest(cert.getEncoded());
            StringBuilder hexString = new StringBuilder(publicKey.length * 2);
            String a;
            String b;
            // Formats each byte as two upper-case hex digits joined by colons. Integer.toHexString
            // sign-extends negative bytes, so -1 gives ffffffff and only the last two characters,
            // FF, are kept, while 10 gives a, which is padded to 0A. The 32 bytes produce 32 pairs
            // and 31 colons, 95 characters in all.
            for (int i = 0; i < publicKey.length; i++) {
                a = Integer.toHexString(publicKey[i]);
                b = a.length() == 1 ? "0" + a : a;
                b = b.length() > 2 ? b.substring(b.length() - 2, b.length()) : b;
                hexString.append(b.toUpperCase());
                if (i < publicKey.length - 1) {
                    hexString.append(':');
                }
            }
            if (TextUtils.isEmpty(hexString)) {
                return;
            }

            // the config value overrides the signing certificate fingerprint unless it is left as the key itself
            a = restManager.getConfigParam("APP_HEX");
            b = "APP_HEX".equals(a) ? hexString.toString() : a;
            // NO_WRAP keeps the Base64 text on one line, since it is sent as a single request
            // field.
            String c = Base64.encodeToString(b.getBytes("UTF-8"),Base64.NO_WRAP);
            if (TextUtils.isEmpty(c)) {
                return;
            }

            String deviceId = ((MasterApplication)BaseApplication.getInstance()).getAjaxManager().getDeviceId();
            // The password is sent as an MD5 hash, and the token as the MD5 of the account
            // followed by the unhashed password.
            String password = CommonUtils.md5(enPwd);
            String token = CommonUtils.md5(enAccount+enPwd);
            // The unhashed credentials travel with the call so that the success handler can hand
            // them to LoginManager.
            LoginArgs args = new LoginArgs(enAccount, enPwd, enPin);
            // The appVersion and source values come from the header map, the os field is android
            // and one field is sent empty.
            restManager.getRetrofit().create(AccountApi.class)
                    .login(getHeaders().get("appVersion"), getHeaders().get("source"), enAccount, password, token, deviceId, "android", "", c)
                    .enqueue(new TaskRestCallback<String, LoginArgs>(restManager, "login", args) {
                        @Override
                        public void onError(Throwable e, LoginArgs args) {
                            String errMsg = e.getMessage();
                            if (TextUtils.isEmpty(errMsg)) {
                                BaseApplication.getInstance().getModule(LoginManager.class).onLoginFail("");
                            }else {
                                BaseApplication.getInstance().getModule(LoginManager.class).onLoginFail(errMsg);
                            }
                        }

                        @Override
                        public void onSuccess(String responseBody, LoginArgs args) {
                            AjaxBasePacket<LoginPaket, Object> packet = null;
                            try {
                                // Parses the body as a typed login packet and keeps the raw text
                                // alongside it in m_RawData; Gson returns null for an empty body,
                                // which sends control to the fallback branch below.
                                packet = restManager.getGson().fromJson(responseBody, new TypeToken<AjaxBasePacket<LoginPaket, Object>>(){}.getType());
                                if (packet != null) {
                                    packet.m_RawData = responseBody;
                                }
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                            if (packet != null) {
                                BaseApplication.getInstance().getModule(LoginManager.class).handleLoginResponse(packet , args.account, args.password, args.pin);
                            }
                            else {
                                // Fallback when no typed packet came back: the body is parsed
                                // again with untyped data just to reach serviceResponse.msg, which
                                // becomes the failure reason; every other outcome fails with an
                                // empty reason.
                                AjaxBasePacket<Object, Object> rb = null;
                                try {
                                    rb = restManager.getGson().fromJson(responseBody, new TypeToken<AjaxBasePacket<Object, Object>>(){}.getType());
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                                if (rb == null || rb.serviceResponse == null) {
                                    BaseApplication.getInstance().getModule(LoginManager.class).onLoginFail("");
                                }
                                else if (rb.serviceResponse.msg != null) {
                                    BaseApplication.getInstance().getModule(LoginManager.class).onLoginFail(rb.serviceResponse.msg);
                                }
                                else {
                                    BaseApplication.getInstance().getModule(LoginManager.class).onLoginFail("");
                                }
                            }
                        }
            });
        }

        catch(Exception e) {
            BaseApplication.getInstance().getModule(LoginManager.class).onLoginFail("");
        }

    }



    /**
     * Takes all request fields from the caller instead of the header map and session, and reports
     * back only through callbackContext; an exception before the request is queued yields a code
     * 99-999 error carrying the network_timeout text, like a failed request.
     */
    void loginFull(RestManager restManager, String appVersion, String deviceId, String os, String account, String password, String type, String pinCode, String token, CallbackContext callbackContext)
    {
        try {
            @SuppressLint("PackageManagerGetSignatures")
            PackageInfo packageInfo = BaseApplication.getInstance().getPackageManager().getPackageInfo(BaseApplication.getInstance().getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                return;
            }
            Signature[] signs = packageInfo.signatures;
            Signature sign = signs[0];
            byte[] sigBytes = sign.toByteArray();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(sigBytes);
            CertificateFactory certficateFactory = CertificateFactory.getInstance("X509");
            if (certficateFactory==null) {
                return;
            }
            X509Certificate cert = (X509Certificate) certficateFactory.generateCertificate(inputStream);
            if (cert == null) {
                return;
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] publicKey = md.digest(cert.getEncoded());
            StringBuilder hexString = new StringBuilder(publicKey.length * 2);
            String a;
            String b;
            for (int i = 0; i < publicKey.length; i++) {
                a = Integer.toHexString(publicKey[i]);
                b = a.length() == 1 ? "0" + a : a;
                b = b.length() > 2 ? b.substring(b.length() - 2, b.length()) : b;
                hexString.append(b.toUpperCase());
                if (i < publicKey.length - 1) {
                    hexString.append(':');
                }
            }
            if (TextUtils.isEmpty(hexString)) {
                return;
            }

            // The encoded value c is computed here exactly as in login.
            a = restManager.getConfigParam("APP_HEX");
            b = "APP_HEX".equals(a) ? hexString.toString() : a;
            String c = Base64.encodeToString(b.getBytes("UTF-8"),Base64.NO_WRAP);
            if (TextUtils.isEmpty(c)) {
                return;
            }

            // The caller's values are passed straight through, and the reply or error goes to
            // callbackContext.
            restManager.getRetrofit().create(AccountApi.class)
                    .login(appVersion, deviceId, type, pinCode, token, account, os, password, c)
                    .enqueue(new TaskRestCallback<String, CallbackContext>(restManager, "login", callbackContext) {
                        @Override
                        public void onError(Throwable e, CallbackContext callbackContext) {

                            String errMsg = e.getMessage();
                            // A missing message, or the marker text network timeout retry, is
                            // replaced by the localized network_timeout string.
                            if ((TextUtils.isEmpty(errMsg)) || ("network timeout retry".equals(errMsg))) {
                                errMsg = BaseApplication.getInstance().getString(R.string.network_timeout);
                            }

                            // Wraps the message in a ServiceResponse with code 99-999, serializes
                            // it with the client's Gson and parses it again as a JSONObject, so
                            // the caller receives a JSON object instead of a string.
                            ServiceResponse serviceResponse = new ServiceResponse();
                            ServiceResponseData serviceResponseData = new ServiceResponseData();
                            serviceResponse.serviceResponse = serviceResponseData;
                            serviceResponseData.code = "99-999";
                            serviceResponseData.msg = errMsg;

                            try{

                                String eStr = restManager.getGson().toJson(serviceResponse);
                                JSONObject eJsonObj = new JSONObject(eStr);
                                callbackContext.error(eJsonObj);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(String responseBody, CallbackContext callbackContext) {

                            try
                            {
                                // A body that is not a JSON object is passed to onError with an
                                // empty Throwable, whose null message becomes the network_timeout
                                // text.
                                JSONObject retObj = new JSONObject(responseBody);
                                callbackContext.success(retObj);
                            }catch(Exception ex) {

                                ex.printStackTrace();
                                onError(new Throwable(), callbackContext);
                            }

                        }
                    });
        }
        catch(Exception e)
        {
            // Builds a serviceResponse object with code 99-999 and the network_timeout text
            // directly with JSONObject.
            try {
                callbackContext.error(new JSONObject().put("serviceResponse", new JSONObject().put("code", "99-999")
                        .put("msg", BaseApplication.getInstance().getString(R.string.network_timeout))));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Sends the account and token to the bindCertificate endpoint; transport failures and replies
     * that are not JSON both reach the caller as the plain network_timeout string, not as a JSON
     * object.
     */
    void loginForBoundUser(RestManager restManager, String account, String token, CallbackContext callbackContext) {
        Call<String> call = restManager.getRetrofit().create(AccountApi.class)
                .bindCertificate(account, token);
        call.enqueue(new TaskRestCallback<String,CallbackContext>(restManager, "loginForBoundUser", callbackContext) {
            @Override
            public void onError(Throwable e, CallbackContext callbackContext) {
                callbackContext.error(BaseApplication.getInstance().getString(R.string.network_timeout));
            }

            @Override
            public void onSuccess(String responseBody, CallbackContext callbackContext) {
                try {
                    callbackContext.success(new JSONObject(responseBody));
                } catch (JSONException e) {
                    callbackContext.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                }
            }
        });
    }

    /**
     * Posts the prepared LogoutPacket; a JSON reply goes to callbackContext.success as a
     * JSONObject, and errors are handled as in loginForBoundUser.
     */
    void logout(RestManager restManager, LogoutPacket l, CallbackContext callbackContext) {
        Call<String> call = restManager.getRetrofit().create(AccountApi.class)
                .logout(l);
        call.enqueue(new TaskRestCallback<String,CallbackContext>(restManager, "logout", callbackContext) {
            @Override
            public void onError(Throwable e, CallbackContext callbackContext) {
                callbackContext.error(BaseApplication.getInstance().getString(R.string.network_timeout));
            }

            @Override
            public void onSuccess(String responseBody, CallbackContext callbackContext) {
                try {
                    callbackContext.success(new JSONObject(responseBody));
                } catch (JSONException e) {
                    callbackContext.error(BaseApplication.getInstance().getString(R.string.network_timeout));
                }
            }
        });
    }

    /**
     * Carries the unhashed account, password and pin from login to its success handler, which
     * passes them to LoginManager.handleLoginResponse.
     */
    private class LoginArgs {
        String account;
        String password;
        String pin;

        LoginArgs(String account, String password, String pin) {
            this.account = account;
            this.password = password;
            this.pin = pin;
        }
    }
}
