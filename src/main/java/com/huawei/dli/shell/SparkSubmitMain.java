/*
 * Command entry point: configures logging, loads UserInfo through AnalysisUtil, parses the
 * arguments against SubmitArgsOptions, builds a DLIClient and passes all three to
 * SparkBatchJob.run. It also holds printHelp and output, which SparkBatchJob uses to write help
 * text and job logs to standard output. A failure to load the user info or to parse the arguments
 * exits with status 1; -h prints help and exits with 0.
 */
package com.huawei.dli.shell;

import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.authentication.AuthenticationMode;
import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.shell.entity.UserInfo;
import com.huawei.dli.shell.util.AnalysisUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkSubmitMain {
    private static final Logger LOGGER = LoggerFactory.getLogger(SparkSubmitMain.class);
    /**
     * Autoflush stream over System.out that backs output, so each printed line is flushed at once.
     */
    private static final PrintStream OUTPUT_STREAM = new PrintStream(System.out, true);
    private static final Options OPTIONS = SubmitArgsOptions.get();

    private static final String CLI_USAGE_SUBMIT = "spark-submit [options] <app jar | python file> [app arguments]";
    private static final int CLI_PRINT_WIDTH = 110;
    private static final String CLI_FOOTER_INFO = "For details, see https://support.taldenex.com/dli/index.html";

    public static void main(String[] args) {
        initLogging();
        UserInfo userInfo = null;
        CommandLine cmd = null;
        try {
            // User info is loaded before the arguments are parsed, so a failure to read it exits
            // even when only -h was given.
            userInfo = initUserInfo();
            cmd = initArgs(args);
        } catch (IOException e) {
            LOGGER.error("Parse the user info from client.properties fail." + e.getMessage());
            System.exit(1);
        } catch (ParseException e) {
            LOGGER.error("Parse Spark-Submit command fail." + e.getMessage());
            printHelp();
            System.exit(1);
        }

        // Help is checked only after a successful parse, so -h together with an unknown option
        // reports a parse error instead.
        if (cmd.hasOption('h')) {
            printHelp();
            System.exit(0);
        }

        DLIClient dliClient = initDliClient(userInfo);

        SparkBatchJob batchJob = new SparkBatchJob(userInfo, dliClient, cmd);
        batchJob.run();
    }

    /**
     * Builds the client from region, ak, sk and project id and passes on the authentication mode.
     * The configured DLI endpoint replaces the default only when it is non-null and non-empty.
     */
    private static DLIClient initDliClient(UserInfo userInfo) {
        String ak = userInfo.getAk();
        String sk = userInfo.getSk();
        String projectId = userInfo.getProjectId();
        String region = userInfo.getRegion();
        AuthenticationMode mode = userInfo.getMode();
        String dliEndPoint = userInfo.getDliEndPoint();

        DLIInfo dliInfo = new DLIInfo(region, ak, sk, projectId);
        if (dliEndPoint != null && !dliEndPoint.isEmpty()) {
            dliInfo.setServerEndPoint(dliEndPoint);
        }
        return new DLIClient(mode, dliInfo);
    }

    private static UserInfo initUserInfo() throws IOException {
        return AnalysisUtil.analysisUserInfo();
    }

    private static CommandLine initArgs(String[] args) throws ParseException {
        CommandLineParser parser = new DefaultParser();
        return parser.parse(OPTIONS, args);
    }
    /**
     * Prints help wrapped at CLI_PRINT_WIDTH columns; because autoUsage is false, the usage line
     * is the fixed CLI_USAGE_SUBMIT text followed by the options and the footer.
     */
    static void printHelp() {
        new HelpFormatter().printHelp(CLI_PRINT_WIDTH, CLI_USAGE_SUBMIT, "options:", OPTIONS, CLI_FOOTER_INFO, false);
    }

    static void output(String msg) {
        OUTPUT_STREAM.println(msg);
    }

    /**
     * Points Log4j 2 at log4j2-submit.xml on the classpath when it is present; otherwise the
     * default configuration stays, and a URI failure is only logged.
     */
    private static void initLogging() {
        URL url = SparkSubmitMain.class.getResource("/log4j2-submit.xml");
        if (url != null) {
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            try {
                context.setConfigLocation(url.toURI());
            } catch (Exception e) {
                LOGGER.error("failed to get uri for log properties");
            }
        }
    }

}
