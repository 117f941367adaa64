package com.dalvevio;

import android.content.Context;
import android.content.SharedPreferences;

public final class DalveVio {

	static Context Context;
	static SharedPreferences preferences;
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
		preferences = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);

	}

	public static DalveVio getDalveVioInstance() {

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

}
