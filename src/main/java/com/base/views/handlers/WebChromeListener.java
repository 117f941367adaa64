/*
 * Receives a page's loading progress and its title as the web view reports them.
 */
package com.base.views.handlers;

import android.webkit.WebView;

public interface WebChromeListener
{
	public abstract void onProgressChanged(WebView view, int progress);
	public abstract void onReceivedTitle(WebView view, String title);
	
}
