/*
 * One HTTP header as a field and value string pair, encoded and decoded as two XDR strings in that
 * order.
 */
package com.dalvavan.microserver;

public class HttpHeader implements XdrArg
{

    public String field;
    public String value;

    public HttpHeader() {}

    public HttpHeader(final XdrParser xdr)
        throws java.io.IOException
    {
        this.xdrDecode(xdr);
    }

    public void xdrEncode(final XdrParser xdr)
        throws java.io.IOException
    {
        // A null field is replaced in the object itself by "no name" before encoding.
        if (this.field == null) {
            this.field = "no name";
        }

        xdr.xdrEncodeString(this.field);
        xdr.xdrEncodeString(this.value);
    }

    public void xdrDecode(final XdrParser xdr)
        throws java.io.IOException
    {
        this.field = xdr.xdrDecodeString();
        this.value = xdr.xdrDecodeString();
    }

}
