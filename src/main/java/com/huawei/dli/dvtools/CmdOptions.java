package com.huawei.dli.dvtools;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Options of the data verification tool: the owner whose projects are checked, and help.
 */
public class CmdOptions {
    private static final Options OPTIONS = new Options();

    static {
        OPTIONS.addOption(Option.builder().longOpt("owner").hasArg().argName("OWNER")
            .desc("The owner of the MaxCompute projects to verify (e.g., ALIYUN$name).").build());
        OPTIONS.addOption(Option.builder("h").longOpt("help").desc("Show this help message and exit.").build());
    }

    public static Options get() {
        return OPTIONS;
    }
}
