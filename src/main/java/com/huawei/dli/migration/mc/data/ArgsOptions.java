/*
 * Builds, once at class load, the shared set of command-line options the migration tool accepts:
 * eight long-only options that each take one value, and a help flag that also has the short name
 * h. get hands out that same instance, so one definition drives both parsing and the printed help
 * text.
 */
package com.huawei.dli.migration.mc.data;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ArgsOptions {
    /**
     * Filled only in the static block below. No option is marked required, so presence checks and
     * rules such as tblNames versus tblNamePrefix are left to the code that reads the parsed
     * command line.
     */
    private static final Options OPTIONS = new Options();

    static {
        OPTIONS.addOption(Option.builder().longOpt("dbName").hasArg().argName("DB_NAME")
            .desc("The database name for data migration.").build());
        OPTIONS.addOption(Option.builder().longOpt("dbDliName").hasArg().argName("DB_DLI_NAME")
            .desc("The database name on DLI for data migration. If do not set, then same as dbName.").build());
        OPTIONS.addOption(Option.builder().longOpt("tblNames").hasArg().argName("TBL_NAMES")
            .desc("The table names for data migration. (e.g., tbl1,tbl2) It's mutually exclusive with tblNamePrefix.")
            .build());
        OPTIONS.addOption(Option.builder().longOpt("tblNamePrefix").hasArg().argName("TBL_NAME_PREFIX")
            .desc("The table name prefix for data migration. It's mutually exclusive with tblName.").build());
        OPTIONS.addOption(Option.builder().longOpt("startPartitionSpec").hasArg().argName("START_PARTITION_SPEC")
            .desc(
                "The start partition spec on the table for data migration. (e.g., partCol='strVal' or partCol=intVal)")
            .build());
        OPTIONS.addOption(Option.builder().longOpt("endPartitionSpec").hasArg().argName("END_PARTITION_SPEC")
            .desc("The end partition spec on the table for data migration. (e.g., partCol='strVal' or partCol=intVal)")
            .build());
        OPTIONS.addOption(Option.builder().longOpt("extendOp").hasArg().argName("EXTEND_OP")
            .desc("The extend operation for data migration, should be (check_result|check_modify|rerun_modify).")
            .build());
        // Takes a text value rather than acting as a flag; the reader parses it as a boolean, so
        // any value other than true counts as false.
        OPTIONS.addOption(Option.builder().longOpt("force").hasArg().argName("FORCE").desc(
            "Force running data migration, even if run before. The value should be true or false. Default is false.")
            .build());
        OPTIONS.addOption(Option.builder("h").longOpt("help").desc("Show this help message and exit.").build());
    }

    public static Options get() {
        return OPTIONS;
    }
}
