package com.dalvavan.microserver.modules;

import android.content.Context;

import com.dalvavan.microserver.HttpRequestInfo;
import com.dalvavan.microserver.HttpResponse;

/**
 * The interface class that processes request.
 */

public interface IExtensionModule {
    /**
     * Process request
     * @return response
     */
    public HttpResponse doRequest();
    
    /**
     * Set context.
     * @param context - context of Android
     */
    public void setContext(Context context);
    
    /**
     * Set request information.
     * @param info - request information
     */
    public void setRequestInfo(HttpRequestInfo info);
}
