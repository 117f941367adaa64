/*
 * Robolectric tests that build a GLCWebviewPage and check what it does in a shadowed web view: the
 * layout it builds, which headers its loads carry, how page and chrome events move the spinner,
 * run scripts and reach listeners, the back key, the option bits and downloads. Each page gets
 * recording listeners that append to the shared events list and a title handler that stores into
 * title, so assertions read those fields. Events are driven by calling the installed clients
 * directly, without any real loading.
 */
package com.base.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.base.views.handlers.Handler_GLCWebPage;
import com.base.views.handlers.WebChromeListener;
import com.base.views.handlers.WebPageListener;
import com.moreapps.loveye.common.StringTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GLCWebviewPageTest
{
	/**
	 * What ScriptInjector should produce for the hook.js test asset, which the tests expect to
	 * hold the single line document.title = "hooked"; the trailing newline is the one the injector
	 * adds after every line.
	 */
	private static final String HOOK_SCRIPT = "javascript:document.title = \"hooked\";\n";
	
	private Application app;
	/**
	 * A plain object is enough, since the test only checks that this same instance gets bound.
	 */
	private final Object jsInterface = new Object();
	/**
	 * JUnit makes a new test instance per test method, so this list starts empty in every test.
	 */
	private final List<String> events = new ArrayList<String>();
	private String title;
	
	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
	}
	
	/**
	 * Builds a page with the given option bits and the script and hook for page finished and page
	 * started, then attaches the recorders; tests pass null where they need no script or hook.
	 */
	private GLCWebviewPage newPage(int options, String finishedScript,
			String finishedHook, String startedScript, String startedHook)
	{
		final GLCWebviewPage page = new GLCWebviewPage(app, jsInterface, options,
				new TitleHandler(), finishedScript, finishedHook, startedScript,
				startedHook);
		
		page.setPageListener(new PageRecorder());
		page.setChromeListener(new ChromeRecorder());
		return page;
	}
	
	/**
	 * The Robolectric shadow of the page's web view, which records loads, headers, history and the
	 * installed clients.
	 */
	private static ShadowWebView engine(GLCWebviewPage page)
	{
		return shadowOf(page.getWebView());
	}
	
	@Test
	public void viewHoldsWebViewAndSpinnerAndLoadsWithClientHeaders()
	{
		final GLCWebviewPage page = newPage(0, null, null, null, null);
		// The test expects the web view first and the spinner second inside this container of the
		// page's layout.
		final ViewGroup container = page.getView().findViewById(2131230741);
		
		assertSame(page.getWebView(), container.getChildAt(0));
		assertSame(page.spinner, container.getChildAt(1));
		assertEquals(View.GONE, page.spinner.getVisibility());
		
		// The header is put into the client's live map after the page was built, so the next
		// assertion checks that the page reads the map at each load.
		final Map<String, String> headers = ((HeaderWebViewClient) page.getWebView()
				.getWebViewClient()).getHeaders();
		
		headers.put("X-App", "client");
		page.loadUrl("https://example.org/a");
		assertEquals("https://example.org/a", engine(page).getLastLoadedUrl());
		assertEquals("client", engine(page).getLastAdditionalHttpHeaders().get("X-App"));
		
		// Calling the web view directly with explicit headers lets the caller's value win over the
		// client's header of the same name.
		page.getWebView().loadUrl("https://example.org/b",
				Collections.singletonMap("X-App", "caller"));
		assertEquals("caller", engine(page).getLastAdditionalHttpHeaders().get("X-App"));
		
		// An asset file URL is expected to load with no extra headers at all, so the shadow
		// records null.
		page.loadUrl("file:///android_asset/c.html");
		assertEquals("file:///android_asset/c.html", engine(page).getLastLoadedUrl());
		assertNull(engine(page).getLastAdditionalHttpHeaders());
	}
	
	@Test
	public void pageEventsDriveSpinnerScriptsAndListeners()
	{
		// Both hooks name the same asset, so every event that runs scripts adds HOOK_SCRIPT right
		// after its own script.
		final GLCWebviewPage page = newPage(0, "finished()", "hook.js", "started()", "hook.js");
		final WebViewClient client = engine(page).getWebViewClient();
		// The callbacks get this view rather than the page's own web view, so only scripts the
		// page runs on the view it is handed are recorded.
		final RecordingView view = new RecordingView(app);
		
		client.onPageStarted(view, "https://example.org/", null);
		assertEquals(View.VISIBLE, page.spinner.getVisibility());
		assertEquals("https://example.org/", page.getCurrentUrl());
		
		// Progress below 100 keeps the spinner showing; reaching 100 hides it even before the
		// finish callback arrives.
		engine(page).getWebChromeClient().onProgressChanged(view, 40);
		assertEquals(View.VISIBLE, page.spinner.getVisibility());
		engine(page).getWebChromeClient().onProgressChanged(view, 100);
		assertEquals(View.GONE, page.spinner.getVisibility());
		
		client.onPageFinished(view, "https://example.org/");
		assertEquals(View.GONE, page.spinner.getVisibility());
		
		client.onPageStarted(view, "https://example.org/next", null);
		assertEquals(View.VISIBLE, page.spinner.getVisibility());
		// An error after a start hides the spinner too, and the expected URL list shows it runs no
		// script.
		client.onReceivedError(view, -2, "no host", "https://example.org/next");
		assertEquals(View.GONE, page.spinner.getVisibility());
		
		assertEquals(listOf("javascript:started()", HOOK_SCRIPT, "javascript:finished()",
				HOOK_SCRIPT, "javascript:started()", HOOK_SCRIPT), view.urls);
		// Every client and chrome callback also reaches the recorders, in the order it arrived.
		assertEquals(listOf("started https://example.org/", "progress 40", "progress 100",
				"finished https://example.org/", "started https://example.org/next",
				"error -2 https://example.org/next"), events);
	}
	
	@Test
	public void userCanKeepSpinnerHidden()
	{
		final GLCWebviewPage page = newPage(0, null, null, null, null);
		final WebViewClient client = engine(page).getWebViewClient();
		
		// The main looper is idled so anything this call posted there has run before the page
		// starts; that start must then leave the spinner hidden.
		page.setUserShowLoadingView(false);
		shadowOf(Looper.getMainLooper()).idle();
		client.onPageStarted(page.getWebView(), "https://example.org/", null);
		assertEquals(View.GONE, page.spinner.getVisibility());
		
		// Switched back on while the page is still loading, since no finish or error came, the
		// spinner is expected to show once posted work runs.
		page.setUserShowLoadingView(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, page.spinner.getVisibility());
	}
	
	@Test
	public void titleReachesHandler()
	{
		final GLCWebviewPage page = newPage(0, null, null, null, null);
		
		// The title goes both to the page's Handler_GLCWebPage, which stores it in title, and to
		// the chrome listener.
		engine(page).getWebChromeClient().onReceivedTitle(page.getWebView(), "Hello");
		assertEquals("Hello", title);
		assertEquals(listOf("title Hello"), events);
	}
	
	@Test
	public void backKeyGoesBackOnlyWithHistory()
	{
		final GLCWebviewPage page = newPage(0, null, null, null, null);
		
		// With an empty history the back key returns false; after two entries there is a page to
		// go back to, so it returns true and calls goBack exactly once.
		assertFalse(page.onKeyBack());
		engine(page).pushEntryToHistory("https://example.org/1");
		engine(page).pushEntryToHistory("https://example.org/2");
		assertTrue(page.onKeyBack());
		assertEquals(1, engine(page).getGoBackInvocations());
	}
	
	@Test
	public void optionBitsBindInterfaceAndZoom()
	{
		// Options 0 binds no JavaScript interface under the name in StringTable.values[4] and
		// leaves zoom off; options 3 turns on both.
		final GLCWebviewPage plain = newPage(0, null, null, null, null);
		
		assertNull(engine(plain).getJavascriptInterface(StringTable.values[4]));
		assertFalse(plain.getWebView().getSettings().supportZoom());
		
		final GLCWebviewPage full = newPage(3, null, null, null, null);
		
		assertSame(jsInterface, engine(full).getJavascriptInterface(StringTable.values[4]));
		assertTrue(full.getWebView().getSettings().supportZoom());
	}
	
	@Test
	public void downloadOpensViewIntent()
	{
		final GLCWebviewPage page = newPage(0, null, null, null, null);
		
		// Fires the page's download listener directly; the started intent is read back from the
		// application's shadow, which records activities started through the app.
		engine(page).getDownloadListener().onDownloadStart(
				"https://example.org/file.apk", "agent", "", "application/octet-stream", 10);
		
		final Intent intent = shadowOf(app).getNextStartedActivity();
		
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/file.apk", intent.getDataString());
	}
	
	private static List<String> listOf(String... items)
	{
		final List<String> list = new ArrayList<String>();
		
		Collections.addAll(list, items);
		return list;
	}
	
	// plays the web view that the engine hands to its callbacks, recording the scripts run in it
	static final class RecordingView extends WebView
	{
		/**
		 * Every loadUrl call on this view, in order; the override never calls super, so nothing is
		 * actually loaded.
		 */
		final List<String> urls = new ArrayList<String>();
		
		RecordingView(Context context)
		{
			super(context);
		}
		
		@Override
		public void loadUrl(String url)
		{
			urls.add(url);
		}
	}
	
	final class PageRecorder implements WebPageListener
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			events.add("started " + url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			events.add("finished " + url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl)
		{
			events.add("error " + errorCode + " " + failingUrl);
		}
		
		@Override
		public Context getContext()
		{
			// Returns the test application, so code that asks the listener for a Context gets a
			// real one.
			return app;
		}
	}
	
	final class ChromeRecorder implements WebChromeListener
	{
		@Override
		public void onProgressChanged(WebView view, int progress)
		{
			events.add("progress " + progress);
		}
		
		@Override
		public void onReceivedTitle(WebView view, String received)
		{
			events.add("title " + received);
		}
	}
	
	/**
	 * Only setWebTitle does anything; the other members return fixed values or do nothing, which
	 * is all titleReachesHandler needs.
	 */
	final class TitleHandler implements Handler_GLCWebPage
	{
		@Override
		public boolean cancleAble()
		{
			return false;
		}
		
		@Override
		public void setCancelable(boolean canble)
		{
		}
		
		@Override
		public void setWebTitle(String received)
		{
			title = received;
		}
		
		@Override
		public void close()
		{
		}
		
		@Override
		public GLCWebviewPage getWebPage()
		{
			return null;
		}
	}
}
