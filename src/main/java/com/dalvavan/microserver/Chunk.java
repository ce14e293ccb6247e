package com.dalvavan.microserver;

public class Chunk extends CopyFileResponse implements XdrArg
{

    public int lastChunk;

    public Chunk() {}

    public Chunk(final XdrParser xdr)
        throws java.io.IOException
    {
        this.xdrDecode(xdr);
    }

    /**
     * Writes err, lastChunk, then the body length and bytes. A null body (a get that timed out or
     * was interrupted) goes out empty.
     */
    public void xdrEncode(final XdrParser xdr)
        throws java.io.IOException
    {
        final byte[] body = this.body != null ? this.body : new byte[0];
        xdr.xdrEncodeInt(this.err);
        xdr.xdrEncodeInt(this.lastChunk);
        xdr.xdrEncodeInt(body.length);
        xdr.xdrEncodeOpaque(body, body.length);
    }

    public void xdrDecode(final XdrParser xdr)
        throws java.io.IOException
    {
    }

}
