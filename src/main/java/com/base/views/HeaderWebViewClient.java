/*
 * Web view client that forwards page start, finish and error callbacks unchanged to the GLCWebview
 * it was built for, and holds a map of extra request headers that others fill in.
 */
package com.base.views;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class HeaderWebViewClient extends WebViewClient
{
	private final GLCWebview webView;
	/**
	 * Starts empty and is handed out as the same live map by getHeaders, so headers put into it
	 * later are seen by anything that reads it afterwards.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();
	
	public HeaderWebViewClient(GLCWebview webView)
	{
		this.webView = webView;
	}
	
	public Map<String, String> getHeaders()
	{
		return headers;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		webView.onPageStarted(view, url, favicon);
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		webView.onPageFinished(view, url);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl)
	{
		webView.onReceivedError(view, errorCode, description, failingUrl);
	}
}
