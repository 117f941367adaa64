/*
 * Hands every download the web view starts to another app by opening its URL with a view intent,
 * started through the web view's context.
 */
package com.base.views;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

public class DownloadHandler implements DownloadListener
{
	private final GLCWebview webView;
	
	public DownloadHandler(GLCWebview webView)
	{
		this.webView = webView;
	}
	
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength)
	{
		try
		{
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			
			// Needed because the context need not be an Activity, and starting an activity from
			// any other context without this flag throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			webView.getContext().startActivity(intent);
		}
		catch (Throwable e)
		{
			// A URL no installed app can open throws here; the error is only printed and the
			// download is dropped.
			e.printStackTrace();
		}
	}
}
