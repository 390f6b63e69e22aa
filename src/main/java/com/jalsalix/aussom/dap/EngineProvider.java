package com.jalsalix.aussom.dap;

import com.aussom.Engine;

import java.util.Collection;
import java.util.Collections;

/**
 * Indirection layer between the DAP server and whatever engine is
 * running on the host process. Implementations resolve a thread id
 * to the engine that should service commands targeted at it.
 *
 * <ul>
 *   <li>{@link #ofSingle(Engine)} — every thread maps to one engine.</li>
 * </ul>
 */
public interface EngineProvider {

	/**
	 * Returns the engine servicing {@code threadId}, or null if
	 * none can be resolved.
	 *
	 * @param threadId the DAP thread id
	 */
	Engine engineFor(long threadId);

	/**
	 * Returns a snapshot of every engine the provider knows about.
	 * The default resolves only the engine for the current thread,
	 * or an empty collection if there is none.
	 */
	default Collection<Engine> allEngines() {
		// The key here is the calling Java thread's id, not a DAP thread id, so the result depends
		// on which thread asks and on how the implementation maps ids.
		Engine e = engineFor(Thread.currentThread().getId());
		return e != null ? Collections.singletonList(e) : Collections.emptyList();
	}

	/**
	 * Single-engine provider — every thread maps to the same
	 * engine. A null engine yields null lookups and an empty
	 * engine collection.
	 */
	static EngineProvider ofSingle(Engine engine) {
		return new EngineProvider() {
			@Override
			public Engine engineFor(long threadId) {
				return engine;
			}
			@Override
			public Collection<Engine> allEngines() {
				// Overridden so the result never depends on the calling thread; the engine is
				// captured once, when the provider is created.
				return engine != null ? Collections.singletonList(engine) : Collections.emptyList();
			}
		};
	}
}
