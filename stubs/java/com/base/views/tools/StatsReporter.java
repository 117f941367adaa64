/*
 * Stand-in for the stats service, which is not rebuilt here: it only logs the
 * finished pages that it is given.
 */
package com.base.views.tools;

import android.util.Log;

import com.base.views.GLCWebview;

public final class StatsReporter
{
	private static final StatsReporter instance = new StatsReporter();
	
	public static StatsReporter getInstance()
	{
		return instance;
	}
	
	public void onPageFinished(GLCWebview view, String url)
	{
		Log.i("StatsReporter", "page finished: " + url);
	}
}
