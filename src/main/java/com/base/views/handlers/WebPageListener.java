/*
 * Receives a page's load start, finish and error events, and supplies the Context those events
 * belong to.
 */
package com.base.views.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

public interface WebPageListener
{
	public abstract void onPageStarted(WebView view, String url, Bitmap favicon);
	public abstract void onPageFinished(WebView view, String url);
	public abstract void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl);
	public abstract Context getContext();
	
}
