/*
 * Encodes an HTTP reply as a leading zero int, then, only when status is set, the status, header
 * count and headers, body length and bytes, and lastChunk; decoding reads nothing.
 */
package com.dalvavan.microserver;

public class HttpResponse implements XdrArg
{

    public HttpStatus status;
    public HttpHeader [] headers;
    public byte [] body;
    public int lastChunk;

    public HttpResponse() {}

    public HttpResponse(final XdrParser xdr)
        throws java.io.IOException
    {
        this.xdrDecode(xdr);
    }

    public void xdrEncode(final XdrParser xdr)
        throws java.io.IOException
    {
        final int dummy = 0;
        xdr.xdrEncodeInt(dummy);
        // With status null only the zero is written; whenever status is set, headers and body must
        // be non-null, since their lengths are read.
        if (this.status != null) {
            this.status.xdrEncode(xdr);

            final int $size = this.headers.length;
            xdr.xdrEncodeInt($size);
            for (int $idx = 0; $idx < $size; ++$idx) {
                this.headers[$idx].xdrEncode(xdr);
                
            }

            xdr.xdrEncodeInt(this.body.length);
            xdr.xdrEncodeOpaque(this.body, this.body.length);
            xdr.xdrEncodeInt(this.lastChunk);
        }
    }

    public void xdrDecode(final XdrParser xdr)
        throws java.io.IOException
    {
    }

}
