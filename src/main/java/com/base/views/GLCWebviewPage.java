/*
 * Wraps a GLCWebview in an inflated layout with a centred spinner and keeps the loading indicators
 * in step with page events. The page registers itself as both listeners of its GLCWebview, so
 * every event reaches it first. It updates the loading and hasError flags, logs timings measured
 * from the static lastPageStartTime, then forwards to the optional listeners set through
 * setPageListener and setChromeListener. Titles also go to the Handler_GLCWebPage; callers place
 * getView() in their UI and drive it with loadUrl and onKeyBack.
 */
package com.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.base.util.Logger;
import com.base.util.MainThreadPoster;
import com.base.views.handlers.Handler_GLCWebPage;
import com.base.views.handlers.WebChromeListener;
import com.base.views.handlers.WebPageListener;

public class GLCWebviewPage implements WebChromeListener, WebPageListener
{
	private Context context;
	private RelativeLayout rootLayout;
	private RelativeLayout contentLayout;
	ProgressBar progressBar;
	ProgressBar spinner;
	String pendingUrl;
	boolean hasError = false;
	boolean loading = false;
	boolean progressVisible = true;
	/**
	 * When false, updateLoadingState never shows an indicator but still hides them.
	 */
	boolean userShowLoadingView = true;
	GLCWebview webView;
	private Handler_GLCWebPage handler;
	/**
	 * Static, so it is shared by every page instance; the cost values logged are measured from the
	 * latest page start of any instance.
	 */
	public static long lastPageStartTime = 0;
	private WebPageListener pageListener;
	private WebChromeListener chromeListener;
	
	public GLCWebviewPage(Context context, Object jsInterface, int options,
			Handler_GLCWebPage handler, String finishedScript,
			String finishedHook, String startedScript, String startedHook)
	{
		this.context = context;
		this.handler = handler;
		webView = new GLCWebview(context, this, this, jsInterface, options,
				finishedScript, finishedHook, startedScript, startedHook);
		
		webView.setBackgroundColor(13947602);
		// Every page built this way has both stats and ad reporting turned on.
		webView.enableStats();
		webView.enableReport();
		// page layout, its web container and the spinner drawable by resource id
		rootLayout = (RelativeLayout) View.inflate(context, 2130903044, null);
		contentLayout = rootLayout.findViewById(2131230741);
		
		// The web view fills the container's width and wraps its height.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		contentLayout.addView(webView, layoutParams);
		spinner = new ProgressBar(context);
		spinner.setIndeterminateDrawable(context.getResources()
				.getDrawable(2130837515));
		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		contentLayout.addView(spinner, layoutParams);
		// The spinner was added after the web view but is still brought forward so it draws above
		// it.
		spinner.bringToFront();
		
		if (progressBar != null)
			progressBar.bringToFront();
		
		// Starts with the indicators hidden until the first page event.
		updateLoadingState(false, 0);
	}
	
	public final View getView()
	{
		return rootLayout;
	}
	
	@Override
	public final void onProgressChanged(WebView view, final int progress)
	{
		try
		{
			Logger.debug(String.format("onWebProgressChanged:%d", progress));
			
			// Any value below 100 counts as loading; for example, 40 shows the indicators and 100
			// hides them.
			if (progress < 100)
			{
				updateLoadingState(true, progress);
				loading = true;
			}
			else
			{
				updateLoadingState(false, progress);
				loading = false;
			}
			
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
			Logger.debug(String.format(
					"onWebReceivedError => errorCode:%d,%s,%s,cost:%d", errorCode,
					description, failingUrl, System.currentTimeMillis() - lastPageStartTime));
			// An error ends loading and sets hasError, which stays set until the next loadUrl call
			// clears it.
			updateLoadingState(false, 0);
			loading = false;
			hasError = true;
			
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
			Logger.debug(String.format("onWebPageFinished,cost:%d", System.currentTimeMillis() - lastPageStartTime));
			updateLoadingState(false, 0);
			loading = false;
			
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
		try
		{
			// The start time is taken first so that the later finish and error logs measure from
			// this moment.
			lastPageStartTime = System.currentTimeMillis();
			Logger.debug("onWebPageStarted");
			updateLoadingState(true, 0);
			loading = true;
			
			if (pageListener != null)
				pageListener.onPageStarted(view, url, favicon);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	public final void updateLoadingState(boolean vis, int progress)
	{
		// Visibility is only changed when it differs. The spinner is set to GONE while the
		// progress bar is set to INVISIBLE, so the bar keeps its layout space.
		if (spinner != null)
		{
			if (vis)
			{
				if (spinner.getVisibility() != View.VISIBLE && userShowLoadingView)
					spinner.setVisibility(View.VISIBLE);
			}
			else
			{
				if (spinner.getVisibility() != View.GONE)
					spinner.setVisibility(View.GONE);
			}
		}
		
		if (progressBar != null)
		{
			if (vis)
			{
				if (progressBar.getVisibility() != View.VISIBLE && userShowLoadingView)
					progressBar.setVisibility(View.VISIBLE);
				
				progressBar.setProgress(progress);
			}
			else
			{
				if (progressBar.getVisibility() != View.INVISIBLE)
					progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public final void onReceivedTitle(WebView view, String title)
	{
		if (handler != null)
			handler.setWebTitle(title);
		
		if (chromeListener != null)
			chromeListener.onReceivedTitle(view, title);
	}
	
	/**
	 * Implements the listener method by returning the constructor's context.
	 */
	@Override
	public Context getContext()
	{
		return context;
	}
	
	public String getCurrentUrl()
	{
		// Returns null only when there is no web view; otherwise the last URL seen by
		// onPageStarted, which can lag behind pendingUrl until the load starts.
		return webView == null ? null : webView.currentUrl;
	}
	
	public GLCWebview getWebView()
	{
		return webView;
	}
	
	public void setPageListener(WebPageListener pageListener)
	{
		this.pageListener = pageListener;
	}
	
	public void setChromeListener(WebChromeListener chromeListener)
	{
		this.chromeListener = chromeListener;
	}
	
	public void loadUrl(String url)
	{
		try
		{
			// A null url is ignored. The flags are reset before loading so that state from the
			// previous page does not carry over.
			if (url != null && webView != null)
			{
				loading = false;
				hasError = false;
				pendingUrl = url;
				webView.loadUrl(url);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean onKeyBack()
	{
		try
		{
			// Returns true when the back press was used for history navigation; false tells the
			// caller to handle back itself.
			if (webView != null && webView.canGoBack())
			{
				webView.goBack();
				return true;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void setUserShowLoadingView(boolean vis)
	{
		userShowLoadingView = vis;
		// The flag is stored at once, and the change in visibility is posted to the main thread
		// through a LoadingRunnable carrying this page and the flag.
		MainThreadPoster.post(new LoadingRunnable(this, vis));
	}
}
