package components.uie_WebView;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.dalvavan.player.component.BaseComponent;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.ComponentKey;
import com.dalvavan.player.component.InterfaceReference;

import components.data.Hash;
import components.data.List;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.UieLayout;

/**
 * Player Component for WebView. It shows web pages in an Android WebView and reports their loading
 * as events. The application drives it through the IComponent keys and update().
 */
public class uie_WebView extends BaseComponent implements WebPageObserver {

	/* WebView interface name */
	static final String INTERFACE_NAME = "uie_IWebView";

	/* WebView interface index, on which the page events are fired */
	static final int INTERFACE_ID = 0;

	/* Events: onPageLoading(url), onPageLoaded(url), onPageLoadError(url, code, description) */
	static final int EVENT_PAGE_LOADING = 0;
	static final int EVENT_PAGE_LOADED = 1;
	static final int EVENT_PAGE_LOAD_ERROR = 2;

	/**
	 * A YouTube watch page or short link. Group 1 is the video id.
	 */
	static final Pattern YOU_TUBE_PATTERN = Pattern
			.compile("https?://(?:(?:www|m)\\.)?(?:youtube\\.com/watch\\?(?:.*&)?v=|youtu\\.be/)([\\w-]+)(?:[?&#].*)?");

	//#public: The page to show. update() loads it when it has changed.
	public static final ComponentKey WEBVIEW_URL = new ComponentKey(String.class, "webview.url", false);
	//#public: Blank the view when a page fails to load, default = YES
	public static final ComponentKey WEBVIEW_ONERROR_CLEARPAGE = new ComponentKey(Boolean.class,
		"webview.onerror.clearpage", false);
	//#public: Hash of the header names and values sent with the page request
	public static final ComponentKey WEBVIEW_REQUEST_HEADERS = new ComponentKey(
		InterfaceReference.class, "webview.request.headers", false);

	private ComponentKey[] keys = { WEBVIEW_URL, WEBVIEW_ONERROR_CLEARPAGE, WEBVIEW_REQUEST_HEADERS };

	private WebView webView;
	private UJMLWebViewClient client;

	/* The webview.url last loaded, so update() loads only a new one */
	private String loadedUrl;

	/* Application Context */
	private final PlayerApp mApp;

	/**
	 * Creates a new <code>uie_WebView</code> object.
	 * 
	 * @param uieplayerImplementationDetails
	 *            Implementation details for this component
	 */
	public uie_WebView(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
		mApp = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
	}

	@Override
	public int getInterfaceId(final String interfaceName) {
		if (INTERFACE_NAME.equals(interfaceName))
			return INTERFACE_ID;
		else
			return super.getInterfaceId(interfaceName);
	}

	@Override
	public void call(final int interfaceId, final int methodId, final CallContext context) {
		switch (interfaceId) {
		case INTERFACE_ID:
			// no methods handled on this interface
			break;
		default:
			super.call(interfaceId, methodId, context);
			break;
		}
	}

	@Override
	public void init(final InterfaceReference data, final InterfaceReference style,
			final InterfaceReference context) {
		super.init(data, style, context);

		// The base class loads only the sys.* keys; the webview.* keys come from the data here.
		Object[] error = loadKeys(keys, (Hash) data.getComponent());
		if (error != null) {
			onInit((Integer) error[0], (String) error[1]);
		}
	}

	@Override
	public void show(final int x, final int y) {
		final int width = getInt(SYS_WIDTH.getKey(), ViewGroup.LayoutParams.MATCH_PARENT);
		final int height = getInt(SYS_HEIGHT.getKey(), ViewGroup.LayoutParams.MATCH_PARENT);
		final boolean clearPage = isOnErrorClearPage();
		final Map<String, String> headers = getRequestHeaders();
		final String url = getString(WEBVIEW_URL.getKey(), null);

		mApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The WebView is created once and reused by later show and update calls.
				if (webView == null) {
					webView = new WebView(mApp);
					client = UJMLWebViewClient.createWebViewClient(uie_WebView.this, webView);
					webView.setWebViewClient(client);
				}
				apply(clearPage, headers, url);

				webView.setLayoutParams(new UieLayout.LayoutParams(width, height, x, y));
				if (webView.getParent() == null) {
					mApp.getFrame().addView(webView);
				}
				webView.setVisibility(View.VISIBLE);
				webView.requestFocus();
			}
		});
	}

	@Override
	public void hide() {
		mApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Calling hide before any show does nothing.
				if (webView != null) {
					webView.clearFocus();
					webView.setVisibility(View.GONE);
					mApp.getFrame().removeView(webView);
				}
			}
		});
	}

	@Override
	public void update() {
		final boolean clearPage = isOnErrorClearPage();
		final Map<String, String> headers = getRequestHeaders();
		final String url = getString(WEBVIEW_URL.getKey(), null);

		mApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Before the first show the keys stay stored, and show applies them.
				if (webView != null) {
					apply(clearPage, headers, url);
				}
			}
		});
	}

	/**
	 * Passes the settings to the client and loads the URL if it is not the one last loaded. Runs on
	 * the UI thread.
	 */
	private void apply(boolean clearPage, Map<String, String> headers, String url) {
		client.setOnErrorClearPage(clearPage);
		client.setRequestHeaders(headers);
		if (url != null && !url.equals(loadedUrl)) {
			loadedUrl = url;
			if (headers != null) {
				webView.loadUrl(url, headers);
			} else {
				webView.loadUrl(url);
			}
		}
	}

	private boolean isOnErrorClearPage() {
		return getBool(WEBVIEW_ONERROR_CLEARPAGE.getKey(), true);
	}

	/**
	 * Reads the header Hash into a map of names to values, or null if no Hash is set.
	 */
	private Map<String, String> getRequestHeaders() {
		InterfaceReference ref = getRef(WEBVIEW_REQUEST_HEADERS.getKey(), null);
		if (ref == null || !(ref.getComponent() instanceof Hash)) {
			return null;
		}
		Hash hash = (Hash) ref.getComponent();
		Map<String, String> headers = new HashMap<String, String>();
		List names = hash.getKeys();
		for (int i = 0; i < names.size(); i++) {
			String name = names.getString(i);
			headers.put(name, hash.getString(name));
		}
		return headers;
	}

	/*
	 * WEB PAGE OBSERVER
	 */

	public void pageLoading(String url) {
		fireEvent(INTERFACE_ID, EVENT_PAGE_LOADING, new Object[] { url });
	}

	public void pageLoaded(String url) {
		fireEvent(INTERFACE_ID, EVENT_PAGE_LOADED, new Object[] { url });
	}

	/**
	 * Only URLs that a WebView can show load; other schemes are dropped.
	 */
	public boolean shouldPageLoad(String url) {
		return URLUtil.isValidUrl(url);
	}

	public void pageLoadError(String url, int errorCode, String description) {
		fireEvent(INTERFACE_ID, EVENT_PAGE_LOAD_ERROR, new Object[] { url, new Integer(errorCode),
			description });
	}
}
