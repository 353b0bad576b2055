/*
 * Command-line entry point of check-sql. It parses options, finds a base directory, and then
 * branches on -m. In check mode, the default, it builds a DLI client from client.properties, walks
 * the input file or folder, runs CheckSql on each script, and writes JSON reports. In convert mode
 * it hands the input to ConvertSql. In submit mode it builds a submit client from PropertyUtils,
 * runs SubmitSql, and writes the reports. Results gather in the static SQL_STATS and FILE_STATS
 * lists, so one run covers exactly one input. Most failures end the process with exit status 1.
 */
package com.huawei.dli.migration.mc.sql;

import com.huawei.dli.migration.mc.meta.utils.DliSubmitSqlClient;
import com.huawei.dli.migration.mc.meta.utils.JsonUtils;
import com.huawei.dli.migration.mc.meta.utils.PropertyUtils;
import com.huawei.dli.migration.mc.sql.model.CheckStats;
import com.huawei.dli.migration.mc.sql.model.FileStats;
import com.huawei.dli.migration.mc.sql.model.SqlStats;
import com.huawei.dli.migration.mc.util.ClientConfig;
import com.huawei.dli.migration.mc.util.FileUtils;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.authentication.AuthenticationMode;
import com.huawei.dli.sdk.common.DLIInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckSqlMain {

    private static final int CLI_PRINT_WIDTH = 110;
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckSqlMain.class);
    private static final Options OPTIONS = CheckSqlArgsOptions.get();
    private static final String CLI_USAGE_SUBMIT = "check-sql [options] <sql script file>";
    /**
     * The class loader resolves this for the empty resource name, a directory on the class path,
     * and main takes that directory's parent as the base for reports.
     */
    private static final URL BASE_PATH_URL = CheckSqlMain.class.getClassLoader().getResource("");

    private static final String SQL_OUTPUT_PATH = "check-sql-output";

    private static DLIClient dliClient = null;

    /**
     * Shared by every file checked in this process and read by outputCheckStats; nothing ever
     * clears them.
     */
    public static final List<SqlStats> SQL_STATS= new ArrayList<>();
    public static final List<FileStats> FILE_STATS = new ArrayList<>();

    public static void main(String[] args) {
        initLogging();
        try {

            CommandLine cmd = initArgs(args);

            // -h prints usage and exits with status 0 before any input is read.
            if (cmd.hasOption('h')) {
                printHelp();
                System.exit(0);
            }

            if (cmd.getArgList().isEmpty()) {
                LOGGER.error("The command do not have <sql script file>.");
                printHelp();
                System.exit(1);
            }
            String basePath = null;
            if (BASE_PATH_URL != null) {
                // toURI followed by new File only works for a file: URL. Any other form throws,
                // and the generic handler turns that into exit status 1.
                basePath = new File(BASE_PATH_URL.toURI()).getParentFile().getCanonicalPath();
            } else {
                LOGGER.error("Get base path failed");
                System.exit(1);
            }
            String inputPath = cmd.getArgList().get(0);
            File input = new File(inputPath);
            // The canonical path is used for checking, conversion and report naming, while submit
            // receives the path exactly as typed.
            String path = input.getCanonicalPath();
            String odps = null;
            if (cmd.hasOption("odps")) {
                odps = cmd.getOptionValue("odps");
            }

            // Only an exact lower-case "check" or a missing -m selects check mode. "convert" and
            // "submit" match in any letter case. Any other value runs no branch, and the program
            // ends without output.
            if (!cmd.hasOption('m') || (cmd.hasOption('m') && cmd.getOptionValue('m').equals("check"))) {
                ClientConfig conf = new ClientConfig("client.properties");
                initDliClient(conf);

                checkSqlPath(path, cmd, basePath);

                outputCheckStats(path, basePath);
            } else if ("convert".equalsIgnoreCase(cmd.getOptionValue('m'))) {
                // Each option value stays null when the option is absent, and ConvertSql receives
                // them as raw strings.
                String tagRule = null;
                if (cmd.hasOption("tag")) {
                    tagRule = cmd.getOptionValue("tag");
                }
                String script = null;
                if (cmd.hasOption("script")) {
                    script = cmd.getOptionValue("script");
                }

                String isMcJson = null;
                if (cmd.hasOption("mcJson")) {
                    isMcJson = cmd.getOptionValue("mcJson");
                }

                String isEscape = null;
                if (cmd.hasOption("escape")) {
                    isEscape = cmd.getOptionValue("escape");
                }

                String dliToMc = null;
                if (cmd.hasOption("dli")) {
                    dliToMc = cmd.getOptionValue("dli");
                }
                ConvertSql.of(path, odps,
                        tagRule, script, isMcJson, isEscape, dliToMc).convert();
            } else if ("submit".equalsIgnoreCase(cmd.getOptionValue('m'))) {
                // Submit mode reads its credentials and endpoint from PropertyUtils instead of
                // client.properties, and replaces the static client with a DliSubmitSqlClient.
                String db = null;
                if (cmd.hasOption("db")) {
                    db = cmd.getOptionValue("db");
                }
                String outTable = null;
                if (cmd.hasOption("outTable")) {
                    outTable = cmd.getOptionValue("outTable");
                }
                PropertyUtils.init();
                DLIInfo dliInfo = new DLIInfo(PropertyUtils.getDLIRegionName(), PropertyUtils.getDLIAK(),
                        PropertyUtils.getDLISK(), PropertyUtils.getDLIProjectId());
                setEndPoint(dliInfo, PropertyUtils.getDLIEndPoint());
                dliClient = new DliSubmitSqlClient(AuthenticationMode.AKSK, dliInfo);
                SubmitSql submitSql = new SubmitSql(dliClient);
                submitSql.submit(inputPath, odps, db, outTable);

                // The reports hold whatever the static lists contain after the submit.
                outputCheckStats(path, basePath);

            }


        } catch (ParseException e) {
            // A parse error also prints usage. Every other exception is logged and ends the
            // process with status 1.
            LOGGER.error("Parse check-sql command fail."+e.getMessage());
            printHelp();
            System.exit(1);
        } catch (IOException e) {
            LOGGER.error("Read the sql script fail."+e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            System.exit(1);
        }

    }

    /**
     * Reads one script, applies the optional MC filters, runs CheckSql on it, and copies its SQL
     * and file stats into the static lists.
     */
    private static void checkSqlFile(String path, CommandLine cmd, String basePath) {

        String sqlScript = null;

        try {
            sqlScript = FileUtils.readFromFileWithNewLine(path);
            // An empty file is recorded as a non-SQL file that passes with zero statements.
            if (sqlScript == null || sqlScript.isEmpty()) {
                LOGGER.info("The SQL script is empty. path: " + path);
                saveFileStats(path, false, true, 0, 0);
                return;
            }

            boolean isOdpsSql = false;
            // BooleanUtils.toBoolean accepts values such as "true", "yes" or "on" in any case.
            // Without -odps, or with a blank value, neither filter below runs.
            if (cmd.hasOption("odps") && StringUtils.isNotBlank(cmd.getOptionValue("odps"))) {
                isOdpsSql = BooleanUtils.toBoolean(cmd.getOptionValue("odps"));
            }
            // Under -odps a script must start with "--" or a letter. A skipped file still counts
            // toward the report's file total as passed.
            if (isOdpsSql && !CheckSqlUtil.isSqlFile(sqlScript)) {
                LOGGER.info("This is not a SQL file. path: " + path);
                saveFileStats(path, false, true, 0, 0);
                return;
            }

            // The "odps sql" marker is matched case-sensitively anywhere in the text.
            if (isOdpsSql && !CheckSqlUtil.isOdpsSql(sqlScript)) {
                LOGGER.info("This is not a MC SQL file. path: " + path);
                saveFileStats(path, false, true, 0, 0);
                return;
            }

            CheckSql checkSql = new CheckSql(dliClient, path);
            // This mode test repeats the caller's. Only check mode reaches this method, so the
            // branch always runs here.
            if (!cmd.hasOption('m') || cmd.getOptionValue("m").equals("check")) {
                checkSql.checkSql(sqlScript);

                SQL_STATS.addAll(checkSql.getSqlStats());
                FILE_STATS.add(checkSql.getFileStats());
            }
        } catch (IOException e) {
            LOGGER.error("Read the sql script fail." + e.getMessage());
            System.exit(1);
        }


    }

    /**
     * Goes through folders depth-first. Only files whose canonical path ends in "sql" or "txt" are
     * checked, with no dot required, so "a.nosql" is included. A path that is not a directory is
     * checked whatever its name.
     */
    private static void checkSqlPath(String path, CommandLine cmd, String basePath) throws IOException {

        File file = new File(path);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null on an I/O error or missing permission. That folder is
            // skipped, and its siblings are still processed.
            if (files == null) {
                LOGGER.error("Cannot list the folder, skip it. path: " + path);
                return;
            }
            for (File subFile : files) {
                String filePath = subFile.getCanonicalPath();
                if (subFile.isDirectory()) {
                    checkSqlPath(filePath, cmd, basePath);
                } else if (filePath.endsWith("sql") || filePath.endsWith("txt")) {
                    checkSqlFile(filePath, cmd, basePath);
                }
            }

        } else {
            checkSqlFile(path, cmd, basePath);
        }
    }

    private static CommandLine initArgs(String[] args) throws ParseException {
        CommandLineParser parser = new DefaultParser();
        return parser.parse(OPTIONS, args);
    }

    private static void printHelp() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(CLI_PRINT_WIDTH, CLI_USAGE_SUBMIT, "options:", OPTIONS, "", false);
    }

    private static void initLogging() {
        // The file is looked up at the class-path root. If it is missing, Log4j keeps its default
        // configuration.
        URL url = CheckSqlMain.class.getResource("/log4j2.xml");
        if (url != null) {
            // The cast assumes the Log4j core implementation is the active logging context.
            final LoggerContext context = (LoggerContext) LogManager.getContext();
            try {
                context.setConfigLocation(url.toURI());
            } catch (Exception e) {
                LOGGER.error("failed to get uri for log properties");
            }
        }
    }

    /**
     * Reads region, ak, sk and projectId from client.properties, plus the optional dliEndPoint
     * override, and stores the client in the shared static field used by every CheckSql.
     */
    private static void initDliClient(ClientConfig conf) {
        DLIInfo dliInfo = new DLIInfo(conf.getValue("region"), conf.getValue("ak"), conf.getValue("sk"), conf.getValue("projectId"));
        setEndPoint(dliInfo, conf.getValue("dliEndPoint"));
        dliClient = new DLIClient(AuthenticationMode.AKSK, dliInfo);
    }

    /**
     * The optional dliEndPoint key (host[:port]) replaces the endpoint DLIInfo derives from the
     * region.
     */
    static void setEndPoint(DLIInfo dliInfo, String dliEndPoint) {
        if (StringUtils.isNotEmpty(dliEndPoint)) {
            dliInfo.setServerEndPoint(dliEndPoint);
        }
    }

    /**
     * Writes three reports under basePath/check-sql-output/<input name>/. For input /data/jobs and
     * base /opt/tool, file-stats.json goes to /opt/tool/check-sql-output/jobs/file-stats.json.
     */
    private static void outputCheckStats(String inputPath, String basePath) {

        try {
            int sqlFile = 0;
            int passFile = 0;
            int passSql = 0;
            // Files skipped as empty or non-SQL have isPass true, so they count as passed files
            // but not as SQL files.
            for (FileStats stats : FILE_STATS) {
                if (stats.isSqlFile()) {
                    sqlFile++;
                }

                if (stats.isPass()) {
                    passFile++;
                }
            }

            for (SqlStats stats : SQL_STATS) {
                if (stats.isPass()) {
                    passSql++;
                }
            }

            File file = new File(inputPath);
            String inputName = file.getName();
            FileUtils.writeToFile(JsonUtils.objToString(FILE_STATS), basePath + File.separator + SQL_OUTPUT_PATH + File.separator + inputName + File.separator +"file-stats.json");
            FileUtils.writeToFile(JsonUtils.objToString(SQL_STATS), basePath + File.separator + SQL_OUTPUT_PATH + File.separator + inputName + File.separator +"sql-stats.json");

            CheckStats checkStats = new CheckStats();
            checkStats.setInputPath(inputPath);
            // totalFile includes the skipped files, and totalSql counts every stored statement
            // record.
            checkStats.setTotalFile(FILE_STATS.size());
            checkStats.setTotalSql(SQL_STATS.size());
            checkStats.setSqlFile(sqlFile);
            checkStats.setPassFile(passFile);
            checkStats.setPassSql(passSql);
            FileUtils.writeToFile(JsonUtils.objToString(checkStats), basePath + File.separator + SQL_OUTPUT_PATH + File.separator + inputName + File.separator +"check-stats.json");


        } catch (IOException e) {
            // A write failure is only logged, so the run still ends normally.
            LOGGER.error("write statistics info to file failed");
        }
    }

    /**
     * Records a file that was not handed to CheckSql. Its path is stored as given, without the URL
     * decoding CheckSql applies.
     */
    private static void saveFileStats(String path, boolean isSqlFile, boolean isPass, int totalSql, int passSql) {
        FileStats fileStats = new FileStats();
        fileStats.setPath(path);
        fileStats.setPass(isPass);
        fileStats.setSqlFile(isSqlFile);
        fileStats.setTotalSql(totalSql);
        fileStats.setPassSql(passSql);
        FILE_STATS.add(fileStats);
    }

}
