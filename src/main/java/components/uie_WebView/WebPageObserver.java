package components.uie_WebView;

/**
 * Told by UJMLWebViewClient how the pages of its WebView load, and asked which URLs may load.
 */
interface WebPageObserver {

    /**
     * A page has started loading.
     */
    void pageLoading(String url);

    /**
     * A page has finished loading.
     */
    void pageLoaded(String url);

    /**
     * Returns true when the WebView may load the URL; a refused URL is dropped.
     */
    boolean shouldPageLoad(String url);

    /**
     * A page failed to load.
     */
    void pageLoadError(String url, int errorCode, String description);
}
