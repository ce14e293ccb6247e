/*
 * Four int codes for HTTP methods: GET 0, POST 1, PUT 2, DELETE 3.
 */
package com.dalvavan.microserver;

public interface HttpMethod {
    public static final int HTTP_GET    = 0;
    public static final int HTTP_POST   = 1;
    public static final int HTTP_PUT    = 2;
    public static final int HTTP_DELETE = 3;
}
