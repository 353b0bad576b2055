/*
 * Entry point for the mc-meta command line. It handles empty and help arguments, loads properties,
 * picks an executor from the arguments and runs it. The JVM then ends with status 0 on success or
 * 1 on any failure, and parameter-related failures also print the option help.
 */
package com.huawei.dli.migration.mc.meta;

import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.huawei.dli.migration.mc.meta.dto.EnumDMDataType;
import com.huawei.dli.migration.mc.meta.exception.ChecksInvalidateParamException;
import com.huawei.dli.migration.mc.meta.executor.AbstractDataMigrate;
import com.huawei.dli.migration.mc.meta.executor.MCDataMigrate;
import com.huawei.dli.migration.mc.meta.utils.PropertyUtils;

import java.util.Arrays;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataMigrationApp {
    private static final Logger logger = LoggerFactory.getLogger(DataMigrationApp.class);
    private static final String CLI_USAGE_SUBMIT = "mc-meta [options]";
    private static final int CLI_PRINT_WIDTH = 180;
    private static final String CLI_FOOTER_INFO = "For details, see https://support.taldenex.com/dli/index.html";

    public static void main(String[] args) {
        // With no arguments there is nothing to parse, so help is printed from the default
        // MCDataMigrate options and the process exits with status 1.
        if (ArrayUtils.isEmpty(args)) {
            logger.error("no any arguments");
            printHelp(MCDataMigrate.of(args).cmdOpts());
            System.exit(1);
            return;
        }
        // The help flags must match whole arguments, so they are found in any position but not
        // inside another token.
        if (Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("-help")) {
            printHelp(MCDataMigrate.of(args).cmdOpts());
            System.exit(1);
            return;
        }
        // Set before the try so every catch block has options to print even when executor
        // selection fails; it is replaced only once getExecutor returns. A ParseException thrown
        // by exc therefore prints the chosen executor's options.
        AbstractDataMigrate<?> migrate = MCDataMigrate.of(args);
        try {
            logger.info("dataMigrationApp main args : " + StringUtils.join(args, ","));
            PropertyUtils.init();
            migrate = EnumDMDataType.of(args).getExecutor(args);
            migrate.exc();
            System.exit(0);
        } catch (ParseException p) {
            logger.error("cmd param parse error: " + p.getMessage());
            printHelp(migrate.cmdOpts());
        } catch (UnsupportedOperationException u) {
            logger.error("cmd param parse error: " + u.getMessage());
            printHelp(migrate.cmdOpts());
        } catch (InvalidFormatException i) {
            logger.error("inner param convert error, please check cmd param firstly: " + i.getMessage());
            printHelp(migrate.cmdOpts());
        } catch (ChecksInvalidateParamException c) {
            logger.error("inner obj check error, please check cmd param firstly: " + c.getMessage());
            printHelp(migrate.cmdOpts());

        } catch (Exception e) {
            // Other failures log the stack trace without printing help, and then fall through to
            // exit status 1.
            logger.error("dataMigrationApp error", e);
        }
        System.exit(1);
    }

    private static void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        // A null comparator keeps options in the order they were added instead of sorting them by
        // name.
        formatter.setOptionComparator(null);
        formatter.printHelp(CLI_PRINT_WIDTH, CLI_USAGE_SUBMIT,
                "options:", options, CLI_FOOTER_INFO, false);
    }


}
