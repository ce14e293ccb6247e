package com.dalvavan.microserver;

/**
 * Numbers of the Entune RPC program. EntuneServerStub serves only ENTUNE_VERSION; each kind of
 * request has a synchronous call, a start that returns a RequestId, a get-data and a cancel
 * (copy file has no synchronous call).
 */
public interface Entune {
    public static final int ENTUNE_VERSION = 1;

    public static final int SYNC_HTTP_PROC                         = 1;
    public static final int ASYNC_HTTP_PROC                        = 2;
    public static final int HTTP_GET_DATA_PROC                     = 3;
    public static final int HTTP_CANCEL_PROC                       = 4;
    public static final int SYNC_STREAMING_CONTROL_PROC            = 5;
    public static final int ASYNC_STREAMING_CONTROL_PROC           = 6;
    public static final int STREAMING_CONTROL_GET_DATA_PROC        = 7;
    public static final int STREAMING_CONTROL_CANCEL_PROC          = 8;
    public static final int SYNC_MUSIC_PLAYER_CONTROL_PROC         = 9;
    public static final int ASYNC_MUSIC_PLAYER_CONTROL_PROC        = 10;
    public static final int MUSIC_PLAYER_CONTROL_GET_DATA_PROC     = 11;
    public static final int MUSIC_PLAYER_CONTROL_CANCEL_PROC       = 12;
    public static final int ASYNC_COPY_FILE_PROC                   = 13;
    public static final int COPY_FILE_GET_DATA_PROC                = 14;
    public static final int COPY_FILE_CANCEL_PROC                  = 15;
}
