/*
 * Declares the command-line options of the check-sql tool as one Apache Commons CLI Options set.
 * The set is built once in the static initializer, and get() hands out that same shared instance
 * on every call. Every option except help takes one string value. Turning those values into
 * booleans or modes is left to the code that reads the parsed command line.
 */
package com.huawei.dli.migration.mc.sql;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class CheckSqlArgsOptions {

    private static Options options = new Options();

    static {
        // Commons CLI allows multi-character short names, so -dli and --sqlSource name the same
        // option, and so do -s and --sql-engine. argName only sets the placeholder text shown in
        // help output.
        options.addOption(Option.builder("s").longOpt("sql-engine").desc("The SQL engine need to check or convert").hasArg()
                .argName("odps").build());
        options.addOption(Option.builder("m").longOpt("mode").desc("The SQL script path.").hasArg()
                .argName("check | convert").build());
        options.addOption(Option.builder("dli").longOpt("sqlSource").desc("Dli sql to mc(true) or mc sql to dli(false).").hasArg()
                .argName("true | false").build());
        options.addOption(Option.builder("odps").longOpt("odps").desc("The file has -- odps sql symbol.").hasArg()
                .argName("true | false").build());
        options.addOption(Option.builder("outTable").longOpt("outTable").desc("The sql is create external table.")
                .hasArg().argName("true | false").build());
        options.addOption(Option.builder("tag").longOpt("tag").desc("The sql whether tag symbol when converted.")
                .hasArg().argName("true | false").build());
        options.addOption(Option.builder("script").longOpt("script").desc("The sql file type, script type: true").hasArg()
                .argName("true | false").build());
        options.addOption(Option.builder("db").longOpt("db").desc("The database for sql").hasArg().build());
        options.addOption(Option.builder("mcJson").longOpt("mcJson").desc("The sql file type, mc json: true").hasArg()
                .argName("true | false").build());
        options.addOption(Option.builder("escape").longOpt("escape").desc("The sql file whether to escape")
                .hasArg().argName("true | false").build());
        // Help is a flag with no value, and main checks it before any other option.
        options.addOption(Option.builder("h").longOpt("help").desc("Show this help message and exit.").build());
    }

    public static Options get() {
        return options;
    }
}
