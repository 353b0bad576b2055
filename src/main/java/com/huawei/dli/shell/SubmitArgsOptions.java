/*
 * Defines the one shared Options set for spark-submit; a static initializer builds it once and get
 * returns it. Most options are long-only and take one value. conf takes two values split on '=',
 * while help and logs take none, and s and h are the only short names. The logs, jobId, from, size
 * and index options make SparkBatchJob fetch driver logs; the others describe a job to submit.
 */
package com.huawei.dli.shell;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class  SubmitArgsOptions {
    /**
     * get returns this same instance on every call, so any change made through it is seen by all
     * callers.
     */
    private static Options options = new Options();

    static {
        options.addOption(Option.builder().longOpt("class").hasArg().argName("CLASS_NAME")
            .desc("Your application's main class (for Java / Scala apps).").build());
        options.addOption(
            Option.builder().longOpt("name").hasArg().argName("NAME").desc("A name of your application.").build());
        options.addOption(Option.builder().longOpt("jars").hasArg().argName("JARS")
            .desc("Comma-separated list of jars to include on the driver and executor classpaths.").build());
        // valueSeparator('=') with two values lets getOptionProperties turn --conf k=v into
        // property k with value v; each repeated --conf adds another pair.
        options.addOption(Option.builder().longOpt("conf").hasArgs().argName("PROP=VALUE").valueSeparator('=')
            .numberOfArgs(2).desc("Arbitrary Spark configuration property.").build());
        options.addOption(
            Option.builder().longOpt("queue").hasArg().argName("QUEUE_NAME").desc("The DLI queue to submit to.").build());
        options.addOption(Option.builder().longOpt("files").hasArg().argName("FILES").desc(
            "Comma-separated list of files to be placed in the working directory of each executor.").build());
        options.addOption(Option.builder().longOpt("py-files").hasArg().argName("PY_FILES")
            .desc("Comma-separated list of py files to place on the PYTHONPATH for Python apps.").build());
        options.addOption(Option.builder().longOpt("driver-memory").hasArg().argName("Driver memory")
                .desc("Memory for driver (e.g. 1000M, 2G).").build());
        options.addOption(Option.builder().longOpt("executor-memory").hasArg().argName("Executor memory")
                .desc("Memory per executor (e.g. 1000M, 2G).").build());
        options.addOption(Option.builder().longOpt("driver-cores").hasArg().argName("Driver cores")
                .desc("Number of cores per driver.").build());
        options.addOption(Option.builder().longOpt("executor-cores").hasArg().argName("Executor cores")
                .desc("Number of cores per executor.").build());
        options.addOption(Option.builder().longOpt("num-executors").hasArg().argName("Number of executors")
                .desc("Number of executors to launch.").build());
        // The value goes to UserInfo.UploadResSkipMode.fromName; when the option is absent,
        // SparkBatchJob passes "none" instead.
        options.addOption(Option.builder("s").longOpt("skip-upload-resources").hasArg().argName("all | app | deps").desc(
                        "Whether skip upload the file resources to DLI server.\napp: skip upload the app jar or py file.\n"
                                + "deps: skip upload the dependencies jars or py files.\nall: skip upload all the files.")
                .build());
        options.addOption(Option.builder("h").longOpt("help").desc("Show this help message and exit.").build());

        // Takes no value; its presence alone switches SparkBatchJob from submitting a job to
        // fetching driver logs.
        options.addOption(Option.builder().longOpt("logs").desc("submit to DLI and get driver logs.").build());
        options.addOption(Option.builder().longOpt("jobId").hasArg().argName("JOBID").desc("Get the spark jobId.").build());
        // The from, size and index values are read with Integer.parseInt in SparkBatchJob, so they
        // must be whole numbers.
        options.addOption(Option.builder().longOpt("from").hasArg().argName("FROM").desc("logs file start position.").build());
        options.addOption(Option.builder().longOpt("size").hasArg().argName("SIZE").desc("Get the scope of the log.").build());
        options.addOption(Option.builder().longOpt("index").hasArg().argName("INDEX").desc("Get the index of the log.").build());
     }

    /**
     * Returns the shared instance built in the static block.
     */
    public static Options get() {
        return options;
    }

}
