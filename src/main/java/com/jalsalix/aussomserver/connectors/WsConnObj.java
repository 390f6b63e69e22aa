package com.jalsalix.aussomserver.connectors;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.LoggingInt;
import com.aussom.ast.astClass;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.test.WsConnLike;

import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Concrete Aussom-side WebSocket connection wrapper. Implements the
 * 11-method WsConnLike Java interface.
 *
 * Captured state:
 *   - reqPath    : raw URL path from the upgrade request
 *   - queryString: raw query string from the upgrade request
 *   - srcAddress : source address of the client
 *   - headers    : Map<String, Object> -- lowercase name -> String
 *                  (single value) or List<String> (multi-value).
 *
 * Callback dispatch:
 *   - The assignable callbacks (onMessage, onBinary, onClose, onError)
 *     are stored per instance. Tasks that invoke them are submitted to a
 *     per-instance ConcurrentLinkedQueue guarded by an atomic draining flag.
 *   - The first submit to flip draining from false to true schedules
 *     a drainer task on the channel's XnioWorker. Subsequent submits
 *     just enqueue. The drainer invokes each task in order, then
 *     clears the flag and re-checks the queue.
 *   - Result: callbacks remain serialized per-connection without
 *     blocking the XNIO I/O thread, and ordering is preserved across
 *     the queue.
 *
 * Server API: send, sendBytes, close, and the four on* setters execute
 * inline on the calling Aussom thread and delegate to WebSockets.send*().
 */
public class WsConnObj implements WsConnLike {

    /**
     * Null until bind(). While null, submitInOrder drops tasks and every send, sendBytes and close
     * call does nothing.
     */
    private WebSocketChannel channel;

    private String reqPath     = "";
    private String queryString = "";
    private String srcAddress  = "";
    /**
     * Each value is either a String (one header value) or an ArrayList<String> (several values).
     * getReqHeaders only converts these two types.
     */
    private final Map<String, Object> headerSnapshot = new HashMap<>();

    private AussomCallback onMessageCb = null;
    private AussomCallback onBinaryCb  = null;
    private AussomCallback onCloseCb   = null;
    private AussomCallback onErrorCb   = null;

    /**
     * Holds callback tasks in submission order. Tasks are consumed only by drainQueue.
     */
    private final ConcurrentLinkedQueue<Runnable> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * True while a drainer is scheduled or running. At most one drainQueue runs per connection at
     * a time.
     */
    private final AtomicBoolean draining = new AtomicBoolean(false);

    private LoggingInt logger = null;

    /**
     * Wire to a freshly-opened WebSocket channel and capture the
     * request path, query string and headers of the upgrade request.
     */
    public void bind(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        this.channel = channel;
        if (exchange != null) {
            this.reqPath     = nullSafe(exchange.getRequestURI());
            this.queryString = nullSafe(exchange.getQueryString());
            // Snapshot headers with lowercased names.
            Map<String, java.util.List<String>> hdrs = exchange.getRequestHeaders();
            if (hdrs != null) {
                for (Map.Entry<String, java.util.List<String>> e : hdrs.entrySet()) {
                    // A null header name is stored under "". Names that differ only in case share
                    // one key, so the entry put last replaces the earlier one.
                    String key = e.getKey() == null ? "" : e.getKey().toLowerCase();
                    java.util.List<String> vals = e.getValue();
                    // Headers with no values are left out of the snapshot entirely.
                    if (vals == null || vals.isEmpty()) {
                        continue;
                    }
                    if (vals.size() == 1) {
                        this.headerSnapshot.put(key, vals.get(0));
                    } else {
                        // Copied so the snapshot does not share the exchange's list.
                        this.headerSnapshot.put(key, new ArrayList<>(vals));
                    }
                }
            }
        }
    }

    /**
     * Set the source address of the connected client. Null is ignored.
     */
    public void setSrcAddress(String address) {
        if (address != null) {
            this.srcAddress = address;
        }
    }

    /**
     * Set the logger that should receive callback-exception output.
     */
    public void setLogger(LoggingInt Logger) {
        this.logger = Logger;
    }

    public WebSocketChannel getChannel() {
        return this.channel;
    }

    public AussomCallback getOnMessageCb() {
        return this.onMessageCb;
    }

    public AussomCallback getOnBinaryCb() {
        return this.onBinaryCb;
    }

    public AussomCallback getOnCloseCb() {
        return this.onCloseCb;
    }

    public AussomCallback getOnErrorCb() {
        return this.onErrorCb;
    }

    /**
     * Submit a callback task to be dispatched in FIFO order on the
     * channel's XnioWorker. The first submit to a given connection's queue
     * schedules the drainer; subsequent submits just enqueue. The
     * drainer runs tasks one at a time on a worker thread, so the
     * Aussom-side callback model stays single-threaded per connection.
     */
    public void submitInOrder(Runnable r) {
        // Tasks submitted before bind() have no worker to run on and are discarded.
        if (r == null || this.channel == null) {
            return;
        }
        // Enqueue before the flag test. A drainer that is finishing either polls this task or sees
        // it in its final re-check, so the task is never stranded.
        this.taskQueue.offer(r);
        // Only the submitter that flips false to true schedules a drainer. Other submitters rely
        // on the drainer already running.
        if (this.draining.compareAndSet(false, true)) {
            this.channel.getWorker().execute(this::drainQueue);
        }
    }

    /**
     * Worker-thread drain loop. Pops tasks in FIFO order and invokes
     * each in sequence. After the queue is empty, releases the draining
     * flag and checks once more to pick up any tasks that arrived
     * between the empty-check and the flag-clear.
     */
    private void drainQueue() {
        try {
            Runnable next;
            // Tasks offered while this loop runs are picked up by the same loop.
            while ((next = this.taskQueue.poll()) != null) {
                // Each task is isolated so one failing callback neither stops later tasks nor
                // leaves draining stuck at true. With no logger set, the failure is dropped
                // silently.
                try {
                    next.run();
                } catch (Throwable t) {
                    if (this.logger != null) {
                        this.logger.err("WsConnObj: callback threw: " + t.getMessage());
                    }
                }
            }
        } finally {
            // The flag must be cleared before the re-check below. In the reverse order, a task
            // offered after the check would find the flag still true and never be drained.
            this.draining.set(false);
            // re-check: tasks may have arrived between poll() returning null
            // and draining.set(false). If so, schedule another drain.
            if (!this.taskQueue.isEmpty()
                    && this.draining.compareAndSet(false, true)) {
                // The compareAndSet above ensures only one of this re-check or a concurrent
                // submitter schedules the next drain.
                this.channel.getWorker().execute(this::drainQueue);
            }
        }
    }

    // ---------------- WsConnLike: user-facing methods -----------------------

    @Override
    public AussomType send(Environment env, ArrayList<AussomType> args) {
        // A missing or null argument sends an empty text frame.
        String text = (args.size() > 0 && args.get(0) != null)
                ? args.get(0).getValueString() : "";
        if (this.channel != null && this.channel.isOpen()) {
            // No completion callback is passed, so a failed send is not reported to the caller.
            WebSockets.sendText(text, this.channel, null);
        }
        // Returns the calling Aussom instance when there is one, else AussomNull. The setters and
        // other senders below do the same.
        return (env.getClassInstance() != null)
                ? env.getClassInstance() : new AussomNull();
    }

    @Override
    public AussomType sendBytes(Environment env, ArrayList<AussomType> args) {
        // Any argument that is not an object wrapping an ABuffer is ignored without error.
        if (this.channel != null && this.channel.isOpen()
                && args.size() > 0 && (args.get(0) instanceof AussomObject)) {
            AussomObject obj = (AussomObject) args.get(0);
            Object ext = obj.getExternObject();
            if (ext instanceof ABuffer) {
                ABuffer abuf = (ABuffer) ext;
                // wrap does not copy, so the frame is sent from the array the ABuffer returns.
                ByteBuffer bb = ByteBuffer.wrap(abuf.getBuffer());
                WebSockets.sendBinary(bb, this.channel, null);
            }
        }
        return (env.getClassInstance() != null)
                ? env.getClassInstance() : new AussomNull();
    }

    @Override
    public AussomType onMessage(Environment env, ArrayList<AussomType> args) {
        // A missing or non-callback argument clears the handler.
        this.onMessageCb = (args.size() > 0 && (args.get(0) instanceof AussomCallback))
                ? (AussomCallback) args.get(0) : null;
        return (env.getClassInstance() != null)
                ? env.getClassInstance() : new AussomNull();
    }

    @Override
    public AussomType onBinary(Environment env, ArrayList<AussomType> args) {
        this.onBinaryCb = (args.size() > 0 && (args.get(0) instanceof AussomCallback))
                ? (AussomCallback) args.get(0) : null;
        return (env.getClassInstance() != null)
                ? env.getClassInstance() : new AussomNull();
    }

    @Override
    public AussomType onClose(Environment env, ArrayList<AussomType> args) {
        this.onCloseCb = (args.size() > 0 && (args.get(0) instanceof AussomCallback))
                ? (AussomCallback) args.get(0) : null;
        return (env.getClassInstance() != null)
                ? env.getClassInstance() : new AussomNull();
    }

    @Override
    public AussomType onError(Environment env, ArrayList<AussomType> args) {
        this.onErrorCb = (args.size() > 0 && (args.get(0) instanceof AussomCallback))
                ? (AussomCallback) args.get(0) : null;
        return (env.getClassInstance() != null)
                ? env.getClassInstance() : new AussomNull();
    }

    @Override
    public AussomType close(Environment env, ArrayList<AussomType> args) {
        // 1000 is the WebSocket normal-closure status code.
        int code = 1000;
        String reason = "";
        if (args.size() > 0 && (args.get(0) instanceof AussomInt)) {
            // The cast keeps the low 32 bits: 4294968296 (2^32 + 1000) becomes 1000.
            code = (int) ((AussomInt) args.get(0)).getValue();
        }
        if (args.size() > 1 && (args.get(1) instanceof AussomString)) {
            reason = ((AussomString) args.get(1)).getValue();
        }
        if (this.channel != null && this.channel.isOpen()) {
            WebSockets.sendClose(code, reason, this.channel, null);
        }
        return (env.getClassInstance() != null)
                ? env.getClassInstance() : new AussomNull();
    }

    @Override
    public AussomType getReqPath(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.reqPath);
    }

    @Override
    public AussomType getQueryString(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.queryString);
    }

    @Override
    public AussomType getSrcAddress(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.srcAddress);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AussomType getReqHeaders(Environment env, ArrayList<AussomType> args) {
        // A new map is built on every call, so changes made by the caller never reach
        // headerSnapshot.
        AussomMap mp = new AussomMap();
        for (Map.Entry<String, Object> e : this.headerSnapshot.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String) {
                mp.put(e.getKey(), new AussomString((String) v));
            } else if (v instanceof java.util.List) {
                AussomList lst = new AussomList();
                for (Object item : (java.util.List<Object>) v) {
                    // Null list items become "".
                    lst.add(new AussomString((item == null) ? "" : item.toString()));
                }
                mp.put(e.getKey(), lst);
            }
        }
        return mp;
    }

    // ---------------- Buffer wrapper creation (Java-only) -------------------

    /**
     * Build an AussomObject wrapping a fresh ABuffer over the given byte
     * array. If the engine has no 'Buffer' class definition registered,
     * the object is returned without a class definition and an error is logged.
     *
     * @param Eng    Aussom Engine instance used to resolve the Buffer class.
     * @param bytes  Bytes to wrap; null leaves the buffer unset.
     * @return An AussomObject wrapping the ABuffer.
     */
    public static AussomObject bufferFromBytes(Engine Eng, byte[] bytes) {
        ABuffer abuf = new ABuffer();
        if (bytes != null) {
            abuf.setBuffer(bytes);
        }

        AussomObject obj = new AussomObject();
        // With a null engine, no class is resolved and nothing is logged.
        astClass def = (Eng != null) ? Eng.getClassByName("Buffer") : null;
        if (def != null) {
            obj.setClassDef(def);
        } else if (Eng != null) {
            Eng.getLogger().err("WsConnObj.bufferFromBytes: failed to resolve Buffer classDef.");
        }
        // The buffer is attached even when the class lookup failed.
        obj.setExternObject(abuf);
        return obj;
    }

    private static String nullSafe(String s) {
        return (s == null) ? "" : s;
    }
}
