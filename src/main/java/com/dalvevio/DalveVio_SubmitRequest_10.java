/*
 * Runs one mission submission as an AsyncTask. doInBackground builds a JSON object with a device
 * identifier, a SHA-1 token over the mission and security keys, the mission key, the package name
 * and the member id, then posts it as form field "text" to a per-mission endpoint. It keeps the
 * status code and body in fields, with hasError carrying any background failure across.
 * onPostExecute on the main thread reads them: a result of "1" stores the connected flag and calls
 * connectSuccess, and anything else calls connectFailure.
 */
package com.dalvevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DalveVio_SubmitRequest_10 extends AsyncTask<String, Void, Void> {

	
	private Context context;
	private DalveVioNotifier notifier;
	private String serviceDomain;
	private String missionKey;
	private String securityKey;
	private String response;
	private Boolean hasError = false;
	private Boolean showDebugLog = false;
	private SharedPreferences preferences;
	private int StatusCode = 0;
	private String MemberID;
	
	/**
	 * The endpoint is fixed here: the test base comes from the "dalvevio.testserver" system
	 * property with a built-in default, otherwise the production base is used, with /api/sdk/ and
	 * the mission key appended.
	 */
	public DalveVio_SubmitRequest_10( Context context, DalveVioNotifier notifier, Boolean isTestServer, Boolean showDebugLog, String missionKey, String securityKey, String MemberID ) {
		this.context = context;
		this.notifier = notifier;
		this.missionKey = missionKey;
		this.securityKey = securityKey;
		this.showDebugLog = showDebugLog;
		this.MemberID = MemberID;
		
		preferences = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
		
		if(isTestServer) {
		   this.serviceDomain = System.getProperty("dalvevio.testserver", "https://devapi.mission.example")+"/api/sdk/"+missionKey;
		} else {
			this.serviceDomain = "https://api.mission.example/api/sdk/"+missionKey;
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Gives 3 seconds to connect and 20 seconds to wait for data.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);	
	
		HttpClient client = new DefaultHttpClient(httpParameters);

	    HttpPost httpPost = new HttpPost( this.serviceDomain );
		
	
		//Hash Security Key + Mission Key
		String hashString = "security"+missionKey+securityKey+"valid";
		
		//Generate hashed key
		String encryption = "";
		try {
			// Example: mission key "m1" and security key "s1" hash the string "securitym1s1valid".
			encryption = Utils.SHA1(hashString);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		JSONObject obj = new JSONObject();
        try {
        	//Use device's IMEI, or the Wi-Fi MAC address if there is none
            obj.put("imei", Utils.getDeviceID(context));
            obj.put("encryption", encryption);
            obj.put("missionkey", missionKey);
            obj.put("packagename", context.getPackageName() );            
            obj.put("memberid", MemberID);        
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
		
        // The device id is checked only after the JSON is built; an empty id sets hasError and
        // returns before any request is made.
        if (Utils.getDeviceID(context).equals("")) {
			
			hasError = true;
			
			if(showDebugLog)
			    Log.e("DalveVioConnect", "Failed: No Mac Address!");
			return null;
		}
               
        
        try {
           List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
           nameValuePairs.add( new BasicNameValuePair("text", obj.toString() ) );
 		
           httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));	
 		
           HttpResponse response = client.execute(httpPost);
 		
           HttpEntity respEntity = response.getEntity();
 		        	
           //Save status code in a global
           StatusCode = response.getStatusLine().getStatusCode();
 		        	
           //Save response to global response string
           this.response = EntityUtils.toString(respEntity);
        
 		
		} catch (ClientProtocolException e) {
			// Every caught failure sets hasError, which sends onPostExecute straight to
			// connectFailure.
			hasError = true;
			e.printStackTrace();
		} catch (IOException e) {
			hasError = true;
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			hasError = true;
			e.printStackTrace();
		}
		
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void params) {
		
		if( hasError == false ) {
    		
    		try {
				JSONObject json = new JSONObject(response);
				
				// The result is compared as the string "1"; a missing key throws JSONException and
				// ends in connectFailure.
				if ( json.getString("result").equals("1"))
			   {
			     if( showDebugLog )
			        Log.e("DalveVioConnect", "Connected to DalveVio, MissionKey + SecurityKey Accepted, Mission Accomplished");
			     // commit writes synchronously before the notifier runs, so the flag is already
			     // saved when connectSuccess is called.
			     preferences.edit().putString("DalveVioConnected"+missionKey, "YES").commit();					    
			     notifier.connectSuccess();
				   
			   } else {
			   	
				  String errorMessage = json.getString("errormsg");
					
				  if( errorMessage != null ) {	
			          if( showDebugLog )
				        Log.e("DalveVioConnect", "Failed: "+errorMessage);
				  } else {
				    if( showDebugLog )
						Log.e("DalveVioConnect", "Failed: Other Issue");
				  }
				  
				  notifier.connectFailure();
			   }
				
			} catch (JSONException e) {
				e.printStackTrace();
				if( showDebugLog )
				     Log.e("DalveVioConnect", "Failed: Please Check Print Stack Trace");
				if( showDebugLog )
				     Log.e("DalveVioConnect", "Error Status Code: "+StatusCode);
				notifier.connectFailure();
				
			}			
    	} else {
    		if( showDebugLog )
                Log.e("DalveVioConnect", "Failed: Please Check Print Stack Trace");
    		notifier.connectFailure();
    	}

	}

}
