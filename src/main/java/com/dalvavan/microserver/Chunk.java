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
     * Writes err, lastChunk, then the body length and bytes. body must not be null.
     */
    public void xdrEncode(final XdrParser xdr)
        throws java.io.IOException
    {
        xdr.xdrEncodeInt(this.err);
        xdr.xdrEncodeInt(this.lastChunk);
        xdr.xdrEncodeInt(this.body.length);
        xdr.xdrEncodeOpaque(this.body, this.body.length);
    }

    public void xdrDecode(final XdrParser xdr)
        throws java.io.IOException
    {
    }

}
