/*
 * Static helpers for the mission code: SHA-1 hashing to lowercase hex, flag-gated error logging, a
 * check for an installed package, and a device identifier read from telephony with a Wi-Fi MAC
 * fallback.
 */
package com.dalvevio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");

        byte[] sha1hash;
        // ISO-8859-1 gives one byte per char, so text.length() equals the byte count; chars
        // outside Latin-1 become '?' before hashing.
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }
    
    /**
     * Writes each byte as two lowercase hex digits, high nibble first; the do-while runs twice per
     * byte, so a 20-byte digest yields 40 characters.
     */
    private static String convertToHex(byte[] data) { 
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // The byte is sign-extended to int before the shift, and the mask keeps only the high
            // nibble; for example, (byte) 0xA3 gives 0xA, and the second pass gives 3.
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }    	
	
	public static void displayMessage(String message, Boolean showDebugLog) {
		
		// The Boolean is unboxed here, so passing null throws NullPointerException.
		if( showDebugLog ) {
		    Log.e("DalveVioConnect", "----------------------------------------");
		    Log.e("DalveVioConnect", message);
		    Log.e("DalveVioConnect", "----------------------------------------");
		}
	}
	
	/**
	 * Returns true when the package manager knows the package and false only on
	 * NameNotFoundException.
	 */
	public static Boolean doesPackageExist(String targetPackage, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
		    pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);		    
		         
		} catch (PackageManager.NameNotFoundException e) {
		    return false;
		}
		return true;
		
	}
	
	public static String getDeviceID(Context context) {

		// Get Device IMEI
		TelephonyManager tManager = (TelephonyManager) context.getApplicationContext().getSystemService( Context.TELEPHONY_SERVICE);
		String deviceID = tManager.getDeviceId();
		
		//If IMEI is invalid, then use WIFI Mac Address
		if (deviceID == null || deviceID.equals("") || deviceID.equals("null") || deviceID.equals("NULL")) {
			deviceID = "";
			// Any exception during the Wi-Fi lookup is swallowed and leaves the result empty,
			// which callers treat as having no identifier.
			try {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wInfo = wifiManager.getConnectionInfo();
				deviceID = wInfo.getMacAddress();
				if (deviceID == null)
					deviceID = "";
			} catch (Exception ex) {

			}
		} 

		return deviceID;
	}	
	
}
