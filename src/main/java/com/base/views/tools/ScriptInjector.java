/*
 * Runs a JavaScript file from the app's assets in a web view by reading it whole and loading it as
 * a javascript: URL.
 */
package com.base.views.tools;

import android.content.Context;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class ScriptInjector
{
	// the hook names a script among the app's assets
	public static void inject(Context context, WebView view, String hook)
			throws IOException
	{
		// A hook that names no asset makes open throw IOException here, before anything is read or
		// loaded.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open(hook), "UTF-8"));
		final StringBuilder script = new StringBuilder();
		
		try
		{
			String line;
			
			// Every line gets a newline back, so a one-line asset holding document.title =
			// "hooked"; becomes javascript:document.title = "hooked"; followed by a newline.
			while ((line = reader.readLine()) != null)
				script.append(line).append('\n');
		}
		finally
		{
			// Closes the reader even when a read fails; the script is then never loaded.
			reader.close();
		}
		
		view.loadUrl("javascript:" + script);
	}
}
