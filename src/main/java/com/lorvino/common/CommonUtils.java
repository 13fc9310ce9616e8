/*
 * Static helpers for number and string formatting, dp and sp conversion, state-dependent colors
 * and drawables, text fitting, device identification and MD5 hashing. Most resource lookups go
 * through the BaseApplication singleton, so that instance must exist before these helpers are
 * called, and getDeviceId2 also needs a current activity. formatThousands and countDecimalPlaces
 * catch their own exceptions and fall back to the unchanged input or to zero.
 */
package com.lorvino.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorvino.mportal.BaseApplication;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

public class CommonUtils 
{
	/**
	 * Matches an anchor tag: group 1 captures the quoted href value and group 2 the link text, and
	 * neither may contain angle brackets.
	 */
	final static Pattern LINK_REGEX = Pattern.compile("<a[^<>]+?href=['\\\"]([^<>'\"]+)['\\\"][^<>]*?>([^<>]*?)</a>");
	
	/**
	 * Appends elements in iteration order with the separator only between them. A null collection
	 * yields an empty string, and a null element is appended as the text "null".
	 */
	public static String join(Collection<String> arr, String separator) {
		StringBuffer strBuf = new StringBuffer("");
	    if (arr != null){
		    int cnt = 0;
		    for (String val : arr) {
		    	cnt++;
		    	if (cnt == 1) {
		    		strBuf.append(val);
		    	} else {
		    		strBuf.append(separator + val);
		    	}
		    }
	    }
	    return strBuf.toString();
	}
	
	/**
	 * Groups the integer part in thousands and keeps everything after it unchanged. For example,
	 * "1234567.89" becomes "1,234,567.89". Without a decimal point the integer part ends after the
	 * last digit, so "1234kg" becomes "1,234kg". The grouping symbol comes from DecimalFormat's
	 * default locale.
	 */
	public static String formatThousands(String input){

		if (!TextUtils.isEmpty(input)) {
			try {
			    String pointStr = "";
			    int pos;
			    // pos ends up at the end of the integer part: the decimal point, or just after the last digit
			    pos = input.lastIndexOf(".");
			    if(pos < 0 ) {
			        for(int i = input.length() - 1; i >= 0; i--)
			            if(input.charAt(i) >= '0' && input.charAt(i) <= '9')
			            {
			                pos = i;
			                break;
			            }
			    } else
			        pos--;
			    // Turns the last integer index into an exclusive split point. With no point and no
			    // digits, pos goes from -1 to 0, the empty integer part fails Long.valueOf, and
			    // the input is returned as is.
			    pos++;
			    pointStr = input.substring(pos);
			    String intStr = input.substring(0, pos);

			    DecimalFormat df = new DecimalFormat("#,###");
			    input = df.format(Long.valueOf(intStr)) + pointStr;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		    return input;
	}

	/**
	 * Scales by densityDpi/160 without rounding, so 10dp on a 480 dpi screen gives 30px.
	 */
	public static float dpToPx(float dp){
	    float px = dp * ( BaseApplication.getInstance().getResources().getDisplayMetrics().densityDpi / 160f);
	    return px;
	}

	/**
	 * scaledDensity includes the user's font scale. Adding 0.5 before truncating rounds positive
	 * values to the nearest pixel: 14sp at scale 3 gives 42.5, which becomes 42.
	 */
	public static int spToPx(float sp) {
	    final float scale = BaseApplication.getInstance().getResources().getDisplayMetrics().scaledDensity;
	    return (int) (sp * scale + 0.5f);
	}
	
	/**
	 * ColorStateList uses the first state set that matches, so order matters. Pressed and enabled
	 * gives pressed; enabled and focused gives focused; any other enabled state gives normal. A
	 * disabled focused view gives focused, a disabled view in a focused window gives unable, and
	 * the empty set gives normal for everything else.
	 */
	public static ColorStateList createColorStateList(int normal, int pressed, int focused, int unable){

		int[] colors = new int[] {pressed, focused, normal, focused, unable, normal};
		int[][] states = new int[6][];
		states[0] = new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled};
		states[1] = new int[] {android.R.attr.state_enabled, android.R.attr.state_focused};
		states[2] = new int[] {android.R.attr.state_enabled};
		states[3] = new int[] {android.R.attr.state_focused};
		states[4] = new int[] {android.R.attr.state_window_focused};
		states[5] = new int[] {};
    return new ColorStateList(states, colors);
	}
	
	/**
	 * Passes normal again as the drawable for the window-focused state.
	 */
	public static StateListDrawable buildStateDrawable(Drawable normal, Drawable pressed, Drawable unable) {
  	return buildStateDrawableWithDefault(normal, pressed, unable, normal);
	}
	
	/**
	 * Uses the same first-match order as createColorStateList. Enabled-and-focused and
	 * disabled-and-focused both draw unable, and a disabled view in a focused window draws
	 * defaultDraw.
	 */
	public static StateListDrawable buildStateDrawableWithDefault(Drawable normal, Drawable pressed, Drawable unable, Drawable defaultDraw){
       StateListDrawable bg = new StateListDrawable();
       bg.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
       bg.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, unable);
       bg.addState(new int[]{android.R.attr.state_enabled}, normal);
       bg.addState(new int[]{android.R.attr.state_focused}, unable);
       bg.addState(new int[]{android.R.attr.state_window_focused}, defaultDraw);
       bg.addState(new int[]{}, normal);
       return bg;
	}
	
  /**
   * First grows a whole-number size until the text is at least width wide. Then it steps down by
   * 0.1 until the text no longer exceeds width. For example, if size 12 is the first too wide, it
   * tries 11.9, 11.8 and so on.
   */
  public static float fitTextSize(String text, float width){
		float result = 0;
		Paint paint = new Paint();
		int textSize = 0;
		do {
			textSize++;
			paint.setTextSize(textSize * 1f);
		} while(paint.measureText(text) < width);
		
		result = textSize * 1f;
		while(paint.measureText(text) > width){
			result -= 0.1f;
			paint.setTextSize(result);
		}
		return result;
	}
   
  /**
   * On API 23 and above it calls the getColor overload that takes a theme, passing null; older
   * versions use the one-argument form.
   */
  public static int getColorCompat(int colorRes){
  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
  	  return BaseApplication.getInstance().getResources().getColor(colorRes, null);
  	} else {
  		return BaseApplication.getInstance().getResources().getColor(colorRes);
  	}
  }
	
	/**
	 * Counts the digits after the point in the plain decimal form. "1.2500" gives 4, or 2 with
	 * trailing zeros stripped, and "1E-3" becomes "0.001" and gives 3. A string with no point,
	 * such as "100" even after stripping, gives 0.
	 */
	public static int countDecimalPlaces(String str, boolean isStripTrailingZeros){
		int dec = 0;
    try {
    	// The input must parse both as a double and as a BigDecimal; if either fails, control goes
    	// to the catch and the result stays 0.
    	Double.valueOf(str); 
  		
    	BigDecimal bigDec = new BigDecimal(str);
      String amt;
      if (isStripTrailingZeros) {
        amt = bigDec.stripTrailingZeros().toPlainString();  
      } else {
      	amt = bigDec.toPlainString();
      }
      
      String [] amtArr = amt.split("[.]");  
      if (amt.contains(".") && amtArr.length != 0) {  
      	// The number of decimals is the total length minus the integer part and the point itself.
      	dec = amt.length() - amt.split("[.]")[0].length() - 1;  
      }
    } catch (Exception e) {
    	e.printStackTrace();
    }
  	return dec;
  }
  
  /**
   * A negative decimalPlaces falls back to 2, and Locale.ENGLISH keeps the point as the separator.
   * (3.14159, 3) gives "3.142" and (2.5, -1) gives "2.50".
   */
  public static String formatDouble(double value, int decimalPlaces) {
  	int dec = 2;
  	if (decimalPlaces >= 0) {
  		dec = decimalPlaces;
  	}
  	return String.format(Locale.ENGLISH, "%1$."+dec+"f", value);
  }
  
  /**
   * Integer division drops the last four digits, so 93015 gives 9.
   */
  public static int getTenThousandsPart(int time){
  	return time/10000;
  }
  
  /**
   * Keeps the last four digits and then takes their upper two: 93015 becomes 3015, then 30.
   */
  public static int getHundredsPart(int time){
  	return time%10000/100;
  }
  
  /**
   * Reads the platform's status_bar_height dimension from the application resources and ignores
   * the context argument. It returns 0 when getIdentifier finds no such resource.
   */
  public static int getStatusBarHeight(Context context) {
  	int result = 0;
  	int resourceId = BaseApplication.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
    	result = BaseApplication.getInstance().getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }
  
  /**
   * Tries each source only when the previous one was empty: the secure ANDROID_ID first, then the
   * telephony device id, then the Wi-Fi MAC address. All three are read through the current
   * activity.
   */
  public static String getDeviceId2() {
  	String uniqueId = Settings.Secure.getString(BaseApplication.getInstance().getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID); 
  	if (TextUtils.isEmpty(uniqueId)) {
  		TelephonyManager telephonyManager = (TelephonyManager) BaseApplication.getInstance().getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE);
  		uniqueId = telephonyManager.getDeviceId();
  	}
  	if (TextUtils.isEmpty(uniqueId)) {
  		uniqueId = ((WifiManager) BaseApplication.getInstance().getCurrentActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
  	}
  	return uniqueId;
  }
  
  /**
   * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
   * characters. It returns an empty string if MD5 is unavailable.
   */
  public static String md5(final String s) {
      final String MD5 = "MD5";
      try {
          // Create MD5 Hash
          MessageDigest digest = java.security.MessageDigest
                  .getInstance(MD5);
          digest.update(s.getBytes());
          byte messageDigest[] = digest.digest();
           
          // Create Hex String
          StringBuffer stringBuffer = new StringBuffer();
          for (byte aMessageDigest : messageDigest) {
              // Masking with 0xFF maps negative bytes to 0–255, so each byte yields at most two
              // hex digits, padded to exactly two below.
              String h = Integer.toHexString(0xFF & aMessageDigest);
              while (h.length() < 2)
                  h = "0" + h;
              stringBuffer.append(h);
          }
          return stringBuffer.toString();
           
      } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
      }
      return "";
  }
  
  /**
   * Builds a DecimalFormat pattern from the number of integer digits: intCnt % 3 leading '#', one
   * ",###" per full group, then a point and decimalPlace zeros. For example, 12345.6 with 2 places
   * has 5 integer digits, which gives "##,###.00" and then "12,345.60".
   */
  public static String formatGrouped(double value, int decimalPlace){
    int intCnt;
  	String strValueJSON = value+"";
  	// Large doubles print in E notation, such as "1.2345678E7", so the exponent is added to the
  	// digits before the point: 7 + 1 gives 8 integer digits.
  	if (strValueJSON.contains("E")) {
      int pow = Integer.parseInt(strValueJSON.split("E")[1]);
	  	intCnt = pow + (value+"").split("[.]")[0].length();
  	} else {
	  	intCnt = (value+"").split("[.]")[0].length();
  	}
    
  	String pattern = "";
		for (int i=0;i<(intCnt%3);i++){
  		pattern = pattern + "#";
		}
  	
  	for (int i=0;i<(intCnt/3);i++){
  		pattern = pattern + (",###");
  	}
  	for (int i=0;i<decimalPlace;i++){
  		if (i == 0) {
  			pattern = pattern + ".";
  		}
  		pattern = pattern + "0";
  	}
  	return new DecimalFormat(pattern).format(value);
  }
  
}
