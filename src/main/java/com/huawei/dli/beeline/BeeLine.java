/*
 * Parses the command line, loads connection properties, loads the DLI driver class and opens the
 * one connection eagerly, then sends every piece of SQL (-e values, the -f file, or typed text)
 * down one path: runScript splits it with split, execute runs each statement and prints it as a
 * table, and runHook runs the statement's hook afterwards. The state that outlives single calls is
 * databaseConnection, opened in begin and closed in its finally block, and currentDatabase, which
 * prompt() reads and setCurrentDatabase writes. The options must be parsed and the connection open
 * before any SQL runs.
 */
package com.huawei.dli.beeline;

import jline.console.ConsoleReader;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * SQL shell over the DLI JDBC driver: connects to the -u URL (connection properties from --property-file,
 * then --dliconf) and runs each -e query, the statements of the -f script, or else the statements typed at
 * the prompt. Statements are separated by ";". In -e/-f mode the first failing statement ends the run
 * with exit code 1.
 */
public class BeeLine {
    private static final String DRIVER = "com.huawei.dli.jdbc.DliDriver";

    private final BeeLineOpts opts = new BeeLineOpts();
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    /**
     * Stays null if begin returns before connecting, for example on a parse error; the finally
     * block and getDatabaseConnection must both allow for that.
     */
    private DatabaseConnection databaseConnection;
    /**
     * Empty means no database is known and prompt() shows the plain prompt; setCurrentDatabase is
     * the only writer here.
     */
    private String currentDatabase = "";

    public static void main(String[] args) {
        System.exit(new BeeLine().begin(args, System.in));
    }

    /**
     * Runs the shell and returns its exit code.
     */
    int begin(String[] args, InputStream in) {
        CommandLine cl;
        try {
            cl = new DefaultParser().parse(ArgsOptions.get(), args);
        } catch (ParseException e) {
            err.println(e.getMessage());
            usage();
            return 1;
        }
        // -h is checked first: with -h, usage is printed and 0 returned even if -u is given;
        // without -h, a missing -u prints usage and returns 1.
        if (cl.hasOption("h") || !cl.hasOption("u")) {
            usage();
            return cl.hasOption("h") ? 0 : 1;
        }
        try {
            Properties info = new Properties();
            if (cl.hasOption("property-file")) {
                try (Reader reader = Files.newBufferedReader(Paths.get(cl.getOptionValue("property-file")),
                        StandardCharsets.UTF_8)) {
                    info.load(reader);
                }
            }
            // Applied after the property file, so a --dliconf key=value overrides the same key
            // read from the file.
            info.putAll(cl.getOptionProperties("dliconf"));
            // Loading the class runs DliDriver's static block, which registers the driver with
            // DriverManager; without it getConnection would find no driver for the URL.
            Class.forName(DRIVER);
            databaseConnection = new DatabaseConnection(cl.getOptionValue("u"), info);
            // Opens the connection now, so a bad URL or rejected property ends the run with exit
            // code 1 before any query or prompt.
            databaseConnection.getConnection();
            runHook("connect " + cl.getOptionValue("u"));
            // -e is checked before -f, so when both are given the file is never read; each -e
            // value may itself hold several statements.
            if (cl.hasOption("e")) {
                for (String query : cl.getOptionValues("e")) {
                    if (!runScript(query)) {
                        return 1;
                    }
                }
                return 0;
            }
            if (cl.hasOption("f")) {
                return runScript(new String(Files.readAllBytes(Paths.get(cl.getOptionValue("f"))),
                        StandardCharsets.UTF_8)) ? 0 : 1;
            }
            // Interactive mode: lines gather in pending until one ends with ";", and the
            // continuation prompt shows while pending is not empty.
            ConsoleReader reader = new ConsoleReader(in, out);
            StringBuilder pending = new StringBuilder();
            String line;
            while ((line = reader.readLine(pending.length() == 0 ? prompt() : "    > ")) != null) {
                // Blank lines before a statement starts are skipped so they do not switch to the
                // continuation prompt; blank lines inside a statement are kept.
                if (pending.length() == 0 && line.trim().isEmpty()) {
                    continue;
                }
                pending.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    // The result is ignored: a failing statement prints its error and reading goes
                    // on, unlike -e/-f mode. A line "select 1; select 2;" runs both, since split
                    // separates them.
                    runScript(pending.toString());
                    pending.setLength(0);
                }
            }
            // End of input makes readLine return null and ends the shell with 0; text left in
            // pending without a closing ";" is dropped.
            return 0;
        } catch (IOException | ClassNotFoundException | SQLException e) {
            err.println("Error: " + e.getMessage());
            return 1;
        } finally {
            // Runs on every return path, including the early return for a failed -e statement; a
            // close error is printed but does not change the exit code already chosen.
            try {
                if (databaseConnection != null) {
                    databaseConnection.close();
                }
            } catch (SQLException e) {
                err.println("Error: " + e.getMessage());
            }
        }
    }

    private void usage() {
        new HelpFormatter().printHelp(new PrintWriter(out, true), HelpFormatter.DEFAULT_WIDTH,
                "beeline -u <database url> [-e <query>]... [-f <file>]", null, ArgsOptions.get(),
                HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null);
    }

    private String prompt() {
        // Example: with currentDatabase "sales" the prompt is "dli (sales)> ", with it empty "dli>
        // ".
        return currentDatabase.isEmpty() ? "dli> " : "dli (" + currentDatabase + ")> ";
    }

    /**
     * Runs the statements of text one by one and stops at the first that fails.
     */
    private boolean runScript(String text) {
        // Statements after the first failure in the same text are not run, and false reaches begin
        // as exit code 1.
        for (String sql : split(text)) {
            if (!execute(sql)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits text at each ";" outside quotes; lines that start with "--" are left out.
     */
    static List<String> split(String text) {
        List<String> statements = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Holds the opening quote character while inside a quoted string, 0 otherwise; it carries
        // across lines, so a string spanning lines keeps its ";" characters and its "--" lines.
        char quote = 0;
        for (String line : text.split("\n")) {
            // Only whole lines starting with "--" are dropped; a "--" after code on the same line
            // stays in the statement.
            if (quote == 0 && line.trim().startsWith("--")) {
                continue;
            }
            for (char c : line.toCharArray()) {
                if (quote == 0 && c == ';') {
                    statements.add(sb.toString().trim());
                    sb.setLength(0);
                    continue;
                }
                // Only the same character closes the open quote; other quote kinds inside are
                // literal. Trace for "select ';' ;": the first ' opens, the ";" inside is
                // appended, the second ' closes, and the last ";" splits, giving "select ';'".
                if (c == quote) {
                    quote = 0;
                } else if (quote == 0 && (c == '\'' || c == '"' || c == '`')) {
                    quote = c;
                }
                sb.append(c);
            }
            // Restores the line break that text.split removed, so multi-line statements keep their
            // layout.
            sb.append('\n');
        }
        // The text after the last ";" is a statement too; trimming and dropping empties turns
        // "a;;b;" into just "a" and "b".
        statements.add(sb.toString().trim());
        statements.removeIf(String::isEmpty);
        return statements;
    }

    /**
     * Runs one statement, prints its result as a table and then runs the hook of the statement.
     */
    private boolean execute(String sql) {
        // Each statement gets a new Statement, closed by try-with-resources; the connection opened
        // in begin is reused.
        try (Statement statement = databaseConnection.getConnection().createStatement()) {
            if (statement.execute(sql)) {
                try (ResultSet rs = statement.getResultSet()) {
                    // The count excludes the header row, so 1 prints "1 row selected" and 3 prints
                    // "3 rows selected".
                    int count = new TableOutputFormat(out).print(new IncrementalRowsWithNormalization(this, rs));
                    out.println(count + (count == 1 ? " row selected" : " rows selected"));
                }
            } else {
                out.println("No rows affected");
            }
        } catch (SQLException | UnsupportedEncodingException | IllegalStateException e) {
            err.println("Error: " + e.getMessage());
            return false;
        }
        // Reached only after success, so a failed statement never runs its hook.
        runHook(sql);
        return true;
    }

    private void runHook(String line) {
        // The factory may return null when no hook matches the text, and then nothing more
        // happens.
        ClientHook hook = ClientCommandHookFactory.get().getHook(this, line);
        if (hook != null) {
            hook.postHook(this);
        }
    }

    BeeLineOpts getOpts() {
        return opts;
    }

    DatabaseConnection getDatabaseConnection() {
        return databaseConnection;
    }

    /**
     * This shell always runs in BeeLine mode (hooks as ClientCommandHookFactory makes them there).
     */
    boolean isBeeLine() {
        return true;
    }

    void setCurrentDatabase(String currentDatabase) {
        this.currentDatabase = currentDatabase;
    }
}
