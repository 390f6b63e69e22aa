package com.jalsalix.aussomserver.dap;

import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.dap.AussomDapServer;
import com.jalsalix.aussom.dap.VariablesTable;
import com.jalsalix.aussomserver.AussomServer;
import com.jalsalix.aussomserver.AussomServerApp;
import com.jalsalix.aussomserver.AussomServerAppInt;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;

/**
 * Eclipse LSP4J @JsonRequest handlers for Aussom server specific DAP
 * requests.
 *
 * aussom/invokeMethod bridges the DAP wire and
 * AussomServerApp.invokeMethod(String, AussomList).
 *
 * Threading model: handlers return CompletableFuture. The invokeMethod
 * work runs on its own daemon thread, so the calling thread is not
 * blocked while the app method executes.
 */
public final class AussomServerDapHandlers {

    private final AussomDapServer dapServer;

    public AussomServerDapHandlers(AussomDapServer dapServer) {
        this.dapServer = dapServer;
    }

    /**
     * Invoke a method on a registered AussomServerApp.
     *
     * Runs the invocation on a short-lived daemon worker thread and
     * completes the returned future with either the result (display
     * string, type name and variables reference) or an error message.
     */
    @JsonRequest("aussom/invokeMethod")
    public CompletableFuture<AussomInvokeMethodResponse> invokeMethod(
            AussomInvokeMethodArguments args
    ) {
        CompletableFuture<AussomInvokeMethodResponse> cf = new CompletableFuture<>();
        // One new thread per request keeps the LSP4J message thread free. Concurrent requests
        // therefore run concurrently.
        Thread worker = new Thread(() -> {
            AussomInvokeMethodResponse resp = new AussomInvokeMethodResponse();
            try {
                // Validation failures, like all other failures below, complete the future normally
                // with an error set. The future is never completed exceptionally.
                if (args == null || args.getApp() == null || args.getMethod() == null) {
                    resp.setError("invokeMethod: 'app' and 'method' are required.");
                    cf.complete(resp);
                    return;
                }
                AussomServerApp app = lookupApp(args.getApp());
                if (app == null) {
                    resp.setError("No app registered: " + args.getApp());
                    cf.complete(resp);
                    return;
                }
                AussomList argList = new AussomList(false);
                if (args.getArgs() != null) {
                    for (Object a : args.getArgs()) {
                        argList.add(jsonToAussom(a));
                    }
                }

                // Runs on this worker thread, not on any thread owned by the app.
                AussomType ret = app.invokeMethod(args.getMethod(), argList);

                // An AussomException result is reported as the DAP error
                // response instead of being allocated as a variable.
                if (ret != null && ret.isEx()) {
                    AussomException ex = (AussomException) ret;
                    resp.setError(ex.getText());
                } else {
                    resp.setResult(VariablesTable.displayString(ret));
                    resp.setType(VariablesTable.typeName(ret));
                    // Only successful results get a variables reference. Exception results never
                    // allocate one.
                    resp.setVariablesReference(dapServer.allocateAussomReference(ret));
                }
                cf.complete(resp);
            } catch (Throwable t) {
                resp.setError(t.getMessage() != null ? t.getMessage() : t.toString());
                cf.complete(resp);
            }
        }, "aussom-dap-invoke-" + (args != null ? args.getApp() + "/" + args.getMethod() : "?"));
        // Daemon, so an invocation that never returns does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
        return cf;
    }

    /**
     * Resolve a JSON-marshalled value into a matching AussomType.
     */
    public static AussomType jsonToAussom(Object o) {
        // lsp4j hands untyped JSON values over as gson JsonElements; make them plain Java values.
        if (o instanceof com.google.gson.JsonElement j) o = new com.google.gson.GsonBuilder()
                .setObjectToNumberStrategy(com.google.gson.ToNumberPolicy.LONG_OR_DOUBLE).create().fromJson(j, Object.class);
        if (o == null) return new AussomNull();
        if (o instanceof Boolean) return new AussomBool(((Boolean) o).booleanValue());
        if (o instanceof String) return new AussomString((String) o);
        if (o instanceof Number) {
            Number n = (Number) o;
            double d = n.doubleValue();
            // Integral finite values become AussomInt: 3.0 gives 3, while 3.5, NaN and infinities
            // stay AussomDouble.
            if (!Double.isNaN(d) && !Double.isInfinite(d)
                    && d == Math.floor(d)
                    && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
                // longValue() rather than (long) d keeps Long inputs exact above 2^53:
                // 9007199254740993 as a double is ...992, but longValue() returns ...993.
                return new AussomInt(n.longValue());
            }
            return new AussomDouble(d);
        }
        if (o instanceof List<?>) {
            AussomList al = new AussomList(false);
            for (Object e : (List<?>) o) al.add(jsonToAussom(e));
            return al;
        }
        if (o instanceof Map<?, ?>) {
            AussomMap am = new AussomMap();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                // Keys are stringified, so a null key becomes "null".
                am.put(String.valueOf(e.getKey()), jsonToAussom(e.getValue()));
            }
            return am;
        }
        // Any other type is passed through as its string form.
        return new AussomString(String.valueOf(o));
    }

    /**
     * Returns null when the name is absent, maps to a non-AussomServerApp, or the lookup throws.
     * The caller reports all three cases as "No app registered".
     */
    private static AussomServerApp lookupApp(String appName) {
        try {
            AussomServerAppInt appInt =
                    (AussomServerAppInt) AussomServer.get().getConfig().getAppConfig()
                            .getApplications().get(appName);
            if (!(appInt instanceof AussomServerApp)) return null;
            return (AussomServerApp) appInt;
        } catch (Exception e) {
            return null;
        }
    }
}
