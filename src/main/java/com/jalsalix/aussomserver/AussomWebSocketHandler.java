/*
 * Accepts upgraded WebSocket connections, reads the app name and function name from the request
 * path, checks that the app exists, is an AussomServerApp and is enabled, and then hands a new
 * connection object to the app's matching function. One WsConnObj per connection is shared by
 * onConnect and the receive listener; the listener reads the current user callbacks from it for
 * each event and queues the calls through submitInOrder. The listener is installed and receives
 * resumed only after dispatch succeeds. Client-side problems close with code 1008, and server-side
 * failures close with 1011.
 */
package com.jalsalix.aussomserver;

import com.aussom.types.AussomCallback;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.jalsalix.aussomserver.connectors.WsConnObj;

import io.undertow.websockets.WebSocketConnectionCallback;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.CloseMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.nio.ByteBuffer;

import org.xnio.Pooled;

/**
 * Undertow WebSocket upgrade handler that dispatches inbound connections to
 * the @Websocket annotated functions on the running apps.
 *
 * URL shape: /&lt;appName&gt;/&lt;functionName&gt;
 *
 * Flow:
 *   - On connect: extract appName+functionName from the request URI, look up
 *     the registered app and dispatch to the function with that name. If
 *     that fails, close the channel.
 *   - Build a WsConn object for this connection and hand it to the app's
 *     handler.
 *   - On message / binary / close / error, forward to the corresponding
 *     callback registered on the connection.
 */
public class AussomWebSocketHandler implements WebSocketConnectionCallback {
    /**
     * Used only to reach the app registry in the server config.
     */
    private final AussomServer server;

    public AussomWebSocketHandler(AussomServer server) {
        this.server = server;
    }

    @Override
    public void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        // Expect path shape: /appName/functionName
        String uri = exchange.getRequestURI();
        // A null URI becomes empty; it then fails the path check below and the channel is closed
        // with 1008.
        if (uri == null) uri = "";
        // Strip query string
        String path = uri;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        if (path.startsWith("/")) path = path.substring(1);
        // For example, "/chat/join?x=1" becomes "chat/join", which gives app "chat" and function
        // "join". Any segments after the second are ignored, and "" or "/join" fail the check
        // below.
        String[] parts = path.split("/");
        if (parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            closeWithPolicy(channel, "websocket path must be /<appName>/<function>");
            return;
        }
        String appName = parts[0];
        String functionName = parts[1];

        AussomServerAppInt appInt =
            (AussomServerAppInt) server.getConfig().getAppConfig().getApplications().get(appName);
        if (appInt == null) {
            closeWithPolicy(channel, "no such app: " + appName);
            return;
        }
        // The pattern variable binds the app for the rest of the method.
        if (!(appInt instanceof AussomServerApp app)) {
            closeWithPolicy(channel, "app does not support websockets");
            return;
        }
        if (!app.isEnabled()) {
            closeWithPolicy(channel, "app disabled");
            return;
        }

        // Build the backing object shared with the receive callbacks for the
        // lifetime of the connection.
        WsConnObj backing = new WsConnObj();
        // The backing object holds the exchange and channel so that user code can use the
        // connection through it.
        backing.bind(exchange, channel);
        backing.setLogger(app.getAppLogger());
        try {
            // If the source address lookup fails, the failure is ignored and the address is left
            // unset; the connection still proceeds.
            String src = channel.getSourceAddress() == null
                ? "" : channel.getSourceAddress().getAddress().getHostAddress();
            backing.setSrcAddress(src);
        } catch (Throwable ignored) { /* source address unknown */ }

        // Build the WsConn instance handed to user code.
        AussomObject wsConn;
        try {
            // If the WsConn object cannot be built (an exception or a null result), the app can do
            // nothing useful with the connection, so the channel is closed with 1011.
            wsConn = app.buildWsConn(backing);
        } catch (Exception e) {
            app.getAppLogger().err(
                "AussomWebSocketHandler: failed to build WsConn: " + e.getMessage());
            closeWithError(channel, "internal error");
            return;
        }
        if (wsConn == null) {
            closeWithError(channel, "internal error");
            return;
        }

        boolean dispatched;
        try {
            // A false result means the app has no function of that name, so the channel is closed
            // with 1008 instead of 1011.
            dispatched = app.handleWebSocket(functionName, wsConn);
        } catch (Exception e) {
            app.getAppLogger().err(
                "AussomWebSocketHandler: dispatch failed for "
                + appName + "/" + functionName + ": " + e.getMessage());
            closeWithError(channel, "internal error");
            return;
        }
        if (!dispatched) {
            closeWithPolicy(channel,
                "no @Websocket function '" + functionName + "' on app '" + appName + "'");
            return;
        }

        // Hook receive callbacks. Each callback is handed to the backing via
        // submitInOrder, and each callback's failure is caught and logged on
        // its own.
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch,
                                              BufferedTextMessage message) {
                // The text is read on the I/O thread, and only the string is captured for the
                // queued task.
                String text = message.getData();
                AussomCallback cb = backing.getOnMessageCb();
                if (cb == null) return;
                backing.submitInOrder(() -> {
                    try {
                        AussomList args = new AussomList();
                        args.add(new AussomString(text));
                        // Each call runs in a clone of the callback's environment bound to its
                        // current object, so calls do not share one environment instance.
                        cb.call(cb.getEnv().clone(cb.getEnv().getCurObj()), args);
                    } catch (Throwable t) {
                        cb.getEnv().getEngine().getLogger().err(
                            "ws onMessage callback threw: " + t.getMessage());
                    }
                });
            }

            @Override
            protected void onFullBinaryMessage(WebSocketChannel ch,
                                                BufferedBinaryMessage message) {
                // Copy the bytes out of the pooled buffers before submitting,
                // since readAll frees them.
                byte[] bytes = readAll(message);
                AussomCallback cb = backing.getOnBinaryCb();
                if (cb == null) return;
                backing.submitInOrder(() -> {
                    try {
                        // The bytes are wrapped as a script buffer inside the task, using the
                        // callback's engine.
                        AussomObject buf = WsConnObj.bufferFromBytes(
                            cb.getEnv().getEngine(), bytes);
                        AussomList args = new AussomList();
                        args.add(buf);
                        cb.call(cb.getEnv().clone(cb.getEnv().getCurObj()), args);
                    } catch (Throwable t) {
                        cb.getEnv().getEngine().getLogger().err(
                            "ws onBinary callback threw: " + t.getMessage());
                    }
                });
            }

            @Override
            protected void onCloseMessage(CloseMessage cm, WebSocketChannel ch) {
                int code = cm.getCode();
                // A close frame without a reason is passed to the callback as an empty string.
                String reason = cm.getReason() == null ? "" : cm.getReason();
                AussomCallback cb = backing.getOnCloseCb();
                if (cb == null) return;
                backing.submitInOrder(() -> {
                    try {
                        AussomList args = new AussomList();
                        args.add(new AussomInt(code));
                        args.add(new AussomString(reason));
                        cb.call(cb.getEnv().clone(cb.getEnv().getCurObj()), args);
                    } catch (Throwable t) {
                        cb.getEnv().getEngine().getLogger().err(
                            "ws onClose callback threw: " + t.getMessage());
                    }
                });
            }

            @Override
            protected void onError(WebSocketChannel ch, Throwable error) {
                // The base listener's error handling runs first, and the user callback is notified
                // afterwards.
                super.onError(ch, error);
                // A null error becomes "unknown error", and an error with no message falls back to
                // its toString().
                String msg = error == null ? "unknown error"
                    : (error.getMessage() == null ? error.toString() : error.getMessage());
                AussomCallback cb = backing.getOnErrorCb();
                if (cb == null) return;
                backing.submitInOrder(() -> {
                    try {
                        AussomList args = new AussomList();
                        args.add(new AussomString(msg));
                        cb.call(cb.getEnv().clone(cb.getEnv().getCurObj()), args);
                    } catch (Throwable t) {
                        cb.getEnv().getEngine().getLogger().err(
                            "ws onError callback threw: " + t.getMessage());
                    }
                });
            }
        });
        // The channel does not deliver frames to the listener until receives are resumed, so this
        // must run after the setter call.
        channel.resumeReceives();
    }

    /**
     * Used for client-side problems: a bad path, an unknown or disabled app, an unsupported app
     * type or a missing function. No completion callback is passed, and a closed channel is
     * skipped.
     */
    private void closeWithPolicy(WebSocketChannel channel, String reason) {
        // 1008 = Policy Violation.
        if (channel == null) return;
        if (channel.isOpen()) {
            WebSockets.sendClose(1008, reason, channel, null);
        }
    }

    /**
     * Used when building the WsConn object or dispatching to the app fails on the server side.
     */
    private void closeWithError(WebSocketChannel channel, String reason) {
        // 1011 = Internal Error
        if (channel == null) return;
        if (channel.isOpen()) {
            WebSockets.sendClose(1011, reason, channel, null);
        }
    }

    /** Drains the BufferedBinaryMessage's pooled bytes into a single copied
     *  byte[] and frees the pooled buffers. */
    private static byte[] readAll(BufferedBinaryMessage message) {
        // For example, two buffers with 3 and 5 bytes remaining give an 8-byte array, with the
        // second buffer copied starting at offset 3.
        Pooled<ByteBuffer[]> pooled = message.getData();
        try {
            ByteBuffer[] buffers = pooled.getResource();
            // Calculate total
            int total = 0;
            for (ByteBuffer bb : buffers) total += bb.remaining();
            byte[] out = new byte[total];
            int off = 0;
            for (ByteBuffer bb : buffers) {
                int n = bb.remaining();
                bb.get(out, off, n);
                off += n;
            }
            return out;
        } finally {
            // Runs even if copying throws, so the pooled buffers are always returned.
            pooled.free();
        }
    }
}
