/*
 * Stand-in for the ad service, which is not rebuilt here: it only logs the
 * finished pages that it is given.
 */
package com.base.views.tools;

import android.content.Context;
import android.util.Log;

import com.base.views.GLCWebview;

public final class AdReporter
{
	private static final AdReporter instance = new AdReporter();
	
	public static AdReporter getInstance()
	{
		return instance;
	}
	
	public void onPageFinished(Context context, GLCWebview view, String url)
	{
		Log.i("AdReporter", "page finished: " + url);
	}
}
