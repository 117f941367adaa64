/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.base.util;

import android.util.Log;

public final class Logger
{
	private static final String TAG = "GLCWebview";
	
	public static void debug(String message)
	{
		Log.d(TAG, message);
	}
}
