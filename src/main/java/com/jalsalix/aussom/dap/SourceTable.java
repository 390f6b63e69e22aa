package com.jalsalix.aussom.dap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.lsp4j.debug.Source;

/**
 * Per-server source registry. Builds a {@link Source} that points
 * either at a real file path or at captured source text served by
 * reference.
 *
 * <p><b>Real files</b> — a {@link Source} with a real
 * {@code path} and {@code sourceReference = 0}.</p>
 *
 * <p><b>Inline sources</b> — those carry no on-disk location. They
 * are registered under a minted (non-zero) {@code sourceReference}
 * and the source string is stored so it can be looked up on
 * demand.</p>
 *
 * <p>References are minted from a 1-up atomic counter so they
 * never collide with zero, which DAP uses for "no inline
 * content".</p>
 */
public final class SourceTable {

	/** Next id to mint for an inline source. */
	private final AtomicInteger next = new AtomicInteger(1);

	/** sourceReference → source-text for inline sources. */
	private final Map<Integer, String> contents = new ConcurrentHashMap<>();

	/** display name → minted sourceReference (so re-used). */
	private final Map<String, Integer> byName = new ConcurrentHashMap<>();

	/** sourceReference → display name. */
	private final Map<Integer, String> byRef = new ConcurrentHashMap<>();

	/**
	 * Build a {@link Source} for a frame. If {@code absolutePath}
	 * names a real file the source record uses {@code path=…}
	 * with {@code sourceReference=0}; otherwise the
	 * {@code fallbackContent} is stored under a fresh reference
	 * (de-duped by {@code displayName}) and returned to the
	 * client.
	 *
	 * @param displayName    e.g. "&lt;eval:3&gt;" or "Myfile.am"
	 * @param absolutePath   file path if it exists on disk, or
	 *                       null for inline / pseudo sources
	 * @param fallbackContent source text to stash for inline
	 *                       sources (ignored when a real path is
	 *                       used)
	 */
	public Source buildSource(String displayName, String absolutePath, String fallbackContent) {
		Source src = new Source();
		src.setName(displayName);

		// Real file path takes precedence — IDE can read content
		// on its own.
		if (absolutePath != null) {
			File f = new File(absolutePath);
			// A missing path or a directory falls through to the inline branch and gets a minted
			// reference.
			if (f.exists() && f.isFile()) {
				// A relative path is resolved against the process working directory before it is
				// sent to the client.
				src.setPath(f.getAbsolutePath());
				src.setSourceReference(0);
				return src;
			}
		}

		// Inline source — mint a reference and remember the text.
		// De-dup by displayName so repeated lookups reuse the
		// same reference.
		Integer existing = byName.get(displayName);
		int ref;
		if (existing != null) {
			// A reused reference keeps the content stored on first registration; later
			// fallbackContent is ignored, and setContent is the way to replace it.
			ref = existing;
		} else {
			// Refs run 1, 2, 3, and so on. clear() never resets the counter, so a ref handed out
			// before clear() is not reissued for a different source.
			ref = next.getAndIncrement();
			// Null is stored as "" because ConcurrentHashMap rejects null values. getContent then
			// returns null only for unregistered refs.
			contents.put(ref, fallbackContent != null ? fallbackContent : "");
			byName.put(displayName, ref);
			byRef.put(ref, displayName);
		}
		src.setSourceReference(ref);
		return src;
	}

	/**
	 * Return the inline source-text body for the given reference,
	 * or null if no such reference is registered.
	 */
	public String getContent(int sourceReference) {
		return contents.get(sourceReference);
	}

	/** Display name for a registered reference, or null. */
	public String getFileName(int sourceReference) {
		return byRef.get(sourceReference);
	}

	/**
	 * Replace the stored content for a reference. Null content
	 * is ignored.
	 */
	public void setContent(int sourceReference, String content) {
		// There is no registration check, so content can be stored under a ref that has no display
		// name in byRef.
		if (content != null) contents.put(sourceReference, content);
	}

	/**
	 * Read a file off disk as UTF-8. Returns null if the file
	 * doesn't exist or on any error.
	 */
	public static String readFile(String path) {
		try {
			Path p = Paths.get(path);
			// A directory passes this check but readAllBytes throws, so it also yields null.
			if (!Files.exists(p)) return null;
			return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** Wipe all registered references. */
	public void clear() {
		// next is deliberately left alone; see the minting rule above.
		contents.clear();
		byName.clear();
		byRef.clear();
	}
}
