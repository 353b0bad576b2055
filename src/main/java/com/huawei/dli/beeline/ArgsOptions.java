/*
 * Builds, once when the class loads, the Apache Commons CLI option set for the client. get returns
 * that same shared instance, so an option added by one caller is seen by every later caller.
 */
package com.huawei.dli.beeline;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * This class is used to transfer arguments parameter to driver
 */
public class ArgsOptions {
    private static Options options = new Options();

    static {
        // This option allow operate beeline shell
        options.addOption(Option.builder("u")
                .hasArg()
                .argName("database url")
                .desc("The JDBC URL to connect to")
                .build());

        // hasArgs takes any number of values, so several queries can follow a single -e.
        options.addOption(Option.builder("e")
                .hasArgs()
                .argName("query")
                .desc("Query that should be executed")
                .build());

        options.addOption(Option.builder("f")
                .hasArg()
                .argName("file")
                .desc("Script file that should be executed")
                .build());

        options.addOption(Option.builder("h")
                .longOpt("help")
                .desc("Display this message")
                .build());

        // valueSeparator splits each value at '=' and numberOfArgs(2) keeps both parts, so
        // --dliconf key=val yields the pair key and val, readable through getOptionProperties.
        options.addOption(Option.builder()
                .valueSeparator()
                .hasArg()
                .numberOfArgs(2)
                .argName("property=value")
                .longOpt("dliconf")
                .desc("Use value for given property")
                .build());

        options.addOption(Option.builder()
                .hasArg()
                .longOpt("property-file")
                .desc("The file to read configuration properties from")
                .build());
    }

    public static Options get() {
        return options;
    }

}
