/*
 * Builds the clients a GLCWebview uses: a HeaderWebViewClient for page events and a chrome client
 * that passes progress and title changes straight to the same GLCWebview, and reports the running
 * SDK level.
 */
package com.base.views;

import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebViewHelper
{
	public static int getSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}
	
	public static WebViewClient createWebViewClient(GLCWebview webView)
	{
		// A new client, and so a new empty header map, on every call.
		return new HeaderWebViewClient(webView);
	}
	
	public static WebChromeClient createWebChromeClient(final GLCWebview webView)
	{
		return new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				webView.onProgressChanged(view, progress);
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				webView.onReceivedTitle(view, title);
			}
		};
	}
}
