/*
 * Builds a WebView that acts as its own page and chrome listener. The WebViewHelper clients it
 * installs are built around this object, and its listener methods run optional reporters and
 * scripts before passing each event on to the page and chrome listeners given to the constructor.
 * The constructor applies settings, download handling, clients and the optional JavaScript
 * interface, each in its own try block, so one failure still leaves the others in place. Both
 * loadUrl overloads attach the headers of a HeaderWebViewClient to http(s) loads when one is
 * installed.
 */
package com.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.base.views.handlers.WebChromeListener;
import com.base.views.handlers.WebPageListener;
import com.base.views.tools.AdReporter;
import com.base.views.tools.ScriptInjector;
import com.base.views.tools.StatsReporter;
import com.moreapps.loveye.common.StringTable;

import java.util.Map;

public final class GLCWebview extends WebView implements WebChromeListener,
		WebPageListener
{
	/**
	 * Name that page scripts use to reach jsInterface, taken from StringTable; it is registered
	 * only when option bit 1 is set.
	 */
	static final String jsInterfaceName = StringTable.values[4];
	Object jsInterface;
	/**
	 * Written on every onPageStarted; GLCWebviewPage.getCurrentUrl reads it directly.
	 */
	String currentUrl;
	Context context;
	private WebPageListener pageListener;
	private WebViewClient webViewClient;
	private WebChromeClient webChromeClient;
	/**
	 * Both reporting flags start off and are only switched on by enableStats and enableReport
	 * after construction.
	 */
	private boolean statsEnabled = false;
	private boolean reportEnabled = false;
	/**
	 * The script fields run as javascript: URLs, while the hook fields are handed to
	 * ScriptInjector instead; null disables each one.
	 */
	private String finishedScript;
	private String startedScript = null;
	private String finishedHook;
	private String startedHook = null;
	private WebChromeListener chromeListener;
	
	@SuppressWarnings("deprecation")
	public GLCWebview(Context context, WebPageListener pageListener,
			WebChromeListener chromeListener, Object jsInterface, int options,
			String finishedScript, String finishedHook, String startedScript,
			String startedHook)
	{
		// super(context) must come first; everything after it is wrapped so that any failure is
		// only logged, and the view still exists with whatever was applied up to that point.
		super(context);
		
		try
		{
			this.context = context;
			this.startedScript = startedScript;
			this.startedHook = startedHook;
			this.finishedScript = finishedScript;
			this.finishedHook = finishedHook;
			this.chromeListener = chromeListener;
			this.pageListener = pageListener;
			this.jsInterface = jsInterface;
			
			setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			
			try
			{
				final WebSettings webSettings = getSettings();
				
				webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
				webSettings.setAllowFileAccess(true);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
				
				// option bit 2 turns on zooming, bit 1 the JavaScript interface
				final boolean zoom = (options & 2) != 0;
				
				webSettings.setSupportZoom(zoom);
				webSettings.setBuiltInZoomControls(zoom);
				webSettings.setSavePassword(true);
				webSettings.setSaveFormData(true);
				
				try
				{
					// Database and geolocation storage are gated on ECLAIR and DOM storage on
					// ECLAIR_MR1, each in its own try, so an error in one group leaves the other
					// applied; errors in the version lookup itself are swallowed without logging.
					final int version = WebViewHelper.getSdkVersion();
					
					if (version >= Build.VERSION_CODES.ECLAIR)
					{
						try
						{
							webSettings.setDatabaseEnabled(true);
							// Both stores live under the app's own database directory, in
							// separately named files.
							webSettings.setDatabasePath(context
									.getDatabasePath("webviewDatabase")
									.getAbsolutePath());
							webSettings.setGeolocationEnabled(true);
							webSettings.setGeolocationDatabasePath(context
									.getDatabasePath("webviewGEODatabase")
									.getAbsolutePath());
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
					
					if (version >= Build.VERSION_CODES.ECLAIR_MR1)
					{
						try
						{
							webSettings.setDomStorageEnabled(true);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Throwable e)
				{
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			
			try
			{
				// The download listener is given this view so it can act on it.
				setDownloadListener(new DownloadHandler(this));
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			
			try
			{
				// The helper may return null, and then no client is set and the field stays null,
				// which also turns off the header handling in loadUrl.
				webViewClient = WebViewHelper.createWebViewClient(this);
				
				if (webViewClient != null)
					setWebViewClient(webViewClient);
			}
			catch (Throwable e)
			{
			}
			
			try
			{
				webChromeClient = WebViewHelper.createWebChromeClient(this);
				
				if (webChromeClient != null)
					setWebChromeClient(webChromeClient);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			
			// The bridge is added only when option bit 1 is set and a non-null object was passed;
			// without it, pages see no interface under jsInterfaceName.
			if ((options & 1) != 0)
			{
				if (jsInterface != null)
				{
					try
					{
						addJavascriptInterface(jsInterface, jsInterfaceName);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	public static void noop()
	{
	}
	
	final void enableStats()
	{
		statsEnabled = true;
	}
	
	@Override
	public final void onProgressChanged(WebView view, int progress)
	{
		try
		{
			if (chromeListener != null)
				chromeListener.onProgressChanged(view, progress);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public final void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl)
	{
		try
		{
			if (pageListener != null)
				pageListener.onReceivedError(view, errorCode, description,
						failingUrl);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public final void onPageFinished(WebView view, String url)
	{
		try
		{
			// Order on finish is stats, ad report, finishedScript, finishedHook, and the page
			// listener last, each in its own try so a failing step does not stop the later ones.
			if (statsEnabled)
			{
				StatsReporter.getInstance().onPageFinished(this, url);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		try
		{
			if (reportEnabled)
			{
				AdReporter.getInstance().onPageFinished(context, this, url);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// The javascript: URL goes through the loadUrl override below; because it does not
			// start with "http", it falls straight through to super.loadUrl.
			if (finishedScript != null)
				view.loadUrl("javascript:" + finishedScript);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		try
		{
			if (finishedHook != null)
				ScriptInjector.inject(context, view, finishedHook);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		try
		{
			if (pageListener != null)
				pageListener.onPageFinished(view, url);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// Recorded outside the try, so the URL is kept even if a listener or script step throws.
		currentUrl = url;
		
		try
		{
			// On start the listener is told first and the scripts run afterwards, the reverse of
			// onPageFinished.
			if (pageListener != null)
				pageListener.onPageStarted(view, url, favicon);
			
			try
			{
				if (startedScript != null)
					view.loadUrl("javascript:" + startedScript);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			
			try
			{
				if (startedHook != null)
					ScriptInjector.inject(context, view, startedHook);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	final void enableReport()
	{
		reportEnabled = true;
	}
	
	@Override
	public final void onReceivedTitle(WebView view, String title)
	{
		try
		{
			if (chromeListener != null)
				chromeListener.onReceivedTitle(view, title);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public final void loadUrl(String url)
	{
		if (WebViewHelper.getSdkVersion() >= Build.VERSION_CODES.FROYO
				&& webViewClient != null
				&& webViewClient instanceof HeaderWebViewClient && url != null
				&& url.startsWith("http"))
			loadUrl(url, ((HeaderWebViewClient) webViewClient).getHeaders());
		else
			super.loadUrl(url);
	}
	
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@SuppressLint("NewApi")
	public final void loadUrl(String url, Map headers)
	{
		// Caller headers win when non-empty. Only null or empty headers on an http(s) URL with a
		// HeaderWebViewClient are replaced by the client's headers; every other case passes
		// through to the platform as given.
		if (headers != null && headers.size() > 0 || url == null
				|| !url.startsWith("http") || webViewClient == null
				|| !(webViewClient instanceof HeaderWebViewClient))
			super.loadUrl(url, headers);
		else
			super.loadUrl(url,
					((HeaderWebViewClient) webViewClient).getHeaders());
	}
}
