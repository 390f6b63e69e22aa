package com.jalsalix.aussomserver;

import com.aussom.DefaultLoggingImpl;
import com.aussom.DefaultSecurityManagerImpl;
import com.aussom.Engine;
import com.aussom.stdlib.AUuid;
import com.jalsalix.aussom.dap.OutputCapture;
import com.jalsalix.aussomserver.config.Config;
import com.jalsalix.aussomserver.dap.DapService;
import com.jalsalix.aussomserver.docs.DocWriterInt;
import com.jalsalix.aussomserver.docs.MarkdownDocWriterImpl;
import com.jalsalix.aussomserver.openapi.AussomApiBuilder;
import com.jalsalix.aussomserver.test.AussomServerTestRunner;

import jakarta.servlet.ServletException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command-line entry point. main dispatches on the first matching option in a fixed order, and the
 * instance methods boot the admin and Aussom servers.
 */
public class Main {
    private AussomServer aussomServer;
    private AdminServer adminServer;
    private static int logLevel = DefaultLoggingImpl.INFO;

    /**
     * Template tokens that installConfigYaml swaps for freshly generated keys. They must match the
     * text in the bundled config.yaml exactly, or replace leaves the template value in place.
     */
    private static final String CONFIG_KEY_PLACEHOLDER = "7663515053616c6c2f69577059526947663143304a6e53516f7a513d";
    private static final String CONFIG_API_KEY_PLACEHOLDER = "536d7337516271436c7036434458423859356472633646467646593d";
    /**
     * Tokens in the bundled shell scripts, replaced with the config key and the running jar's
     * path.
     */
    private static final String START_SCRIPT_KEY_PLACEHOLDER = "__AUSSOM_KEY__";
    private static final String START_SCRIPT_JAR_PLACEHOLDER = "__AUSSOM_JAR__";

    public void run(String configFile, String appDir) throws Exception {
        this.run(configFile, appDir, null);
    }

    /**
     * The singleton must be initialised before either server starts, because the admin server is
     * built from it. The admin server starts first, since startAussomServer can block waiting for
     * the debugger.
     */
    public void run(String configFile, String appDir, Consumer<Config> postLoadHook) throws Exception {
        aussomServer = AussomServer.get();
        aussomServer.init(configFile, appDir, postLoadHook);

        System.out.println("Starting admin server ...");
        this.startAdminServer();

        System.out.println("Starting aussom server ...");
        this.startAussomServer();
    }

    /**
     * Relies on the aussomServer field that run sets; calling this before run leaves the field
     * null.
     */
    public void startAussomServer() throws Exception {
        // Wait for the debugger's configurationDone before loading the apps,
        // the same gate the test runner uses.
        DapService.get().awaitConfigurationDone();
        // Apps load only after the gate opens, so breakpoints set during configuration are in
        // place before app code runs.
        aussomServer.initApps();
        aussomServer.startServer();
    }

    public void startAdminServer() throws ServletException {
        adminServer = new AdminServer(aussomServer);
        adminServer.startServer();
    }

    public static void main(String[] args) throws Exception {

        // Create cli parser
        CommandLineParser parser = new DefaultParser();

        // Create the options
        Options options = new Options();

        // Print version option
        Option version = new Option("v", "version", false, "print the version information");
        options.addOption(version);

        // Print help option
        Option help = new Option("h", "help", false, "print this message");
        options.addOption(help);

        // Generate a random key.
        Option keyGen = new Option("k", "genKey", false, "generates a random SHA1 key and prints to stdout");
        options.addOption(keyGen);

        // Encrypt string value.
        Option encrypt = new Option("e", "encrypt", true, "encrypts the provided string argument (used with configfile and appdir)");
        options.addOption(encrypt);

        // Generate doc
        Option doc = new Option("d", "doc", false, "generate aussomdoc for file");
        options.addOption(doc);

        // Out dir for generated files.
        Option outDir = new Option("o", "outdir", true, "the output directory to place the generated file");
        options.addOption(outDir);

        // Generate OpenAPI definition
        Option api = new Option("a", "api", false, "generate the OpenAPI API definition for file (used with configfile and appdir)");
        options.addOption(api);

        // Config file.
        Option cfgFile = new Option("cf", "configfile", true, "provide the config.yaml file location to use");
        options.addOption(cfgFile);

        // The app directory for the aussom-server applications.
        Option appDir = new Option("ad", "appdir", true, "provide app directory to server");
        options.addOption(appDir);

        // Run aussom server
        Option start = new Option("s", "start", false, "start the server (used with configfile and appdir)");
        options.addOption(start);

        // Install default config.yaml + apps/ (one-time setup).
        Option install = new Option("i", "install", false, "installs the default needed dependencies like config.yaml in the current directory but won't overwrite directories and files");
        options.addOption(install);

        // Run aussom unit tests on the provided filename.
        Option test = new Option("t", "test", false, "run unit tests for the provided aussom test file");
        options.addOption(test);

        // Run ALL @Test classes reachable from the file (including via include).
        Option testAll = new Option("ta", "test-all", false, "run all @Test classes reachable from the provided file (including those pulled in via include)");
        options.addOption(testAll);

        // Filter @Test methods by tag — include matching tags (any-match).
        Option tagsOpt = new Option(null, "tags", true,
                "comma-separated tag list; only run @Test methods whose tags include at least one match (untagged tests are excluded)");
        options.addOption(tagsOpt);

        // Filter @Test methods by tag — exclude matching tags (any-match).
        Option excludeTagsOpt = new Option(null, "exclude-tags", true,
                "comma-separated tag list; @Test methods matching any of these tags are skipped");
        options.addOption(excludeTagsOpt);

        // Set the log level.
        Option loglevel = new Option("l", "loglevel", true, "set the log level (trace, debug, info, warning, error)");
        options.addOption(loglevel);

        // Debug flags (work with -s and -t).
        Option debug = new Option("db", "debug", false,
                "start the DAP server alongside the requested entry point (used with -s or -t)");
        options.addOption(debug);
        Option debugPort = new Option(null, "debug-port", true,
                "DAP transport: listen on this TCP port instead of using stdio");
        debugPort.setArgName("port");
        options.addOption(debugPort);
        Option debugNoWait = new Option(null, "debug-no-wait", false,
                "do not block boot waiting for the IDE to send configurationDone");
        options.addOption(debugNoWait);
        Option debugSuspend = new Option(null, "debug-suspend-on-entry", false,
                "pause the first interpreter eval (any thread) before user code runs");
        options.addOption(debugSuspend);

        try {
            CommandLine line = parser.parse(options, args);

            // Parsed before any branch so the level reaches runTests through Main.logLevel. An
            // unrecognised name only warns and keeps the INFO default.
            if (line.hasOption("loglevel")) {
                String levelStr = line.getOptionValue("loglevel");
                int parsed = Main.getLogLevel(levelStr.trim());
                if (parsed != -1) {
                    Main.logLevel = parsed;
                } else {
                    AussomServer.get().getLogger().warn("unrecognized loglevel provided '" + levelStr + "'.");
                }
            }

            // Build a config-touch lambda only when --debug was supplied.
            Consumer<Config> dapOverrides = line.hasOption("debug") ? buildDapOverrides(line) : null;

            // When debugging, capture the JVM's standard streams before
            // anything else starts using them.
            if (dapOverrides != null) {
                // Installed ahead of the option dispatch so output from every branch, including
                // server boot, is captured.
                OutputCapture.install();
            }

            // Options are checked in this order and only the first match runs, so "-h -s" prints
            // help and never starts the server.
            if (line.hasOption("help")) {
                // Handle help.
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("aserver [options]", options);
            } else if (line.hasOption("version")) {
                // Handle version.
                Main.printInfo();
            } else if (line.hasOption("genKey")) {
                // Generate key for config.yaml.
                Main.genKey();
            } else if (line.hasOption("encrypt")) {
                // Get string to encrypt.
                String toEncrypt = line.getOptionValue("encrypt");
                String configFile = "";
                String appDirStr = "";

                // See if a config file was provided.
                if (line.hasOption("configfile")) {
                    configFile = line.getOptionValue("configfile");
                } else if (line.hasOption("appdir")) {
                    appDirStr = line.getOptionValue("appdir");
                }

                Main.encrypt(configFile, appDirStr, toEncrypt);
            } else if (line.hasOption("doc")) {
                // Handle generating aussomdoc for the provided file, just one file and not much else.
                if (line.getArgList().size() == 1) {
                    // Has file to compile.
                    String aussomFile = line.getArgList().get(0);

                    System.out.println("Now to generate doc for file '" + aussomFile + "'.");

                    // Get filename stuff.
                    String outFile = aussomFile + ".md";

                    // See if we need some stuff here.
                    if (line.hasOption("outdir")) {
                        File inFile = new File(aussomFile);
                        // For example, "-d -o out scripts/a.aus" writes out/a.aus.md. Without -o
                        // the doc goes next to the source as scripts/a.aus.md.
                        outFile = line.getOptionValue("outdir") + "/" + inFile.getName() + ".md";
                    }

                    // Write the file!
                    com.aussom.Util.write(outFile, Main.getAussomdocMarkdown(aussomFile), false);
                    System.out.println("Wrote doc to '" + outFile + "'.");
                } else if (line.getArgList().size() > 1) {
                    System.out.println("Too many arguments provided, expecting just one script file or none at all.\n");
                    Main.printHelp(options);
                }
            } else if (line.hasOption("api")) {
                String configFile = "";
                String appDirStr = "";

                // See if a config file was provided.
                if (line.hasOption("configfile")) {
                    configFile = line.getOptionValue("configfile");
                } else if (line.hasOption("appdir")) {
                    appDirStr = line.getOptionValue("appdir");
                }

                Main.processApiRequest(configFile, appDirStr, line, options);
            } else if (line.hasOption("install")) {
                // Install default config.yaml + apps/ in cwd.
                Main.install();
            } else if (line.hasOption("test") || line.hasOption("test-all")) {
                // Run aussom unit tests on the provided file.
                String configFile = "";
                String appDirStr = "";

                // See if a config file was provided.
                if (line.hasOption("configfile")) {
                    configFile = line.getOptionValue("configfile");
                }
                if (line.hasOption("appdir")) {
                    appDirStr = line.getOptionValue("appdir");
                }

                boolean runAll = line.hasOption("test-all");
                // A null set means no filter. See parseTagList.
                Set<String> inc = parseTagList(line.getOptionValue("tags"));
                Set<String> exc = parseTagList(line.getOptionValue("exclude-tags"));
                Main.runTests(configFile, appDirStr, line.getArgList(), runAll, inc, exc, options, dapOverrides);
            } else if (line.hasOption("start")) {
                // Run aussom server
                String configFile = "";
                String appDirStr = "";

                // See if a config file was provided.
                if (line.hasOption("configfile")) {
                    configFile = line.getOptionValue("configfile");
                }

                if (line.hasOption("appdir")) {
                    appDirStr = line.getOptionValue("appdir");
                }

                Main.runAussomServer(configFile, appDirStr, dapOverrides);
            } else {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("aserver [options]", options);
            }
        } catch (ParseException exp) {
            // Parse errors are reported but main still returns normally, so no non-zero exit
            // status is set.
            System.out.println("CLI parse exception:" + exp.getMessage());
        }
    }

    public static void processApiRequest(String configFile, String appDir, CommandLine line, Options options) throws Exception {
        // Write Aussom API file based on the provided file, just one file and not much else.
        if (line.getArgList().size() == 1) {
            // Has file to compile.
            String aussomFile = line.getArgList().get(0);

            System.out.println("Now to generate api for file '" + aussomFile + "'.");

            // Only a warning; processing continues and the last four characters are stripped
            // anyway. For example, "svc.txt" becomes "svc" and the output is "svc.oas".
            if (!aussomFile.endsWith(".aus")) {
                System.out.println("Expecting file of type .aus, found '" + aussomFile + "' instead.");
            }

            // Get filename stuff.
            File inFile = new File(aussomFile);
            // A file name shorter than four characters makes substring throw here.
            String inFileName = inFile.getName().substring(0,inFile.getName().length() - 4);
            String inFilePath = inFile.getParent();
            String outFile = aussomFile.substring(0, aussomFile.length() - 4) + ".oas";

            // See if we need some stuff here.
            if (line.hasOption("outdir")) {
                outFile = line.getOptionValue("outdir") + "/" + inFileName + ".oas";
            }

            AussomServer aussomServer = AussomServer.get();
            // Must run before the Engine is built, since the engine takes the language registry
            // from the initialised singleton.
            aussomServer.init(configFile, appDir);

            // Create engine.
            Engine eng = new Engine(new AussomServerSecurityManager(), AussomServer.get().getLangRegistry());
            eng.addIncludePath(inFilePath);
            eng.addExcludePath(inFilePath + "/app_data");
            // The server's own script is included before the target file, so the target can refer
            // to what it defines.
            eng.addInclude("aussomserver.aus");
            eng.addInclude(inFile.getName());

            // Build API.
            try {
                AussomApiBuilder builder = new AussomApiBuilder(eng, inFileName);
                StringBuilder api = new StringBuilder();
                builder.renderApi(api);

                // Write file.
                com.aussom.Util.write(outFile, api.toString(), false);
                System.out.println("Wrote api to '" + outFile + "'.");
            } catch (Exception e) {
                System.out.println("Failed to build API. Message: " + e.getMessage());
            }
        } else if (line.getArgList().size() > 1) {
            System.out.println("Too many arguments provided, expecting just one script file.\n");
            Main.printHelp(options);
        }
    }

    public static void runTests(String configFile, String appDir, List<String> argList, boolean runAll, Set<String> includeTags, Set<String> excludeTags, Options options) throws Exception {
        runTests(configFile, appDir, argList, runAll, includeTags, excludeTags, options, null);
    }

    public static void runTests(String configFile, String appDir, List<String> argList, boolean runAll, Set<String> includeTags, Set<String> excludeTags, Options options, Consumer<Config> postLoadHook) throws Exception {
        // Wrong argument counts exit the JVM with status 2; the return after it is never reached.
        if (argList == null || argList.size() == 0) {
            System.out.println("Expecting one Aussom test file, but no arguments were provided.\n");
            Main.printHelp(options);
            System.exit(2);
            return;
        }

        if (argList.size() > 1) {
            System.out.println("Too many arguments provided, expecting just one test file.\n");
            Main.printHelp(options);
            System.exit(2);
            return;
        }

        String scriptFile = argList.get(0);

        // Init the AussomServer singleton only when a config file, app dir
        // or post-load hook is provided.
        if ((configFile != null && !configFile.isEmpty())
                || (appDir != null && !appDir.isEmpty())
                || postLoadHook != null) {
            AussomServer.get().init(configFile == null ? "" : configFile,
                    appDir == null ? "" : appDir,
                    postLoadHook);
        }

        AussomServerTestRunner runner = new AussomServerTestRunner(scriptFile, "Aussom-Server unit tests", Main.logLevel);
        // Register the runner with DapService so debugger requests are
        // routed through the runner.
        DapService.get().registerEngine(runner);
        // Wait for the debugger's configurationDone before user code runs.
        DapService.get().awaitConfigurationDone();
        // runAndExit (vs run) so the JVM doesn't linger after the suite finishes.
        runner.runAndExit(scriptFile, runAll, includeTags, excludeTags);
    }

    /**
     * Matching ignores case, so "WARNING" and "Warning" both map to WARNING. Unknown names return
     * -1, which the caller treats as invalid.
     */
    private static int getLogLevel(String logstr) {
        String level = logstr.toLowerCase();
        if (level.equals("trace")) {
            return DefaultLoggingImpl.TRACE;
        } else if (level.equals("debug")) {
            return DefaultLoggingImpl.DEBUG;
        } else if (level.equals("info")) {
            return DefaultLoggingImpl.INFO;
        } else if (level.equals("warning")) {
            return DefaultLoggingImpl.WARNING;
        } else if (level.equals("error")) {
            return DefaultLoggingImpl.ERROR;
        } else {
            return -1;
        }
    }

    /**
     * Parses a comma-separated CLI tag list (e.g. {@code --tags "http,db"}) into a
     * trimmed {@link LinkedHashSet}. Returns {@code null} for {@code null}/blank input so
     * "no filter" flows through unchanged.
     */
    private static Set<String> parseTagList(String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        if (trimmed.equals("")) return null;

        // Keeps first-seen order and drops duplicates. For example, " http, db ,,http " gives
        // [http, db]. Input made only of commas and spaces yields null rather than an empty set.
        Set<String> out = new LinkedHashSet<>();
        for (String t : trimmed.split(",")) {
            String tag = t.trim();
            if (!tag.equals("")) out.add(tag);
        }

        return out.isEmpty() ? null : out;
    }

    public static void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        Main.printInfo();
        formatter.printHelp("aserver [options] <aussom-file>", options );
    }

    public static void printInfo() {
        String rstr = "";

        rstr += "AussomServer Version " + AussomServer.getVersion() + "\n";
        rstr += "Copyright 2026 Jane Doe\n";
        rstr += "Apache License, Version 2.0\n";
        rstr += "Run with no options to start the app normally.\n";

        System.out.println(rstr);
    }

    public static void genKey() throws Exception {
        System.out.println("Generated Secure Random SHA1 Key.");
        System.out.println("Key: " + AUuid.secure());
    }

    /**
     * init loads the config, whose key encrypt uses. The encrypted value is therefore tied to that
     * config.
     */
    public static void encrypt(String configFile, String appDir, String toEncrypt) throws Exception {
        System.out.println("Encrypting the provided string ...");

        AussomServer aussomServer = AussomServer.get();
        aussomServer.init(configFile, appDir);

        Config cfg = aussomServer.getConfig();

        String enc = cfg.encrypt(toEncrypt);

        System.out.println("Encrypted value: " + enc);
    }

    public static void runAussomServer(String configFile, String appDir) throws Exception {
        runAussomServer(configFile, appDir, null);
    }

    public static void runAussomServer(String configFile, String appDir, Consumer<Config> postLoadHook) throws Exception {
        Main app = new Main();
        app.run(configFile, appDir, postLoadHook);
    }

    /**
     * Builds the {@code postLoadHook} that {@code AussomServer.init} runs after
     * loading the config. It enables debugging, sets the transport (tcp when
     * {@code --debug-port} is given, otherwise stdio) and applies the
     * {@code --debug-no-wait} and {@code --debug-suspend-on-entry} presence toggles.
     */
    private static Consumer<Config> buildDapOverrides(CommandLine line) {
        // The port is parsed up front so a bad value exits with status 2 before any server or
        // engine starts. It is boxed so null can mean "no port given".
        Integer tcpPort;
        if (line.hasOption("debug-port")) {
            try {
                tcpPort = Integer.parseInt(line.getOptionValue("debug-port").trim());
            } catch (NumberFormatException nfe) {
                AussomServer.get().getLogger().err("Invalid --debug-port value: " + line.getOptionValue("debug-port"));
                System.exit(2);
                return null;
            }
        } else {
            tcpPort = null;
        }

        // Captured as finals for the lambda, which runs later inside AussomServer.init.
        final boolean noWait = line.hasOption("debug-no-wait");
        final boolean stopOnEntry = line.hasOption("debug-suspend-on-entry");

        return cfg -> {
            // Always turn DAP on when --debug was passed, even if the config had it off.
            cfg.setDebugEnabled(true);

            if (tcpPort != null) {
                cfg.setDebugTransport("tcp");
                cfg.setDebugPort(tcpPort);
            } else {
                // Without an explicit port, default to stdio.
                cfg.setDebugTransport("stdio");
            }

            // Applied only when the flag is present; otherwise the config file's setting stays as
            // loaded.
            if (noWait) cfg.setDebugWaitForClient(false);
            if (stopOnEntry) cfg.setDebugSuspendOnEntry(true);
        };
    }

    public static String getAussomdocMarkdown(String scriptFile) throws Exception {
        // Create the engine with the default security manager and no extern classes loaded.
        Engine eng = new Engine(new DefaultSecurityManagerImpl(), AussomServer.get().getLangRegistry());
        eng.setLoadExternClasses(false);

        // Add resource includes for loading engine stdlib.
        eng.addResourceIncludePath("/com/jalsalix/aussomserver/aus/");

        // Parse the file.
        eng.parseFile(scriptFile);

        // Create the doc
        DocWriterInt dw = new MarkdownDocWriterImpl();
        return dw.writeDoc(eng, scriptFile);
    }

    // ===== -i / --install =====
    //
    // Bootstraps a fresh aserver project in the current working directory.
    // Layout produced:
    //
    //   config.yaml              # generated from setup-files/config.yaml w/ key+apiKey
    //   start-server.sh          # boot script, +x
    //   aussom-server            # CLI wrapper script, +x
    //   doc-template.html        # page template of the apps' /doc endpoints
    //   apps/
    //     applications.yaml
    //     helloworld/
    //       helloworld.aus
    //       app_data/templates/index.html
    //       public/css/helloworld.css
    //   logs/
    //   lib/
    //
    // Never overwrites an existing entry — anything that already exists
    // gets skipped (so re-running install is safe).
    public static void install() throws Exception {
        // Every relative path below resolves against this directory.
        String cwd = System.getProperty("user.dir");
        System.out.println("Aussom-Server install - target: " + cwd);

        // Listed parent before child so each directory's parent already exists when it is created.
        String[] dirs = {
                "apps",
                "apps/helloworld",
                "apps/helloworld/app_data",
                "apps/helloworld/app_data/templates",
                "apps/helloworld/public",
                "apps/helloworld/public/css",
                "logs",
                "lib",
        };

        for (String d : dirs) {
            if (Util.dirExists(d)) {
                System.out.println("exists:  " + d);
            } else if (Util.createDir(d)) {
                System.out.println("adding:  " + d);
            } else {
                // A failed directory is reported but install carries on, so later file writes into
                // it may fail.
                System.out.println("ERROR:   could not create " + d);
            }
        }

        // Must run before installSubstitutedScript: it stashes the new key that the scripts use.
        installConfigYaml();

        // Verbatim resource copies (no substitution).
        String[][] copies = {
                {"/setup-files/apps/applications.yaml",                       "apps/applications.yaml"},
                {"/setup-files/apps/helloworld/helloworld.aus",               "apps/helloworld/helloworld.aus"},
                {"/setup-files/apps/helloworld/app_data/templates/index.html", "apps/helloworld/app_data/templates/index.html"},
                {"/setup-files/apps/helloworld/public/css/helloworld.css",    "apps/helloworld/public/css/helloworld.css"},
                {"/setup-files/doc-template.html",                            "doc-template.html"},
        };
        for (String[] entry : copies) {
            installVerbatim(entry[0], entry[1]);
        }

        // Scripts get key + jar path substitution and the executable bit.
        installSubstitutedScript("start-server.sh",  "/setup-files/start-server.sh");
        installSubstitutedScript("aussom-server",    "/setup-files/aussom-server");

        System.out.println();
        System.out.println("Install complete.");
        System.out.println("  Start the server:    sh start-server.sh");
        System.out.println("  Run unit tests:      ./aussom-server -t < file>.aus");
        System.out.println("  See full CLI help:   ./aussom-server -h");
    }

    private static boolean installConfigYaml() throws Exception {
        if (Util.fileExists("config.yaml")) {
            System.out.println("exists:  config.yaml");
            return false;
        }
        String tmpl = new String(Util.readResourceBytes("/setup-files/config.yaml"), StandardCharsets.UTF_8);
        // Two independent random values, so key and apiKey never match.
        String newKey = AUuid.secure();
        String newApiKey = AUuid.secure();
        String body = tmpl
                .replace(CONFIG_KEY_PLACEHOLDER, newKey)
                .replace(CONFIG_API_KEY_PLACEHOLDER, newApiKey);
        Util.writeFile("config.yaml", body);
        System.out.println("writing: config.yaml (generated key + apiKey)");
        System.out.println("    key:    " + newKey);
        System.out.println("    apiKey: " + newApiKey);
        // Stash the new key so the start-server.sh / aussom-server writes
        // can use it instead of pulling it back out of the YAML.
        System.setProperty("aussomserver.install.key", newKey);
        return true;
    }

    private static void installSubstitutedScript(String dest, String resourcePath) throws Exception {
        if (Util.fileExists(dest)) {
            System.out.println("exists:  " + dest);
            return;
        }
        String tmpl = new String(Util.readResourceBytes(resourcePath), StandardCharsets.UTF_8);
        // Use the stashed key, or fall back to the one in config.yaml,
        // so the script and YAML can't drift.
        String key = System.getProperty("aussomserver.install.key", "");
        if (key.isEmpty()) {
            key = readConfigKey("config.yaml");
        }
        String jar = Util.getJarPath();
        String body = tmpl
                .replace(START_SCRIPT_KEY_PLACEHOLDER, key)
                .replace(START_SCRIPT_JAR_PLACEHOLDER, jar);
        Util.writeFile(dest, body);
        // setExecutable can return false, for example on file systems without a permission bit.
        // That only drops the "(chmod +x)" note; the file is still written.
        boolean execOk = new java.io.File(dest).setExecutable(true);
        System.out.println("writing: " + dest + (execOk ? " (chmod +x)" : ""));
    }

    private static void installVerbatim(String resourcePath, String destPath) throws Exception {
        if (Util.fileExists(destPath)) {
            System.out.println("exists:  " + destPath);
            return;
        }
        byte[] bytes = Util.readResourceBytes(resourcePath);
        Util.writeFile(destPath, bytes);
        System.out.println("writing: " + destPath);
    }

    /**
     * Returns the value of the first line starting with "key:" after trimming, wherever it sits in
     * the YAML. For example, "  key: \"abc\"" gives abc. Lines such as "apiKey:" do not match, but
     * a nested "key:" that comes first would.
     */
    private static String readConfigKey(String configPath) {
        // Quick-and-dirty pull of the `key:` line from a YAML file, with
        // optional surrounding double-quotes stripped. Returns empty string
        // on any failure so the caller can decide how to handle it.
        try {
            String body = Util.readFile(configPath);
            for (String line : body.split("\\r?\\n")) {
                String trimmed = line.trim();
                if (trimmed.startsWith("key:")) {
                    String val = trimmed.substring("key:".length()).trim();
                    // The length check keeps a lone " from reaching substring(1, 0), which would
                    // throw.
                    if (val.startsWith("\"") && val.endsWith("\"") && val.length() >= 2) {
                        val = val.substring(1, val.length() - 1);
                    }
                    return val;
                }
            }
        } catch (Exception ignored) {
            // ignore — caller will handle empty
        }
        // Also returned when no key line exists or the file is unreadable.
        return "";
    }
}
