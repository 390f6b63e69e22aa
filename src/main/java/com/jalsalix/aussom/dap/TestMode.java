package com.jalsalix.aussom.dap;

/**
 * Test-runner mode requested by a DAP launch.
 */
public enum TestMode {
	/** Run the script as-is — no harness wiring. */
	NONE,
	/** Run a single named test. */
	SINGLE,
	/** Run every test the harness discovers. */
	ALL
}
