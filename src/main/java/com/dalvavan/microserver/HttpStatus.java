/*
 * Wraps one int status value, encoded and decoded as a single XDR int.
 */
package com.dalvavan.microserver;

public class HttpStatus implements XdrArg
{

    public int value;

    public HttpStatus() {}
    /**
     * The no-arg constructor leaves value at 0, which procedure 3's default reply sends.
     */
    public HttpStatus(int status) {
        this.value = status;
    }

    public HttpStatus(final XdrParser xdr)
        throws java.io.IOException
    {
        this.xdrDecode(xdr);
    }

    public void xdrEncode(final XdrParser xdr)
        throws java.io.IOException
    {
        xdr.xdrEncodeInt(this.value);
    }

    public void xdrDecode(final XdrParser xdr)
        throws java.io.IOException
    {
        this.value = xdr.xdrDecodeInt();
    }

}
