/*
 * Base for request-handling modules: setRequestInfo and setContext must be called before
 * doRequest, since the helpers and subclasses read both fields. createResponse fills empty
 * defaults for missing headers and body.
 */
package com.dalvavan.microserver.modules;

import android.content.Context;

import com.dalvavan.microserver.HttpHeader;
import com.dalvavan.microserver.HttpRequestInfo;
import com.dalvavan.microserver.HttpResponse;
import com.dalvavan.microserver.HttpStatus;

public abstract class AbstractExtensionModuleImpl implements IExtensionModule {
	static final String LOGTAG = "MS:AbstractExtensionModule";
	static final String PATH_PREFIX = "http://microserver.localdomain";
	
	protected HttpRequestInfo mRequestInfo;
	public void setRequestInfo(HttpRequestInfo requestInfo) {
		mRequestInfo = requestInfo;
	}
	public HttpRequestInfo getRequestInfo() {
		return mRequestInfo;
	}

	protected Context mContext;
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * getMethod reports 0 for GET and 1 for POST, as these two checks read it.
	 */
	protected boolean isGetMethod() {
		return mRequestInfo.getMethod() == 0;
	}
	
	protected boolean isPostMethod() {
		return mRequestInfo.getMethod() == 1;
	}
	
	/**
	 * Any status other than 200 yields null; e.g. createResponse(404, ...) returns null, so error
	 * branches in subclasses hand back no response object.
	 */
	protected HttpResponse createResponse(int statusCode, HttpHeader[] headers, byte[] body) {
		HttpResponse resp = null;
		if (statusCode != 200) {
			resp = null;
		} else {
			resp = new HttpResponse();
			resp.status = new HttpStatus(statusCode);
			
			if (headers != null) {
				resp.headers = headers;
			} else {
				resp.headers = new HttpHeader[]{};
			}
			
			if (body != null) {
				resp.body = body;
			} else {
				// A missing body becomes a single zero byte rather than an empty array.
				resp.body = new byte[1];
			}
			
			resp.lastChunk = 1;
		}
		return resp;
	}

	public abstract HttpResponse doRequest();
}
