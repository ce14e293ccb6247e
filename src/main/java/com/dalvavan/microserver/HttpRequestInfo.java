/*
 * Holds a request's URI string, method code and headers, and parses the URI with android.net.Uri
 * on each query call rather than keeping the parsed result.
 */
package com.dalvavan.microserver;

import android.net.Uri;

public class HttpRequestInfo {
    static final String LOGTAG = "HttpRequestInfo";

    private String mUri;
    private int mMethod;
    private HttpHeader []mHeaders;

    public HttpRequestInfo(String uri, int method, HttpHeader [] headers) {
        this.mUri = uri;
        this.mMethod = method;
        this.mHeaders = headers;
    }

    public String getUri() {
        return mUri;
    }

    public int getMethod() {
        return mMethod;
    }

    public HttpHeader[] getHeaders() {
        return mHeaders;
    }

    public String getQueries() {
        Uri uri = Uri.parse(this.mUri);
        return uri.getEncodedQuery();
    }

    /**
     * Returns the decoded value of the first parameter with that name, or null if there is none.
     */
    public String getQuery(String name) {
        Uri uri = Uri.parse(this.mUri);
        return uri.getQueryParameter(name);
    }
}
