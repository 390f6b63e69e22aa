package com.jalsalix.aussom.dap;

import com.aussom.Engine;

/**
 * Thin wrapper around whatever runs the test harness.
 */
public interface TestRunnerAdapter {

	/**
	 * Run tests using the given engine. Implementations are
	 * expected to:
	 *
	 * <ol>
	 *   <li>Call beforeRun before the test harness fires.</li>
	 *   <li>Call afterRun after the run finishes.</li>
	 * </ol>
	 *
	 * @param engine engine to run the tests on
	 * @param classFilter null for "all tests", non-null for a filter
	 * @param mode SINGLE or ALL
	 * @param beforeRun invoked just before the harness begins running tests
	 * @param afterRun  invoked when the harness has finished
	 */
	void runTests(Engine engine, String classFilter, TestMode mode,
	              Runnable beforeRun, Runnable afterRun) throws Exception;
}
