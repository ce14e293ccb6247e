/*
 * Routes a WebView's page events to a WebPageObserver and takes over every link navigation.
 * createWebViewClient picks a class by SDK level, and the page start, finish and error callbacks
 * are forwarded to the observer. shouldOverrideUrlLoading sends tel: links to the dialer and
 * YouTube-pattern links to a vnd.youtube: intent. Other links the observer approves are loaded
 * back into the delegate WebView, with any stored request headers. The onErrorClearPage flag,
 * shared with the nested subclasses, decides whether a failed or SSL-rejected load is replaced
 * with about:blank.
 */
package components.uie_WebView;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.regex.Matcher;

class UJMLWebViewClient extends WebViewClient {
    private static final String YOU_TUBE_BASE = "vnd.youtube:";

    private WebPageObserver parent;
    protected WebView delegate;
    protected Context context;
    /**
     * When true, which is the default, load errors replace the page with about:blank, and so do
     * SSL errors on SDK 8 and above.
     */
    protected boolean onErrorClearPage = true;
    /**
     * Extra headers sent with the links this client loads itself; null or an empty map means a
     * plain loadUrl.
     */
    private Map<String, String> requestHeaders;

    private UJMLWebViewClient(WebPageObserver parent, WebView delegate) {
        this.parent = parent;
        this.delegate = delegate;
        context = delegate.getContext();
    }

    /**
     * SDK below 8 gets the base class, which has no SSL error override; 8 to 13 gets the Froyo
     * variant; 14 and above gets the IceCreamSandwich variant. For example, SDK 10 yields
     * FroyoUJMLWebViewClient.
     */
    public static UJMLWebViewClient createWebViewClient(WebPageObserver parent, WebView delegate) {
        return
                (Build.VERSION.SDK_INT < 8) ? new UJMLWebViewClient(parent, delegate) :
                        (Build.VERSION.SDK_INT < 14) ? new FroyoUJMLWebViewClient(parent, delegate) :
                                new IceCreamSandwichUJMLWebViewClient(parent, delegate);
    }

    public boolean isOnErrorClearPage() {
        return onErrorClearPage;
    }

    public void setOnErrorClearPage(boolean onErrorClearPage) {
        this.onErrorClearPage = onErrorClearPage;
    }

    public void setRequestHeaders(Map<String, String> headers) {
        requestHeaders = headers;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        parent.pageLoading(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // 先頭1文字を含め10文字以上28文字以内の電話番号らしき文字列
        final String telChars = "0-9\\uff10-\\uff19-\\u30fc(\\uff08)\\uff09,\\uff0c*\\uff0a#\\uff03";
        String s = "([+\\uff0b0\\uff10][" + telChars + "]{9,27})";

        parent.pageLoaded(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Errors for URLs the observer would not load are ignored entirely, so the page is neither
        // cleared nor reported.
        if (parent.shouldPageLoad(failingUrl)) {
            if (onErrorClearPage) {
                view.loadUrl("about:blank");
            }
            parent.pageLoadError(failingUrl, errorCode, description);
        }

    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This method always returns true, so the WebView never follows a link on its own and
        // every navigation passes through here.
        if (url.startsWith("tel:")) {
            // 一旦デコードした後に変換
            String tel = Uri.decode(url.substring(4));
            // Example: a decoded number written with the full-width digits ０３ followed by -1234
            // becomes tel:031234, because the hyphen is dropped.
            String telUrl = "tel:" + convertJapaneseTelNumber(tel);

            // ACTION_DIAL only fills in the number; the user still places the call. Like the
            // YouTube branch, a missing handler app is ignored.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telUrl));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // 電話アプリが無い端末では無視
            }

        } else if (parent.shouldPageLoad(url)) {
            // Links the observer rejects fall through with nothing loaded. An approved link that
            // matches the shared YouTube pattern is handed to the YouTube app by its captured id
            // instead of being loaded in place.
            Matcher m = uie_WebView.YOU_TUBE_PATTERN.matcher(url);
            if (m.matches()) {
                String id = m.group(1);

                // YouTube アプリで開く
                StringBuilder youtubeUrl = new StringBuilder(YOU_TUBE_BASE);
                youtubeUrl.append(id);
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl.toString())));
                } catch (ActivityNotFoundException e) {
                    // YouTube アプリの未インストールは無視
                }
            } else if (requestHeaders != null && requestHeaders.size() > 0) {
                // Loading through delegate, rather than letting the WebView follow the link, is
                // what lets the stored headers go with each navigation.
                delegate.loadUrl(url, requestHeaders);
            } else {
                delegate.loadUrl(url);
            }
        }
        return true;
    }

    @TargetApi(8)
    private static class FroyoUJMLWebViewClient extends UJMLWebViewClient {

        private FroyoUJMLWebViewClient(WebPageObserver parent, WebView delegate) {
            super(parent, delegate);
        }

        @Override
        public synchronized void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The base WebViewClient handling runs first, which cancels the load, and then the
            // page is cleared if the flag is set.
            super.onReceivedSslError(view, handler, error);
            if (onErrorClearPage) {
                view.loadUrl("about:blank");
            }
        }
    }

    @TargetApi(14)
    private static class IceCreamSandwichUJMLWebViewClient extends UJMLWebViewClient {

        private IceCreamSandwichUJMLWebViewClient(WebPageObserver parent, WebView delegate) {
            super(parent, delegate);
        }

        @Override
        public synchronized void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Unlike the Froyo variant, this does not call the base handler; it only clears the
            // page when the flag is set.
            if (onErrorClearPage) {
                view.loadUrl("about:blank");
            }
        }
    }

    // 全角の数字・記号を半角に変換し、# はエンコードする
    private static String convertJapaneseTelNumber(String tel) {

        // Builds the number one character at a time. Digits, +, * and # are kept in either
        // half-width or full-width form, and every other character, such as a hyphen, parenthesis
        // or comma, is dropped.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < tel.length(); i++) {
            int c = tel.codePointAt(i);
            if ('0' <= c && c <= '9') { // 半角数字
                result.append((char) c);
            } else if ('\uFF10' <= c && c <= '\uFF19') { // 全角数字
                // Full-width digits map by their offset from U+FF10; for example, U+FF13 minus
                // U+FF10 plus '0' gives '3'.
                result.append((char) (c - '\uFF10' + '0'));
            } else if (c == '+' || c == '\uFF0B') { // +記号の正規化
                result.append('+');
            } else if (c == '*' || c == '\uFF0A') { // *記号の正規化
                result.append('*');
            } else if (c == '#' || c == '\uFF03') { // #記号のエンコード
                // A raw # would start a URI fragment when the string is parsed and cut the dial
                // string short, so it is written as %23.
                result.append("%23");
            }
        }
        return result.toString();
    }

}
