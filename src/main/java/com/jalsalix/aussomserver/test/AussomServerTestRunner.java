package com.jalsalix.aussomserver.test;

import com.aussom.CallStack;
import com.aussom.DefaultLoggingImpl;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astAnnotation;
import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.types.AussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.aussom.types.Members;
import com.jalsalix.aussom.dap.TestMode;
import com.jalsalix.aussom.dap.TestRunnerAdapter;
import com.jalsalix.aussomserver.AussomServerAppEngine;
import com.jalsalix.aussomserver.AussomServerSecurityManager;
import com.jalsalix.aussomserver.dap.DapService;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Runs the @Test classes of a script file. Each @Test method runs on a fresh instance of its
 * class with the class's @Before and @After methods around it, and fails when anything is thrown.
 * It is an app engine, so appLoader and the file connectors work in the tests.
 */
public class AussomServerTestRunner extends AussomServerAppEngine implements TestRunnerAdapter {
    private final String scriptFile;
    private final String title;
    private boolean parsed = false;

    /**
     * @param scriptFile the test file, run by the debugger's runTests.
     * @param title the title printed before the results.
     * @param logLevel the DefaultLoggingImpl level of the scripts' logger.
     */
    public AussomServerTestRunner(String scriptFile, String title, int logLevel) throws Exception {
        super(null, new AussomServerSecurityManager());
        this.scriptFile = scriptFile;
        this.title = title;
        DefaultLoggingImpl log = new DefaultLoggingImpl();
        log.setLevel(logLevel);
        this.setLogger(DapService.get().wrapLogger(log));
    }

    /**
     * Runs the tests of file and exits the JVM: 0 when all passed, 1 otherwise.
     *
     * @param runAll also run the @Test classes of the files that file includes.
     * @param includeTags null for no filter, else run only tests with any of these tags.
     * @param excludeTags null for no filter, else skip tests with any of these tags.
     */
    public void runAndExit(String file, boolean runAll, Set<String> includeTags, Set<String> excludeTags) throws Exception {
        System.exit(this.run(file, runAll, null, includeTags, excludeTags) ? 0 : 1);
    }

    /**
     * Debugger entry: runs the tests of the runner's script file on this engine. ALL adds the
     * included files' tests; a non-null classFilter keeps the class, or Class.method, it names,
     * wherever it was declared.
     */
    @Override
    public void runTests(Engine engine, String classFilter, TestMode mode, Runnable beforeRun, Runnable afterRun) throws Exception {
        if (beforeRun != null) beforeRun.run();
        try {
            this.run(this.scriptFile, mode == TestMode.ALL || classFilter != null, classFilter, null, null);
        } finally {
            if (afterRun != null) afterRun.run();
        }
    }

    /**
     * Parses file once, runs the selected tests, prints each result and the totals, and returns
     * true when none failed.
     */
    private boolean run(String file, boolean runAll, String classFilter, Set<String> includeTags, Set<String> excludeTags) throws Exception {
        File f = new File(file).getAbsoluteFile();
        if (!this.parsed) {
            this.addIncludePath(f.getParent());
            this.addExcludePath(f.getParent() + "/app_data");
            this.addInclude("aussomserver.aus");
            this.parseFile(f.getPath());
            // Arm the breakpoints a debugger client set before this parse.
            DapService.get().applyPendingBreakpoints(this);
            this.parsed = true;
        }

        System.out.println(this.title);
        int passed = 0, failed = 0;
        DapService.get().bindThread(this);
        try {
            // In file order, as getClasses has no fixed order.
            List<astClass> classes = new ArrayList<>(this.getClasses().values());
            classes.sort(Comparator.comparing(astClass::getFileName).thenComparingInt(astClass::getLineNum));
            for (astClass cls : classes) {
                astAnnotation clsTest = cls.getAnnotation("Test");
                if (clsTest == null || (!runAll && !f.equals(new File(cls.getFileName()).getAbsoluteFile()))) continue;
                for (astFunctDef fn : cls.getAllFunctions()) {
                    astAnnotation test = fn.getAnnotation("Test");
                    if (test == null || !selected(cls.getName(), fn.getName(), classFilter)
                            || !tagged(tags(clsTest, test), includeTags, excludeTags)) continue;
                    String name = label(clsTest, cls.getName()) + " - " + label(test, fn.getName());
                    String err = this.runTest(cls, fn.getName());
                    if (err == null) {
                        passed++;
                        System.out.println("  PASS " + name);
                    } else {
                        failed++;
                        System.out.println("  FAIL " + name + ": " + err);
                    }
                }
            }
        } finally {
            DapService.get().unbindThread();
        }
        System.out.println(passed + " passed, " + failed + " failed");
        return failed == 0;
    }

    /**
     * Runs one test on a new instance: @Before methods, the test, then @After methods even when
     * the test failed. Returns null on success, else the first error's message.
     */
    private String runTest(astClass cls, String testName) {
        String err = null;
        try {
            Environment env = new Environment(this);
            env.setEnvironment(null, new Members(), new CallStack());
            AussomType obj = cls.instantiate(env, false, new AussomList());
            if (obj.isEx()) return message(obj);
            env.setClassInstance((AussomObject)obj);
            for (astFunctDef fn : cls.getAllFunctions()) {
                if (err == null && fn.getAnnotation("Before") != null) err = message(cls.call(env, false, fn.getName(), new AussomList()));
            }
            if (err == null) err = message(cls.call(env, false, testName, new AussomList()));
            for (astFunctDef fn : cls.getAllFunctions()) {
                if (fn.getAnnotation("After") != null) {
                    String aerr = message(cls.call(env, false, fn.getName(), new AussomList()));
                    if (err == null) err = aerr;
                }
            }
        } catch (Exception e) {
            if (err == null) err = String.valueOf(e.getMessage());
        }
        return err;
    }

    /** The error text of a call result, or null when it is not an exception. */
    private static String message(AussomType ret) throws Exception {
        return ret != null && ret.isEx() ? ((AussomException)ret).getText() : null;
    }

    /** The annotation's name argument, or the given default. */
    private static String label(astAnnotation ann, String def) {
        String n = ann.getAnnotationArgValueByName("name");
        return n == null ? def : n;
    }

    /** The tags of a test: those of its method and of its class, from tags="a,b". */
    private static List<String> tags(astAnnotation clsTest, astAnnotation test) {
        List<String> ret = new ArrayList<>();
        for (astAnnotation ann : new astAnnotation[] { clsTest, test }) {
            String t = ann.getAnnotationArgValueByName("tags");
            if (t != null) for (String s : t.split(",")) if (!s.trim().isEmpty()) ret.add(s.trim());
        }
        return ret;
    }

    /** Applies --tags (any listed tag, untagged left out) and --exclude-tags (no listed tag). */
    private static boolean tagged(List<String> tags, Set<String> includeTags, Set<String> excludeTags) {
        if (includeTags != null && tags.stream().noneMatch(includeTags::contains)) return false;
        return excludeTags == null || tags.stream().noneMatch(excludeTags::contains);
    }

    /** True when there is no filter, or it names the class or Class.method. */
    private static boolean selected(String cls, String fn, String classFilter) {
        return classFilter == null || classFilter.equals(cls) || classFilter.equals(cls + "." + fn);
    }
}
