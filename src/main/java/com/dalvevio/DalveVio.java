/*
 * Holds process-wide state for mission submissions. Initialize must run first and stores the
 * application context, the debug and test-server flags, and the app's private SharedPreferences in
 * static fields. Connect.SubmitMissionComplete checks that a verify file named from the SHA-1 of
 * the mission key exists on external storage and that the mission is not already marked connected,
 * then starts a DalveVio_SubmitRequest_10 that posts the file's contents. On success the request
 * marks the mission connected in the same preferences, and later submissions for that key return
 * false.
 */
package com.dalvevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public final class DalveVio {

	/**
	 * Holds the application context taken from the caller, not the caller's own context.
	 */
	static Context Context;
	static SharedPreferences preferences;
	/**
	 * Set by Initialize; each call replaces the instance and overwrites all the static fields.
	 */
	static DalveVio freemycardinstance = null;
	static Boolean showDebugLog = false;
	static Boolean isTestServer = true;

	private DalveVio(Context context) {
		this(context, false, true);

	}

	private DalveVio(Context context, Boolean showDebugLog,
			Boolean isTestServer) {
		Context = context.getApplicationContext();
		DalveVio.showDebugLog = showDebugLog;
		DalveVio.isTestServer = isTestServer;
		// The preferences file is named after the package, the same file DalveVio_SubmitRequest_10
		// opens, so both see the same connected flags.
		preferences = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);

	}

	public static DalveVio getDalveVioInstance() {

		// Returns null, logging an error only when debug output is on, if Initialize has not run;
		// callers must check for null.
		if (freemycardinstance == null) {
			Utils.displayMessage("ERROR -- call Initialize() first",
					showDebugLog);
		}
		return freemycardinstance;

	}

	public static boolean Initialize(Context context, Boolean showDebugLog,
			Boolean isTestServer) {
		try {
			freemycardinstance = new DalveVio(context, showDebugLog,
					isTestServer);

		} catch (Exception ex) {

			Utils.displayMessage("Initialize - Initialize Failed: Exception: "
					+ ex.getMessage(), showDebugLog);
			return false;
		}
		Utils.displayMessage("Initialize - Successfully Initialized!",
				showDebugLog);
		return true;

	}

	public static class Connect {
    
		public static boolean SubmitMissionComplete(Context context, String missionKey, String securityKey, DalveVioNotifier notifier) {
	  	
			// Checks the singleton rather than preferences, since preferences is only set once
			// Initialize succeeds.
			if( DalveVio.freemycardinstance == null ) {
					 Utils.displayMessage("ERROR -- call Initialize() first", DalveVio.showDebugLog);
					 return false;
			 }
		 
			//Make sure we have not connected in the past
			String connected = DalveVio.preferences.getString("DalveVioConnected"+missionKey, "NO");
		
			Boolean hasConnected = false;
			if(connected.equals("YES")){
				hasConnected = true;
			}
  	
			//Verify that the verify file is there
			File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +"/DalveVio/data/");
			if( !folder.exists() ) {
	           folder.mkdirs();
			}
		
		
			String hashString = "";
			try {
				hashString = Utils.SHA1(missionKey);
				// Example: the file name is "mission", then the 40 lowercase hex digits of the
				// key's SHA-1, then ".dat".
				hashString = "mission"+hashString+".dat";
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
	        File file = new File(folder, hashString);
		
			Boolean hasVerifyFile = false;
			String verifyFileString = "";
	        if (file.exists()) {
	        	try {
	        		FileInputStream fileinputstream = new FileInputStream(file);
	                BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(fileinputstream));

	                String s;
	                while ((s = bufferedreader.readLine()) != null) {
	                	// Lines are joined without separators, so line breaks in the file are
	                	// dropped from the sent value.
	                	verifyFileString += s;
	                }
	                bufferedreader.close();
	                hasVerifyFile = true;

	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
   
	
			 // The file check comes before the connected check, so a missing file is reported even
			 // for an already connected mission.
			 if(!hasVerifyFile) {
				 Utils.displayMessage("ERROR -- VerifyFile does not exist on this device!", DalveVio.showDebugLog);
				 return false;
			 }
		 
			 if(hasConnected) {
				 Utils.displayMessage("ERROR -- DalveVio has already been connected", DalveVio.showDebugLog);
				 return false;
			 }
		
			 // The verify file contents travel as the request's MemberID argument.
			 DalveVio_SubmitRequest_10 request = new DalveVio_SubmitRequest_10( DalveVio.Context, notifier, DalveVio.isTestServer, DalveVio.showDebugLog, missionKey, securityKey, verifyFileString );
			 request.execute();
	  
	  
			 // True only means the request was started; the outcome arrives later through the
			 // notifier.
			 return true;
	  
		}
	
	}

}
