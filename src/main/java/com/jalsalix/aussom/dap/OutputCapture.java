package com.jalsalix.aussom.dap;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;

/**
 * Captures stdout/stderr writes and forwards them as DAP
 * {@code output} events to the connected client.
 *
 * <p><b>install()</b> replaces {@link System#out} and
 * {@link System#err} with line-buffered {@link PrintStream}s whose
 * backing {@link OutputStream} forwards each line as an output
 * event. The original streams stay accessible via
 * {@link #getOriginalOut()} / {@link #getOriginalErr()}.</p>
 *
 * <p>Output emitted before {@link #setClient} runs is held in a
 * pending buffer and flushed when the client becomes available.
 * Throws on the protocol channel are caught and re-buffered so a
 * broken channel doesn't take down the interpreter.</p>
 */
public final class OutputCapture {

	private static PrintStream originalOut = null;
	private static PrintStream originalErr = null;
	private static final StringBuilder pendingStdout = new StringBuilder();
	private static final StringBuilder pendingStderr = new StringBuilder();
	private static volatile IDebugProtocolClient client = null;
	private static boolean installed = false;
	// Reentrancy guard. A write that happens while an output event
	// is being sent on the same thread would otherwise feed back
	// into emit() through the replaced streams.
	private static final ThreadLocal<Boolean> emitting = ThreadLocal.withInitial(() -> false);

	private OutputCapture() { }

	/**
	 * Swap in capturing streams. Idempotent — second call is a
	 * no-op. The original streams are remembered before the swap.
	 */
	public static synchronized void install() {
		// A second swap would record the capturing streams as the originals, and
		// getOriginalOut/getOriginalErr would stop bypassing the capture.
		if (installed) return;
		originalOut = System.out;
		originalErr = System.err;
		System.setOut(buildStream("stdout", pendingStdout));
		System.setErr(buildStream("stderr", pendingStderr));
		installed = true;
	}

	private static PrintStream buildStream(String category, StringBuilder pending) {
		// Forward to the client — emitted as whole-line output events.
		BiConsumer<String, String> emit = (cat, text) -> {
			// The guard is per thread, so it only catches writes made by this thread during
			// c.output(); other threads still send directly.
			if (emitting.get()) {
				// Already inside an emit() — append to pending
				// rather than re-entering.
				synchronized (pending) { pending.append(text); }
				return;
			}
			IDebugProtocolClient c = client;
			if (c == null) {
				synchronized (pending) { pending.append(text); }
				return;
			}
			OutputEventArguments ev = new OutputEventArguments();
			ev.setCategory(cat);
			ev.setOutput(text);
			// Text buffered while this flag is set stays pending until setClient runs again,
			// because setClient is the only path that drains the buffers.
			emitting.set(true);
			try {
				c.output(ev);
			} catch (Exception ignored) {
				// Buffer on send failure so the output isn't lost.
				synchronized (pending) { pending.append(text); }
			} finally {
				emitting.set(false);
			}
		};

		OutputStream os = new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();
			@Override public synchronized void write(int b) {
				line.write(b);
				// Only '\n' ends a line, so a "\r\n" ending keeps the '\r' in the text. Bytes with
				// no newline wait for flush().
				if (b == '\n') {
					flushLine();
				}
			}
			@Override public synchronized void write(byte[] b, int off, int len) {
				// Bytes are buffered one at a time and decoded only as a whole line, so a
				// multi-byte UTF-8 character split across writes still decodes intact.
				for (int i = 0; i < len; i++) write(b[off + i]);
			}
			@Override public synchronized void flush() {
				if (line.size() > 0) flushLine();
			}
			private void flushLine() {
				String text = line.toString(StandardCharsets.UTF_8);
				// The buffer is reset before emit runs, so a write that re-enters from the same
				// thread starts a fresh line instead of resending this one.
				line.reset();
				emit.accept(category, text);
			}
		};
		return new PrintStream(os, true, StandardCharsets.UTF_8);
	}

	/**
	 * Hand the connected client to the capture layer. Pending
	 * output (writes that arrived before this call) is flushed as
	 * a single output event each for stdout and stderr.
	 */
	public static synchronized void setClient(IDebugProtocolClient c) {
		// The client is set before draining, so new writes go straight out instead of landing in a
		// buffer nobody drains. Pending text can therefore arrive after newer output.
		client = c;
		drainPending("stdout", pendingStdout);
		drainPending("stderr", pendingStderr);
	}

	private static void drainPending(String category, StringBuilder buf) {
		String chunk;
		synchronized (buf) {
			// The buffer is cleared under the lock before sending, so text appended during the
			// send is neither lost nor sent twice.
			if (buf.length() == 0) return;
			chunk = buf.toString();
			buf.setLength(0);
		}
		IDebugProtocolClient c = client;
		if (c == null) {
			// With setClient(null) the chunk is put back at the end, after anything appended
			// meanwhile.
			synchronized (buf) { buf.append(chunk); }
			return;
		}
		OutputEventArguments ev = new OutputEventArguments();
		ev.setCategory(category);
		ev.setOutput(chunk);
		try {
			c.output(ev);
		} catch (Exception ignored) {
			synchronized (buf) { buf.append(chunk); }
		}
	}

	/** Direct stdout reference bypassing the capture layer. */
	public static PrintStream getOriginalOut() {
		// Null until install() has run.
		return originalOut;
	}

	/** Direct stderr reference bypassing the capture layer. */
	public static PrintStream getOriginalErr() {
		return originalErr;
	}

	/**
	 * Emit text as a {@code console}-category output event with
	 * NO line buffering and without the reentrancy guard.
	 *
	 * <p>If the client isn't connected, the text is appended to the
	 * pending-stdout buffer so a later {@link #setClient} flush
	 * picks it up.</p>
	 */
	public static void writeConsole(String text) {
		// There is no reentrancy guard here. While disconnected, the text is buffered with stdout
		// and later drained under the "stdout" category, not "console".
		IDebugProtocolClient c = client;
		if (c == null) {
			synchronized (pendingStdout) { pendingStdout.append(text); }
			return;
		}
		OutputEventArguments ev = new OutputEventArguments();
		ev.setCategory("console");
		ev.setOutput(text);
		try {
			c.output(ev);
		} catch (Exception ignored) {
			// Client gone — silently drop.
		}
	}
}
