/*
 * An HTTP request as method code, URL, header array and body string, read from and written to XDR
 * in that order, with the header array sent as a count followed by each header's two strings.
 */
package com.dalvavan.microserver;

public class HttpRequest implements XdrArg
{

    public int method;
    public String url;
    public HttpHeader [] headers;
    public String body;

    public HttpRequest() {}

    public HttpRequest(final XdrParser xdr)
        throws java.io.IOException
    {
        this.xdrDecode(xdr);
    }

    public void xdrEncode(final XdrParser xdr)
        throws java.io.IOException
    {
        xdr.xdrEncodeInt(this.method);
        xdr.xdrEncodeString(this.url);

        final int $size = this.headers.length;
        xdr.xdrEncodeInt($size);
        for (int $idx = 0; $idx < $size; ++$idx) {
            this.headers[$idx].xdrEncode(xdr);
        }

        xdr.xdrEncodeString(this.body);
    }

    public void xdrDecode(final XdrParser xdr)
        throws java.io.IOException
    {
        this.method = xdr.xdrDecodeInt();
        this.url = xdr.xdrDecodeString();

        // Example: a count of 2 is followed by four strings, the field and value of each header; a
        // negative count throws IOException, which dispatch answers with program unavailable.
        final int $size = xdr.xdrDecodeInt();
        if ($size < 0) {
            throw new java.io.IOException("invalid header count: " + $size);
        }
        final java.util.ArrayList<HttpHeader> $list = new java.util.ArrayList<HttpHeader>();
        for (int $idx = 0; $idx < $size; ++$idx) {
            $list.add(new HttpHeader(xdr));
        }
        this.headers = $list.toArray(new HttpHeader[$list.size()]);

        this.body = xdr.xdrDecodeString();
    }

}
