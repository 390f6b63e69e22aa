/*
 * Each test starts Main as a child JVM in a fresh temp dir with debug flags, then drives it
 * through an lsp4j DAP client, as an IDE would. The client connects over a socket (connect) or
 * over the child's stdin/stdout (open). The usual order is startServer, connect, breakpoints,
 * configDone, awaitHttp, then an HTTP request that hits a breakpoint. The test then inspects the
 * stopped thread and continues it. The fields proc, server, client and httpPort are shared per
 * test, and stop kills proc after each one.
 */
package com.jalsalix.aussom.dap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.aussomserver.TestServer;
import com.jalsalix.aussomserver.dap.AussomInvokeMethodArguments;
import com.jalsalix.aussomserver.dap.AussomInvokeMethodResponse;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.lang.Thread;

import org.eclipse.lsp4j.debug.*;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.debug.DebugLauncher;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The debugger's jobs, driven as an IDE drives them: the server or test runner runs as a
 * subprocess and a DAP client of lsp4j talks to it over tcp or stdio.
 */
class AussomDapServerTest {
    /**
     * The tests' breakpoint lines are 1-based lines of this text: 5 is name = "World", 11 is the
     * msg line in greet, 17 is the loop body, 19 the send after the loop and 22 the throw; the
     * trailing "" ends the file with a newline.
     */
    static final String APP = String.join("\n",
            "class helloworld : AppBase {",
            "    private hits = 0;",
            "    public index(req) {",
            "        this.hits += 1;",
            "        name = \"World\";",
            "        greeting = this.greet(name);",
            "        c.log(\"said \" + greeting);",
            "        req.send(greeting);",
            "    }",
            "    public greet(string who) {",
            "        msg = \"Hello \" + who;",
            "        return msg;",
            "    }",
            "    public loop(req) {",
            "        total = 0;",
            "        for (i = 0; i < 5; i++) {",
            "            total += i;",
            "        }",
            "        req.send(\"\" + total);",
            "    }",
            "    public boom(req) {",
            "        throw \"kaboom\";",
            "    }",
            "    public helloworld() {",
            "        this.hits = 0;",
            "    }",
            "}", "");

    /** The server side plus aussom/invokeMethod. */
    public interface Server extends IDebugProtocolServer {
        /**
         * lsp4j sends this proxy method as a JSON-RPC request with the given method name, next to
         * the standard DAP requests.
         */
        @JsonRequest("aussom/invokeMethod")
        CompletableFuture<AussomInvokeMethodResponse> invokeMethod(AussomInvokeMethodArguments args);
    }

    /** Collects stopped/terminated events and the output text. */
    static class Client implements IDebugProtocolClient {
        /**
         * Holds the string "initialized" and the stopped and terminated argument objects in
         * arrival order; stopped() consumes the queue, so an event it skips is gone.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        /**
         * StringBuffer because output events are appended on lsp4j's listener thread while the
         * test thread reads.
         */
        final StringBuffer out = new StringBuffer();
        @Override public void initialized() { events.add("initialized"); }
        @Override public void stopped(StoppedEventArguments a) { events.add(a); }
        @Override public void terminated(TerminatedEventArguments a) { events.add(a); }
        @Override public void output(OutputEventArguments a) { out.append(a.getOutput()); }

        StoppedEventArguments stopped() throws Exception {
            // Each poll waits up to 30 s; non-stopped events are dropped, and the loop ends only
            // when a poll times out.
            for (Object e; (e = events.poll(30, TimeUnit.SECONDS)) != null; )
                if (e instanceof StoppedEventArguments s) return s;
            throw new AssertionError("no stopped event; output: " + out);
        }

        /** Output events travel apart from the HTTP answer, so wait for them. */
        void awaitOut(String text) throws Exception {
            // Checks every 100 ms and fails after 101 sleeps, about 10 s.
            for (int i = 0; !out.toString().contains(text); i++) {
                if (i > 100) throw new AssertionError("no output '" + text + "' in: " + out);
                Thread.sleep(100);
            }
        }
    }

    /**
     * JUnit gives each test its own dir, which is also the child's working directory.
     */
    @TempDir Path dir;
    Process proc;
    final Client client = new Client();
    Server server;
    final HttpClient http = HttpClient.newHttpClient();
    int httpPort;

    @AfterEach
    void stop() throws Exception {
        // Waiting after the kill lets the process release its ports and files before the next test
        // or the temp dir cleanup.
        if (proc != null) proc.destroyForcibly().waitFor();
    }

    Process java(String... args) throws Exception {
        // Uses the test JVM's own java binary and classpath, so the child runs the Main being
        // tested.
        List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "com.jalsalix.aussomserver.Main"));
        cmd.addAll(Arrays.asList(args));
        // Stderr goes to dir/err.txt, which connect and awaitHttp include in their failure
        // messages; stdout stays a pipe, which the stdio test uses as the DAP channel.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(dir.resolve("err.txt").toFile()).start();
    }

    /** Starts the server with the helloworld app and the given debug flags. */
    void startServer(String... flags) throws Exception {
        // freePort binds port 0 and closes the socket, returning the number the OS chose.
        httpPort = TestServer.freePort();
        TestServer.newProject(dir, httpPort, null);
        TestServer.addApp(dir, "helloworld", APP, null);
        // config.yaml and apps are relative paths, resolved against dir as the child's working
        // directory.
        List<String> args = new java.util.ArrayList<>(List.of("-s", "-cf", "config.yaml", "-ad", "apps", "--debug"));
        args.addAll(Arrays.asList(flags));
        proc = java(args.toArray(new String[0]));
    }

    /** Connects over tcp (retrying while the server starts, up to 60 s) and runs initialize and attach. */
    void connect(int port) throws Exception {
        Socket s = null;
        for (int i = 0; s == null; i++) {
            try { s = new Socket("127.0.0.1", port); } catch (Exception e) {
                // Gives up after 601 failed tries (about 60 s of 100 ms sleeps), or at once if the
                // child has exited.
                if (i > 600 || !proc.isAlive())
                    throw new AssertionError("no debug listener: " + Files.readString(dir.resolve("err.txt")), e);
                Thread.sleep(100);
            }
        }
        // The client must be listening and initialized before attach, since attach's reply and the
        // initialized event come over this stream.
        open(s.getInputStream(), s.getOutputStream());
        server.attach(Map.of()).get(10, TimeUnit.SECONDS);
        // The initialized event must be the first queued event; a stopped event here would fail
        // the assert.
        assertEquals("initialized", client.events.poll(10, TimeUnit.SECONDS));
    }

    void open(java.io.InputStream in, java.io.OutputStream out) throws Exception {
        Launcher<Server> l = DebugLauncher.createLauncher(client, Server.class, in, out);
        // Starts the background reader; without it the initialize future below would never
        // complete.
        l.startListening();
        server = l.getRemoteProxy();
        server.initialize(new InitializeRequestArguments()).get(10, TimeUnit.SECONDS);
    }

    /**
     * The path the server reports in stack frames; it is compared canonically, since the server
     * may report a different spelling of the same path.
     */
    Path appFile() { return dir.resolve("apps/helloworld/helloworld.aus").toAbsolutePath(); }

    void breakpoints(Path file, SourceBreakpoint... bps) throws Exception {
        SetBreakpointsArguments a = new SetBreakpointsArguments();
        Source src = new Source();
        src.setPath(file.toString());
        a.setSource(src);
        a.setBreakpoints(bps);
        // Under DAP each call replaces all breakpoints of that source, so every breakpoint for a
        // file must be passed in one call.
        server.setBreakpoints(a).get(10, TimeUnit.SECONDS);
    }

    static SourceBreakpoint bp(int line, String condition, String logMessage) {
        SourceBreakpoint b = new SourceBreakpoint();
        b.setLine(line);
        b.setCondition(condition);
        b.setLogMessage(logMessage);
        return b;
    }

    /**
     * Async, because a request that hits a breakpoint blocks until the test continues the thread.
     */
    CompletableFuture<HttpResponse<String>> get(String path) {
        return http.sendAsync(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Waits until the HTTP port answers (the boot has passed the debugger gate). */
    void awaitHttp() throws Exception {
        for (int i = 0; ; i++) {
            // Any HTTP reply, even an error status for /nothere, means the server is serving; only
            // a failed connection counts as not up yet.
            try { get("/nothere").get(5, TimeUnit.SECONDS); return; } catch (Exception e) {
                if (i > 600 || !proc.isAlive()) throw new AssertionError("server did not boot: " + Files.readString(dir.resolve("err.txt")));
                Thread.sleep(100);
            }
        }
    }

    StackFrame top(int tid) throws Exception {
        StackTraceArguments a = new StackTraceArguments();
        a.setThreadId(tid);
        // Index 0 is the innermost frame, the one where the thread stopped.
        return server.stackTrace(a).get(10, TimeUnit.SECONDS).getStackFrames()[0];
    }

    String eval(StackFrame f, String expr) throws Exception {
        EvaluateArguments a = new EvaluateArguments();
        a.setExpression(expr);
        a.setFrameId(f.getId());
        return server.evaluate(a).get(10, TimeUnit.SECONDS).getResult();
    }

    Map<String, String> vars(int ref) throws Exception {
        VariablesArguments a = new VariablesArguments();
        a.setVariablesReference(ref);
        Map<String, String> m = new java.util.HashMap<>();
        // Values come back as display strings keyed by name; a repeated name keeps the last value.
        for (Variable v : server.variables(a).get(10, TimeUnit.SECONDS).getVariables()) m.put(v.getName(), v.getValue());
        return m;
    }

    void cont(int tid) throws Exception {
        ContinueArguments a = new ContinueArguments();
        a.setThreadId(tid);
        // lsp4j names it continue_ because continue is a Java keyword.
        server.continue_(a).get(10, TimeUnit.SECONDS);
    }

    void configDone() throws Exception {
        server.configurationDone(new ConfigurationDoneArguments()).get(10, TimeUnit.SECONDS);
    }

    @Test
    void breakpointStackVariablesEvaluateStepsAndOutput() throws Exception {
        int dport = TestServer.freePort();
        startServer("--debug-port", "" + dport);
        connect(dport);
        breakpoints(appFile(), bp(5, null, null));
        configDone();
        // The boot waits on the debugger, so HTTP is polled only after configurationDone.
        awaitHttp();
        CompletableFuture<HttpResponse<String>> resp = get("/helloworld/index");
        StoppedEventArguments st = client.stopped();
        assertEquals("breakpoint", st.getReason());
        StackFrame f = top(st.getThreadId());
        assertEquals("helloworld.index", f.getName());
        assertEquals(5, f.getLine());
        assertEquals(appFile().toFile().getCanonicalPath(), new File(f.getSource().getPath()).getCanonicalPath());
        ScopesArguments sa = new ScopesArguments();
        sa.setFrameId(f.getId());
        Scope[] scopes = server.scopes(sa).get(10, TimeUnit.SECONDS).getScopes();
        assertTrue(vars(scopes[0].getVariablesReference()).containsKey("req"));
        assertEquals("this", scopes[1].getName());
        assertEquals("1", vars(scopes[1].getVariablesReference()).get("hits"));
        assertEquals("42", eval(f, "this.hits + 41"));

        NextArguments n = new NextArguments();
        n.setThreadId(st.getThreadId());
        server.next(n).get(10, TimeUnit.SECONDS);
        assertEquals("step", client.stopped().getReason());
        f = top(st.getThreadId());
        assertEquals(6, f.getLine());
        assertEquals("World", eval(f, "name"));
        StepInArguments si = new StepInArguments();
        si.setThreadId(st.getThreadId());
        server.stepIn(si).get(10, TimeUnit.SECONDS);
        client.stopped();
        f = top(st.getThreadId());
        assertEquals("helloworld.greet", f.getName());
        assertEquals(11, f.getLine());
        cont(st.getThreadId());
        assertEquals("Hello World", resp.get(10, TimeUnit.SECONDS).body());
        client.awaitOut("said Hello World");
    }

    @Test
    void conditionLogpointAndExceptionFilter() throws Exception {
        int dport = TestServer.freePort();
        startServer("--debug-port", "" + dport);
        connect(dport);
        breakpoints(appFile(), bp(17, "i == 3", null), bp(19, null, "total is {total}"));
        SetExceptionBreakpointsArguments ea = new SetExceptionBreakpointsArguments();
        ea.setFilters(new String[] { "all" });
        server.setExceptionBreakpoints(ea).get(10, TimeUnit.SECONDS);
        configDone();
        awaitHttp();
        CompletableFuture<HttpResponse<String>> resp = get("/helloworld/loop");
        StoppedEventArguments st = client.stopped();
        StackFrame f = top(st.getThreadId());
        assertEquals(17, f.getLine());
        assertEquals("3", eval(f, "i"));
        cont(st.getThreadId());
        assertEquals("10", resp.get(10, TimeUnit.SECONDS).body());
        client.awaitOut("total is 10\n");

        resp = get("/helloworld/boom");
        st = client.stopped();
        assertEquals("exception", st.getReason());
        assertEquals("kaboom", st.getDescription());
        assertEquals(22, top(st.getThreadId()).getLine());
        cont(st.getThreadId());
        // Only that the request completes is checked, not its body.
        resp.get(10, TimeUnit.SECONDS);
    }

    @Test
    void invokeMethodReturnsResultAndType() throws Exception {
        int dport = TestServer.freePort();
        startServer("--debug-port", "" + dport);
        connect(dport);
        configDone();
        awaitHttp();
        AussomInvokeMethodArguments a = new AussomInvokeMethodArguments();
        a.setApp("helloworld");
        a.setMethod("greet");
        a.setArgs(List.of("Bob"));
        AussomInvokeMethodResponse r = server.invokeMethod(a).get(10, TimeUnit.SECONDS);
        assertEquals("Hello Bob", r.getResult());
        assertEquals("cString", r.getType());
    }

    @Test
    void noWaitBootsWithoutClientAndSuspendOnEntryStops() throws Exception {
        // With --debug-no-wait, HTTP answers with no client attached; the child is then killed so
        // the second start can reuse dir.
        startServer("--debug-port", "" + TestServer.freePort(), "--debug-no-wait");
        awaitHttp();
        proc.destroyForcibly().waitFor();

        int dport = TestServer.freePort();
        // startServer rewrites config.yaml and applications.yaml before adding the app again, so
        // the second run gets a fresh project with a new port.
        startServer("--debug-port", "" + dport, "--debug-suspend-on-entry");
        connect(dport);
        configDone();
        StoppedEventArguments st = client.stopped();
        assertTrue(top(st.getThreadId()).getLine() > 0);
        // handle returns the exception, so the assert passes only if the request fails rather than
        // being answered while boot is stopped.
        assertTrue(get("/nothere").handle((r, e) -> e).get(1, TimeUnit.MINUTES) != null,
                "the server answered while stopped on entry");
        cont(st.getThreadId());
        // Continuing from entry lets the boot finish, after which HTTP answers.
        awaitHttp();
    }

    @Test
    void testRunnerUnderDebuggerOverStdio() throws Exception {
        TestServer.newProject(dir, TestServer.freePort(), null);
        Path tests = dir.resolve("tests.aus");
        Files.writeString(tests, String.join("\n",
                "@Test(name = \"math\")",
                "class mathTest {",
                "    @Test",
                "    public adds() {",
                "        sum = 1 + 2;",
                "        if (sum != 3) { throw \"bad sum\"; }",
                "    }",
                "}", ""));
        // With no debug port the DAP channel is the child's stdout and stdin, so open uses the
        // process streams and the session starts with launch instead of attach.
        proc = java("-t", "tests.aus", "--debug");
        open(proc.getInputStream(), proc.getOutputStream());
        server.launch(Map.of()).get(10, TimeUnit.SECONDS);
        breakpoints(tests.toAbsolutePath(), bp(6, null, null));
        configDone();
        StoppedEventArguments st = client.stopped();
        StackFrame f = top(st.getThreadId());
        assertEquals("mathTest.adds", f.getName());
        assertEquals("3", eval(f, "sum"));
        cont(st.getThreadId());
        assertTrue(proc.waitFor(30, TimeUnit.SECONDS));
        // The runner exits 0 only when no test failed.
        assertEquals(0, proc.exitValue());
        // The totals line reaches the client as an output event.
        client.awaitOut("1 passed, 0 failed");
    }
}
