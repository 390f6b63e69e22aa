/*
 * Stands in for a websocket connection: test code presets the request details and plays the remote
 * peer, while script code uses the same methods as WsConnLike. Scripts register callbacks with the
 * on* methods, and test code triggers them with the fire* methods. Both go through the shared
 * invoke helper, which logs any throwable instead of passing it on. Text and buffers sent through
 * send and sendBytes, and the arguments of close, are stored in fields that the getters turn back
 * into Aussom values. Every method that returns no data returns the calling class instance, or
 * null, through ret.
 */
package com.jalsalix.aussomserver.test;

import com.aussom.Environment;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.connectors.WsConnObj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test double for a websocket connection.
 *
 * <p>Test code drives the script through the {@code fire*} methods,
 * which invoke whichever callback is currently registered via
 * {@code onMessage} / {@code onBinary} / {@code onClose} /
 * {@code onError}. Outbound activity is recorded in
 * {@code getSentTexts} / {@code getSentBinary}, and the close
 * state is readable via {@code wasClosed} / {@code getCloseCode}
 * / {@code getCloseReason}.</p>
 */
public class MockWsConnObj implements WsConnLike {
    private String reqPath = "/";
    private String queryString = "";
    private String srcAddress = "127.0.0.1";
    /**
     * Keys are lowercased header names. A value is a String for a header set once, or a
     * List<String> once the same name is set again. Insertion order is kept for getReqHeaders.
     */
    private final Map<String, Object> reqHeaders = new LinkedHashMap<>();

    /**
     * Only one callback per event is kept. Registering again replaces it, and registering a
     * non-callback clears it to null, which turns the matching fire method into a no-op.
     */
    private AussomCallback onMessageCb = null;
    private AussomCallback onBinaryCb = null;
    private AussomCallback onCloseCb = null;
    private AussomCallback onErrorCb = null;

    /**
     * Entries are kept in call order. Nothing here ever clears these lists, so they accumulate for
     * the life of the object.
     */
    private final List<String> sentTexts = new ArrayList<>();
    private final List<byte[]> sentBinary = new ArrayList<>();

    /**
     * These stay false, 0 and empty until close() is called; fireClose never changes them.
     */
    private boolean closed = false;
    private int closeCode = 0;
    private String closeReason = "";

    // ─── Test seams ───────────────────────────────────────────────────────────

    public AussomType setReqPath(Environment env, ArrayList<AussomType> args) {
        // Each setter casts without a type check, so a non-string argument raises
        // ClassCastException and a missing one raises IndexOutOfBoundsException.
        this.reqPath = ((AussomString) args.get(0)).getValue();
        return ret(env);
    }

    public AussomType setQueryString(Environment env, ArrayList<AussomType> args) {
        this.queryString = ((AussomString) args.get(0)).getValue();
        return ret(env);
    }

    public AussomType setSrcAddress(Environment env, ArrayList<AussomType> args) {
        this.srcAddress = ((AussomString) args.get(0)).getValue();
        return ret(env);
    }

    public AussomType setReqHeader(Environment env, ArrayList<AussomType> args) {
        // Lowercasing merges differently cased names, so setting "Accept" and then "accept" fills
        // one entry.
        String name = ((AussomString) args.get(0)).getValue().toLowerCase();
        String value = ((AussomString) args.get(1)).getValue();
        Object existing = reqHeaders.get(name);
        // The first value is stored as a plain String. A second value replaces it with a list of
        // both, so setting x-a to "a" and then "b" gives ["a", "b"], and a third set appends to
        // that list.
        if (existing == null) {
            reqHeaders.put(name, value);
        } else if (existing instanceof String) {
            List<String> lst = new ArrayList<>();
            lst.add((String) existing);
            lst.add(value);
            reqHeaders.put(name, lst);
        } else if (existing instanceof List) {
            @SuppressWarnings("unchecked")
            List<String> lst = (List<String>) existing;
            lst.add(value);
        }
        return ret(env);
    }

    /**
     * fireMessage(text) — invokes the currently-registered onMessage
     * callback with the given text. No-op if no callback registered.
     */
    public AussomType fireMessage(Environment env, ArrayList<AussomType> args) {
        if (onMessageCb == null) return ret(env);
        String text = ((AussomString) args.get(0)).getValue();
        AussomList cbArgs = new AussomList();
        cbArgs.add(new AussomString(text));
        invoke(onMessageCb, cbArgs, "fireMessage");
        return ret(env);
    }

    public AussomType fireBinary(Environment env, ArrayList<AussomType> args) {
        if (onBinaryCb == null) return ret(env);
        AussomList cbArgs = new AussomList();
        // The argument is passed through unchecked, so the callback receives whatever value the
        // test supplied.
        cbArgs.add(args.get(0));
        invoke(onBinaryCb, cbArgs, "fireBinary");
        return ret(env);
    }

    public AussomType fireClose(Environment env, ArrayList<AussomType> args) {
        if (onCloseCb == null) return ret(env);
        // The code is read as a long and rewrapped. Unlike close(), firing records no close state.
        long code = ((AussomInt) args.get(0)).getValue();
        String reason = ((AussomString) args.get(1)).getValue();
        AussomList cbArgs = new AussomList();
        cbArgs.add(new AussomInt(code));
        cbArgs.add(new AussomString(reason));
        invoke(onCloseCb, cbArgs, "fireClose");
        return ret(env);
    }

    public AussomType fireError(Environment env, ArrayList<AussomType> args) {
        if (onErrorCb == null) return ret(env);
        String msg = ((AussomString) args.get(0)).getValue();
        AussomList cbArgs = new AussomList();
        cbArgs.add(new AussomString(msg));
        invoke(onErrorCb, cbArgs, "fireError");
        return ret(env);
    }

    private static void invoke(AussomCallback cb, AussomList args, String tag) {
        try {
            // The callback runs in a clone of its own captured environment for that environment's
            // current object, not in the env passed to the fire method.
            cb.call(cb.getEnv().clone(cb.getEnv().getCurObj()), args);
        } catch (Throwable t) {
            cb.getEnv().getEngine().getLogger().err(
                    "MockWsConnObj." + tag + " callback threw: " + t.getMessage());
        }
    }

    /**
     * getSentTexts() — returns a {@code AussomList} of strings recorded
     * via {@code send(text)}.
     */
    public AussomType getSentTexts(Environment env, ArrayList<AussomType> args) {
        AussomList lst = new AussomList();
        for (String s : sentTexts) {
            lst.add(new AussomString(s));
        }
        return lst;
    }

    /**
     * getSentBinary() — returns a {@code AussomList} of {@code byte[]}-backed
     * {@code Buffer} instances recorded via {@code sendBytes(buf)}.
     */
    public AussomType getSentBinary(Environment env, ArrayList<AussomType> args) {
        AussomList lst = new AussomList();
        for (byte[] b : sentBinary) {
            // Each stored byte array is rewrapped as a script buffer through WsConnObj's helper,
            // so each call builds new buffer objects.
            lst.add(WsConnObj.bufferFromBytes(env.getEngine(), b));
        }
        return lst;
    }

    public AussomType wasClosed(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(closed);
    }

    public AussomType getCloseCode(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(closeCode);
    }

    public AussomType getCloseReason(Environment env, ArrayList<AussomType> args) {
        return new AussomString(closeReason);
    }

    // ─── WsConn-shaped API ────────────────────────────────────────────────────

    public AussomType send(Environment env, ArrayList<AussomType> args) {
        // A missing or null argument records an empty string. Any other value is recorded by its
        // string form, so send(5) stores "5".
        String text = (args.size() > 0 && args.get(0) != null) ? args.get(0).getValueString() : "";
        sentTexts.add(text);
        return ret(env);
    }

    public AussomType sendBytes(Environment env, ArrayList<AussomType> args) {
        // Anything other than an object wrapping an ABuffer is ignored, which leaves sentBinary
        // unchanged.
        if (args.size() > 0 && args.get(0) instanceof AussomObject) {
            AussomObject obj = (AussomObject) args.get(0);
            Object ext = obj.getExternObject();
            if (ext instanceof ABuffer) {
                sentBinary.add(((ABuffer) ext).getBuffer());
            }
        }
        return ret(env);
    }

    public AussomType onMessage(Environment env, ArrayList<AussomType> args) {
        this.onMessageCb = (args.size() > 0 && args.get(0) instanceof AussomCallback)
            ? (AussomCallback) args.get(0) : null;
        return ret(env);
    }

    public AussomType onBinary(Environment env, ArrayList<AussomType> args) {
        this.onBinaryCb = (args.size() > 0 && args.get(0) instanceof AussomCallback)
            ? (AussomCallback) args.get(0) : null;
        return ret(env);
    }

    public AussomType onClose(Environment env, ArrayList<AussomType> args) {
        this.onCloseCb = (args.size() > 0 && args.get(0) instanceof AussomCallback)
            ? (AussomCallback) args.get(0) : null;
        return ret(env);
    }

    public AussomType onError(Environment env, ArrayList<AussomType> args) {
        this.onErrorCb = (args.size() > 0 && args.get(0) instanceof AussomCallback)
            ? (AussomCallback) args.get(0) : null;
        return ret(env);
    }

    public AussomType close(Environment env, ArrayList<AussomType> args) {
        // The code defaults to 1000 and the reason to empty when the arguments are absent or of
        // the wrong type. The long code is narrowed to int by the cast.
        int code = 1000;
        String reason = "";
        if (args.size() > 0 && args.get(0) instanceof AussomInt) {
            code = (int) ((AussomInt) args.get(0)).getValue();
        }
        if (args.size() > 1 && args.get(1) instanceof AussomString) {
            reason = ((AussomString) args.get(1)).getValue();
        }
        // State is recorded before the callback runs, so a callback that calls wasClosed already
        // sees true. Repeated close calls overwrite the code and reason and fire the callback
        // again.
        this.closed = true;
        this.closeCode = code;
        this.closeReason = reason;

        // close() also fires the registered close callback.
        if (onCloseCb != null) {
            AussomList cbArgs = new AussomList();
            cbArgs.add(new AussomInt(code));
            cbArgs.add(new AussomString(reason));
            invoke(onCloseCb, cbArgs, "close");
        }
        return ret(env);
    }

    public AussomType getReqPath(Environment env, ArrayList<AussomType> args) {
        return new AussomString(reqPath);
    }

    public AussomType getQueryString(Environment env, ArrayList<AussomType> args) {
        return new AussomString(queryString);
    }

    public AussomType getSrcAddress(Environment env, ArrayList<AussomType> args) {
        return new AussomString(srcAddress);
    }

    public AussomType getReqHeaders(Environment env, ArrayList<AussomType> args) {
        // Single values become strings and repeated headers become lists, with null list items
        // turned into empty strings.
        AussomMap mp = new AussomMap();
        for (Map.Entry<String, Object> e : reqHeaders.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String) {
                mp.put(e.getKey(), new AussomString((String) v));
            } else if (v instanceof List) {
                AussomList lst = new AussomList();
                for (Object item : (List<?>) v) {
                    lst.add(new AussomString(item == null ? "" : item.toString()));
                }
                mp.put(e.getKey(), lst);
            }
        }
        return mp;
    }

    private static AussomType ret(Environment env) {
        // Returns the script object the method was called on, or an Aussom null when there is
        // none.
        return env.getClassInstance() != null ? env.getClassInstance() : new AussomNull();
    }
}
