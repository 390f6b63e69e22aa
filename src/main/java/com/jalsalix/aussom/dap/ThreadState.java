package com.jalsalix.aussom.dap;

import com.aussom.Environment;
import com.aussom.ast.astNode;
import com.aussom.types.AussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Per-DAP-thread state.
 */
public final class ThreadState {

	/**
	 * Only tid and name are fixed. Every other field is a separate volatile, so a reader can see,
	 * for example, a new pausedEnv together with an old pausedNode.
	 */
	public final long tid;
	public final String name;

	/** Step kind requested by the most recent stepping verb. */
	public enum StepMode { NONE, INTO, OVER, OUT }

	/** Release primitive for the pause/resume rendezvous; starts
	 *  with no permits. */
	public final Semaphore release = new Semaphore(0);
	/** Flag marking that a pause has been requested. */
	public final AtomicBoolean pausePending = new AtomicBoolean(false);

	/** Most-recent stepping request. */
	public volatile StepMode stepMode = StepMode.NONE;
	/** Depth at the moment the step was requested. */
	public volatile int stepDepth = -1;
	/** File the script was in when stepping started. */
	public volatile String stepFile = null;
	/** Line recorded for the current step. */
	public volatile int stepLine = -1;

	/** The Environment captured at the most recent pause. */
	public volatile Environment pausedEnv = null;
	/** The AST node being executed at the most recent pause. */
	public volatile astNode pausedNode = null;
	/** Most-recent AussomException captured for this thread. */
	public volatile AussomException lastException = null;
	/** Most-recent Java-level exception captured for this thread. */
	public volatile Exception lastJavaException = null;

	/** Set when an uncaught exception is waiting to be reported. */
	public volatile boolean pendingUncaught = false;

	/** Uncaught-exception snapshot captured when the exception was
	 *  thrown; null when none is held. */
	public volatile PostMortem postMortem = null;

	/** True while the thread is in post-mortem mode. */
	public volatile boolean inPostMortem = false;

	/** True when the most recent pause was triggered by a step verb
	 *  (step-into, step-over, step-out) rather than a breakpoint hit. */
	public volatile boolean lastPauseFromStep = false;

	/**
	 * The constructor sets identity only. release starts with zero permits, so the first acquire
	 * blocks until a matching release. -1 in stepDepth and stepLine means no step recorded.
	 */
	public ThreadState(long tid, String name) {
		this.tid = tid;
		this.name = name;
	}

	/**
	 * Snapshot captured at the moment an uncaught exception
	 * propagates: the exception, the call-stack frames, the
	 * top-level locals, the {@code this} reference and the crash
	 * site.
	 */
	public static final class PostMortem {

		/** A single frame in the crash-time call stack. */
		public static final class FrameSnap {
			/** Source file for this frame. */
			public final String fileName;
			/** Line number where the call was made. */
			public final int lineNumber;
			/** Class name for this frame. */
			public final String className;
			/** Function name for this frame. */
			public final String functionName;

			public FrameSnap(String fileName, int lineNumber,
					String className, String functionName) {
				this.fileName = fileName;
				this.lineNumber = lineNumber;
				this.className = className;
				this.functionName = functionName;
			}
		}

		/** The exception that crashed the engine. */
		public final AussomException exception;
		/** Call-stack frames. */
		public final List<FrameSnap> frames;
		/** Top-level locals snapshot. */
		public final Map<String, AussomType> topLocals;
		/** Snapshot of the {@code this} object at crash time. */
		public final AussomObject thisRef;
		/** File containing the crash site. */
		public final String fileName;
		/** Line number of the crash site. */
		public final int lineNumber;

		/**
		 * The frames list and topLocals map are stored as given, without a copy, so later changes
		 * made through the caller's references show up here.
		 */
		public PostMortem(AussomException exception,
				List<FrameSnap> frames,
				Map<String, AussomType> topLocals,
				AussomObject thisRef,
				String fileName,
				int lineNumber) {
			this.exception = exception;
			this.frames = frames;
			this.topLocals = topLocals;
			this.thisRef = thisRef;
			this.fileName = fileName;
			this.lineNumber = lineNumber;
		}
	}
}
