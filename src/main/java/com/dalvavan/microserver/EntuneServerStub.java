/*
 * Turns version 1 ONC RPC calls into calls on four abstract handlers supplied by a subclass, and
 * encodes each result into the same XdrParser. Procedures 1, 5 and 9 run a handler on the calling
 * thread. The rest form groups of three per kind of work: start queues a task on the pool and
 * replies with a new request id, get-data finds that id and replies with the result once the task
 * is done, and cancel stops it. The four task lists and the mId counter are the state these calls
 * share, so get and cancel only find ids from earlier start calls of the same kind.
 */
package com.dalvavan.microserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 *
 * Server Skelton class.
 *
 * implementing Runnable interfaces for multiple thread.
 **/
public abstract class EntuneServerStub implements Entune {
    /**
     * Pool size for both the initial pool and each pool made by createTask, so at most 40 handlers
     * run at once and further submissions wait in the pool's queue.
     */
    final private static int defaultActiveThreadNum = 40;

    private String LOGTAG = "MicroServer";

    /**
     * Next request id; each start procedure (2, 6, 10, 13) takes it and then increments it, so ids
     * start at 0 and one counter serves all four lists.
     */
    private int mId = 0;

    // Thread Pool Object
    private ExecutorService mExec = Executors.newFixedThreadPool(defaultActiveThreadNum);

    /**
     * Stub Constructor
     */
    public EntuneServerStub() throws IOException {
    }

    /**
     * Replaces the pool with a new one of the same size; after releaseTask this is what lets start
     * procedures submit again, since a shut-down pool rejects submit with
     * RejectedExecutionException and dispatch then answers program unavailable.
     */
    public void createTask() {
        mExec = Executors.newFixedThreadPool(defaultActiveThreadNum);
    }

    /**
     * shutdownNow interrupts running handlers and drops queued ones; entries for them stay in the
     * task lists until a get-data or cancel removes them.
     */
    public void releaseTask() {
        // Release Thread
        mExec.shutdownNow();
    }

    // To support HTTP REQUEST asynchronous call.
    private ArrayList<HTTPRequestTask> httpRequestTaskArray = new ArrayList<HTTPRequestTask>();
    /**
     * Like the HTTP list, each list holds one kind of started task: an entry is added by its start
     * procedure and removed when get-data hands over a finished result, when a blocking wait times
     * out or is interrupted, or on cancel.
     */
    private ArrayList<StreamingControlTask> streamingControlTaskArray = new ArrayList<StreamingControlTask>();
    private ArrayList<MusicPlayerTask> musicPlayerTaskArray = new ArrayList<MusicPlayerTask>();
    private ArrayList<CopyFileTask> copyFileTaskArray = new ArrayList<CopyFileTask>();

    /**
     * HTTP REQUEST asynchronous call queue object.
     */
    private class HTTPRequestTask implements Runnable {
        RequestId requestId;
        HttpRequest args;
        HttpResponse resp;
        /**
         * Set from submit after the task is added to the list; get-data checks isDone on it and
         * cancel calls cancel(true).
         */
        Future<?> task;

        @Override
        public void run() {
            // Runs on a pool thread and replaces the empty response set at start; get-data reads
            // resp only after isDone is true.
            resp = SYNC_HTTP(args);
        }
    }

    /**
     * STREAMING_CONTROL asynchronous call queue object.
     */
    private class StreamingControlTask implements Runnable {
        RequestId requestId;
        AudioCommand args;
        AudioControlResponse resp;
        Future<?> task;

        @Override
        public void run() {
            // Unlike procedure 5, which passes null, the queued call passes the task's own request
            // id to the handler.
            resp = SYNC_STREAMING_CONTROL(requestId, args);
        }
    }

    /**
     * MUSIC_PLAYER asynchronous call queue object.
     */
    private class MusicPlayerTask implements Runnable {
        RequestId requestId;
        MusicPlayerCommand args;
        MusicPlayerResponse resp;
        Future<?> task;

        @Override
        public void run() {
            resp = SYNC_MUSIC_PLAYER(args);
        }
    }

    /**
     * COPY_FILE asynchronous call queue object.
     */
    private class CopyFileTask implements Runnable {
        RequestId requestId;
        CopyFileCommand args;
        Chunk resp;
        Future<?> task;

        @Override
        public void run() {
            try {
                // If COPY_FILE throws, this assignment never happens, so resp still holds the
                // empty Chunk made by procedure 13 and the catch below fills that object in.
                resp = COPY_FILE(args);
            } catch (RuntimeException e) {
                // A failed copy is reported like a failed wait: err 4 as the last chunk.
                resp.err = 4;
                resp.lastChunk = 1;
                resp.body = null;
                ARPLog.put(LOGTAG, "COPY_FILE : exception occurs. " + e);
            }
        }
    }

    /**
     * dispatch oncRpcCall.
     */
    public void dispatchOncRpcCall(XdrParser xdr, int program, int version, int procedure) throws IOException {
        ARPLog.put(LOGTAG, "# enter dispatchOncRpcCall.");
        ARPLog.put(LOGTAG, "# program   : " + String.valueOf(program));
        ARPLog.put(LOGTAG, "# version   : " + String.valueOf(version));
        ARPLog.put(LOGTAG, "# procedure : " + String.valueOf(procedure));
        try {
            // The program number is only logged; the version alone decides between dispatching and
            // program unavailable.
            if (version == 1) {
                // procedure number check
                switch (procedure) {
                    // Synchronous: decode, run SYNC_HTTP on this thread, encode the reply; the
                    // caller gets no request id.
                    case 1: // SYNC_HTTP
                    {
                        HttpRequest args = new HttpRequest();
                        // XDR Decode
                        // WARNING... may occur Exception.
                        args.xdrDecode(xdr);

                        HttpResponse result = SYNC_HTTP(args);

                        // XDR Encode
                        result.xdrEncode(xdr);
                    }
                    break;
                    case 2: // asynchronous HTTP request id
                    {
                        HTTPRequestTask t = new HTTPRequestTask();
                        t.requestId = new RequestId();
                        t.args = new HttpRequest();
                        t.args.xdrDecode(xdr);
                        // The id is taken only after the arguments decode, so a malformed request
                        // throws before mId advances and consumes no id.
                        t.requestId.id = mId++;
                        // This preset matters if SYNC_HTTP throws: resp stays this object with a
                        // null status, procedure 3 copies that null, and the reply is just
                        // HttpResponse's leading zero.
                        t.resp = new HttpResponse();

                        httpRequestTaskArray.add(t);
                        t.task = mExec.submit(t);

                        // The reply is only the id; the caller polls procedure 3 with it.
                        t.requestId.xdrEncode(xdr);

                    }
                    break;
                    case 3: // asynchronous HTTP get data
                    {
                        RequestId requestId = new RequestId();
                        requestId.xdrDecode(xdr);
                        // Default reply, sent when the id is unknown or its task is still running:
                        // status 0, no headers, empty body, lastChunk 0.
                        HttpResponse response = new HttpResponse();

                        response.status = new HttpStatus();
                        response.headers = new HttpHeader[0];
                        response.body = new byte[0];

                        for (int i = 0; i < httpRequestTaskArray.size(); i++) {
                            if (requestId.id == httpRequestTaskArray.get(i).requestId.id) {
                                HTTPRequestTask t = httpRequestTaskArray.get(i);
                                // A running task's entry stays listed so a later poll can find it;
                                // once a finished result is copied the entry is removed, and
                                // asking again for the same id gets the default reply.
                                if (t.task.isDone()) {
                                    response.status = t.resp.status;
                                    response.headers = t.resp.headers;
                                    response.body = t.resp.body;
                                    response.lastChunk = t.resp.lastChunk;
                                    httpRequestTaskArray.remove(i);
                                }
                                break;
                            }
                        }

                        response.xdrEncode(xdr);
                    }
                    break;
                    case 4: // cancel HTTP
                    {
                        RequestId requestId = new RequestId();
                        requestId.xdrDecode(xdr);
                        RPCStatus st = new RPCStatus();
                        // -1 means no entry had this id; 0 means a matching entry was cancelled
                        // and removed.
                        st.status = -1;
                        for (int i = 0; i < httpRequestTaskArray.size(); i++) {
                            if (requestId.id == httpRequestTaskArray.get(i).requestId.id) {
                                HTTPRequestTask t = httpRequestTaskArray.get(i);
                                // cancel(true) interrupts a handler already running; one still
                                // queued never starts.
                                t.task.cancel(true);
                                httpRequestTaskArray.remove(i);
                                st.status = 0;
                            }
                        }

                        st.xdrEncode(xdr);
                    }
                    break;
                    // STREAMING_CONTROL
                    case 5:
                    {
                        AudioCommand args = new AudioCommand();
                        // XDR Decode
                        // WARNING... may occur Exception.
                        args.xdrDecode(xdr);
                        // No request id exists for a synchronous call, so the handler gets null
                        // here.
                        AudioControlResponse result = SYNC_STREAMING_CONTROL(null, args);
                        // XDR Encode
                        result.xdrEncode(xdr);
                    }
                    break;
                    case 6:
                    {
                        // Same start sequence as procedure 2: decode, take an id, add to the list,
                        // submit, reply with the id.
                        StreamingControlTask t = new StreamingControlTask();
                        t.requestId = new RequestId();
                        t.args = new AudioCommand();
                        t.args.xdrDecode(xdr);
                        t.requestId.id = mId++;
                        t.resp = new AudioControlResponse();

                        streamingControlTaskArray.add(t);
                        t.task = mExec.submit(t);

                        t.requestId.xdrEncode(xdr);

                    }
                    break;
                    case 7:
                    {
                        RequestId requestId = new RequestId();
                        requestId.xdrDecode(xdr);
                        // Chunk reply; err 0 with lastChunk 0 and an empty body tells the caller
                        // the task is unknown or still running.
                        Chunk chunk = new Chunk();
                        chunk.err = 0;
                        chunk.lastChunk = 0;
                        chunk.body = new byte[0];

                        for (int i = 0; i < streamingControlTaskArray.size(); i++) {
                            if (requestId.id == streamingControlTaskArray.get(i).requestId.id) {
                                StreamingControlTask t = streamingControlTaskArray.get(i);
                                if (t.task.isDone()) {
                                    chunk.err = 0;
                                    chunk.lastChunk = 1;
                                    // The handler's command string, encoded as UTF-8, becomes the
                                    // body; lastChunk 1 marks the only chunk and the entry is
                                    // removed.
                                    chunk.body = t.resp.command.getBytes("UTF-8");
                                    streamingControlTaskArray.remove(i);
                                }
                                break;
                            }
                        }

                        chunk.xdrEncode(xdr);
                    }
                    break;
                    case 8:
                    {
                        RequestId requestId = new RequestId();
                        requestId.xdrDecode(xdr);
                        // Same cancel rule as procedure 4: -1 if no entry matched, 0 otherwise.
                        RPCStatus st = new RPCStatus();
                        st.status = -1;
                        for (int i = 0; i < streamingControlTaskArray.size(); i++) {
                            if (requestId.id == streamingControlTaskArray.get(i).requestId.id) {
                                StreamingControlTask t = streamingControlTaskArray.get(i);
                                t.task.cancel(true);
                                streamingControlTaskArray.remove(i);
                                st.status = 0;
                            }
                        }

                        st.xdrEncode(xdr);
                    }
                    break;
                    // MUSIC_PLAYER
                    case 9:
                    {
                        MusicPlayerCommand args = new MusicPlayerCommand();
                        // XDR Decode
                        // WARNING... may occur Exception.
                        args.xdrDecode(xdr);
                        // Synchronous music player call, answered with the handler's own response
                        // encoding.
                        MusicPlayerResponse result = SYNC_MUSIC_PLAYER(args);
                        // XDR Encode
                        result.xdrEncode(xdr);
                    }
                    break;
                    case 10:
                    {
                        // Same start sequence as procedure 2.
                        MusicPlayerTask t = new MusicPlayerTask();
                        t.requestId = new RequestId();
                        t.args = new MusicPlayerCommand();
                        t.args.xdrDecode(xdr);
                        t.requestId.id = mId++;
                        t.resp = new MusicPlayerResponse();

                        musicPlayerTaskArray.add(t);
                        t.task = mExec.submit(t);

                        t.requestId.xdrEncode(xdr);

                    }
                    break;
                    case 11:
                    {
                        RequestId requestId = new RequestId();
                        requestId.xdrDecode(xdr);
                        Chunk chunk = new Chunk();
                        chunk.err = 0;
                        chunk.lastChunk = 0;
                        chunk.body = new byte[0];
                        // Only a command beginning with cmd=artwork makes this call wait; any
                        // other command gets an immediate answer, finished or not.
                        boolean doBlocking = false;

                        searchLoop:
                        for (int i = 0; i < musicPlayerTaskArray.size(); i++) {
                            if (requestId.id == musicPlayerTaskArray.get(i).requestId.id) {
                                MusicPlayerTask t = musicPlayerTaskArray.get(i);
                                // only artwork requests wait for the reply
                                if (t.args.command.startsWith("cmd=artwork")) {
                                    doBlocking = true;
                                }
                                // Deadline of 10000 ms from when the entry is found; with 10 ms
                                // sleeps that is about 1000 checks before the timeout.
                                long doUntil = System.currentTimeMillis() + 10000;
                                while (!t.task.isDone()) {
                                    // A non-artwork task still running ends the search with the
                                    // default chunk (err 0, lastChunk 0, empty body) and keeps its
                                    // entry for the next poll.
                                    if (!doBlocking) break searchLoop;
                                    // Timeout: err 4, lastChunk 1 and a null body, which Chunk
                                    // encodes as empty; the entry is dropped so the late result is
                                    // never delivered.
                                    if (doUntil < System.currentTimeMillis()) {
                                        chunk.err = 4;
                                        chunk.lastChunk = 1;
                                        chunk.body = null;
                                        musicPlayerTaskArray.remove(i);
                                        ARPLog.put(LOGTAG, "MUSIC_PLAYER_CONTROL_GET_DATA : TIME OUT : 10000 ms");
                                        break searchLoop;
                                    }
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        chunk.err = 4;
                                        chunk.lastChunk = 1;
                                        chunk.body = null;
                                        musicPlayerTaskArray.remove(i);
                                        ARPLog.put(LOGTAG, "MUSIC_PLAYER_CONTROL_GET_DATA : InterruptedException occurs. finish to wait for reply.");
                                        break searchLoop;
                                    }
                                }
                                // Reached only once the task is done: at once for a finished
                                // non-artwork task, or after waiting for an artwork one.
                                chunk.err = 0;
                                chunk.lastChunk = 1;
                                chunk.body = t.resp.response;
                                musicPlayerTaskArray.remove(i);
                                // Break right after remove, since index i now points at the next
                                // entry.
                                break;
                            }
                        }
                        chunk.xdrEncode(xdr);
                    }
                    break;
                    case 12:
                    {
                        RequestId requestId = new RequestId();
                        requestId.xdrDecode(xdr);
                        RPCStatus st = new RPCStatus();
                        st.status = -1;
                        for (int i = 0; i < musicPlayerTaskArray.size(); i++) {
                            if (requestId.id == musicPlayerTaskArray.get(i).requestId.id) {
                                MusicPlayerTask t = musicPlayerTaskArray.get(i);
                                t.task.cancel(true);
                                musicPlayerTaskArray.remove(i);
                                st.status = 0;
                            }
                        }
                        st.xdrEncode(xdr);
                    }
                    break;
                    // COPY_FILE
                    case 13:
                    {
                        // Same start sequence as procedure 2.
                        CopyFileTask t = new CopyFileTask();
                        t.requestId = new RequestId();
                        t.args = new CopyFileCommand();
                        t.args.xdrDecode(xdr);
                        t.requestId.id = mId++;
                        // This preset Chunk is the object CopyFileTask's catch fills with err 4 if
                        // COPY_FILE throws.
                        t.resp = new Chunk();

                        copyFileTaskArray.add(t);
                        t.task = mExec.submit(t);

                        t.requestId.xdrEncode(xdr);
                    }
                    break;
                    case 14:
                    {
                        RequestId requestId = new RequestId();
                        requestId.xdrDecode(xdr);
                        Chunk chunk = new Chunk();
                        chunk.err = 0;
                        chunk.lastChunk = 0;
                        chunk.body = new byte[0];

                        searchLoop:
                        for (int i = 0; i < copyFileTaskArray.size(); i++) {
                            if (requestId.id == copyFileTaskArray.get(i).requestId.id) {
                                CopyFileTask t = copyFileTaskArray.get(i);
                                // Every copy get-data blocks, whatever the command, with the same
                                // 10000 ms deadline and 10 ms polling as procedure 11.
                                long doUntil = System.currentTimeMillis() + 10000;

                                while (!t.task.isDone()) {
                                    // Timeout or interrupt gives err 4, lastChunk 1, a null body
                                    // and removes the entry, as in procedure 11.
                                    if (doUntil < System.currentTimeMillis()) {
                                        chunk.err = 4;
                                        chunk.lastChunk = 1;
                                        chunk.body = null;
                                        copyFileTaskArray.remove(i);
                                        ARPLog.put(LOGTAG, "COPY_FILE_GET_DATA : TIME OUT : 10000 ms");
                                        break searchLoop;
                                    }

                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        chunk.err = 4;
                                        chunk.lastChunk = 1;
                                        chunk.body = null;
                                        copyFileTaskArray.remove(i);
                                        ARPLog.put(LOGTAG, "COPY_FILE_GET_DATA : InterruptedException occurs. finish to wait for reply.");
                                        break searchLoop;
                                    }
                                }

                                // err, lastChunk and body pass through from COPY_FILE's Chunk as
                                // they are, and the entry is removed even when lastChunk is 0, so
                                // a second get for the same id gets err 0, lastChunk 0 and an
                                // empty body.
                                chunk.err = t.resp.err;
                                chunk.lastChunk = t.resp.lastChunk;
                                chunk.body = t.resp.body;
                                copyFileTaskArray.remove(i);
                                break;
                            }
                        }
                        chunk.xdrEncode(xdr);
                    }
                    break;
                    case 15:
                    {
                        RequestId requestId = new RequestId();
                        requestId.xdrDecode(xdr);
                        RPCStatus st = new RPCStatus();
                        st.status = -1;

                        for (int i = 0; i < copyFileTaskArray.size(); i++) {
                            if (requestId.id == copyFileTaskArray.get(i).requestId.id) {
                                CopyFileTask t = copyFileTaskArray.get(i);
                                t.task.cancel(true);
                                copyFileTaskArray.remove(i);
                                st.status = 0;
                            }
                        }
                        st.xdrEncode(xdr);
                    }
                    break;
                    // Any procedure number outside 1 to 15.
                    default:
                        xdr.failProcedureUnavailable();
                        break;
                }
            } else {
                // Any version other than 1, whatever the program number.
                xdr.failProgramUnavailable();
            }
        } catch (Exception e) {
            // In case of an invalid message, e.g. when xdrDecode fails.
            xdr.failProgramUnavailable();
        }
    }

    //
    // Procedure skelton
    //
    public abstract HttpResponse SYNC_HTTP(HttpRequest request);
    /**
     * Runs on a pool thread for procedure 13; procedure 14 sends the returned Chunk's err,
     * lastChunk and body unchanged, and a RuntimeException becomes err 4 with lastChunk 1.
     */
    public abstract Chunk COPY_FILE(CopyFileCommand request);
    /**
     * requestId is null for procedure 5 and the task's id for procedure 6; procedure 7 reads only
     * the response's command string.
     */
    public abstract AudioControlResponse SYNC_STREAMING_CONTROL(RequestId requestId, AudioCommand request);
    /**
     * Procedure 11 sends the response field of the result as the chunk body.
     */
    public abstract MusicPlayerResponse SYNC_MUSIC_PLAYER(MusicPlayerCommand request);
}
