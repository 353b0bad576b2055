/*
 * Runs the spark-submit command line as a separate JVM against a local DLI server and checks its
 * exit code and combined output. @BeforeAll starts the server with OBS data under tmp/obs and
 * creates queue q1. It also writes three small jars into the work folder, and a client.properties
 * naming the server, the bucket and that folder. run builds the java command, waits up to 60
 * seconds and returns the exit code and output. Tests then inspect the objects uploaded under the
 * bucket's dli-spark-submit-resources folder and the package resources listed through the shared
 * client.
 */
package com.huawei.dli.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dlistub.server.DliStubServer;
import com.huawei.dli.DliStandIn;
import com.huawei.dli.sdk.BatchJob;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.PackageResource;
import com.huawei.dli.sdk.authentication.AuthenticationMode;
import com.huawei.dli.sdk.common.ChargingMode;
import com.huawei.dli.sdk.common.SparkJobInfo;
import com.huawei.dli.sdk.common.SparkJobStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * spark-submit jobs: SparkSubmitMain.main run as its own process (client.properties in a folder of its own, then the
 * repository's conf/ on the classpath) against the DLI and OBS stand-ins.
 */
class SparkSubmitMainTest {
    private static final String AK = "submit-ak";
    private static final String SK = "submit-sk";
    private static final String PID = "p1";
    private static final String BUCKET = "spark-bucket";

    @TempDir
    static Path tmp;

    private static DliStubServer server;
    private static DLIClient client;
    private static Path work;
    private static Path uploaded;

    @BeforeAll
    static void start() throws Exception {
        server = DliStandIn.start(tmp.resolve("obs"), AK, SK, PID);
        client = new DLIClient(AuthenticationMode.AKSK, DliStandIn.info(server, AK, SK, PID));
        client.createQueue("q1", 16, ChargingMode.CHARGING_MODE_CU, "spark");
        // The bucket is a folder under the OBS root passed to the child as -Dobs.stub.root, so
        // files the command uploads appear under this path.
        uploaded = Files.createDirectories(tmp.resolve("obs").resolve(BUCKET).resolve("dli-spark-submit-resources"));
        work = Files.createDirectories(tmp.resolve("work"));
        for (String name : Arrays.asList("app.jar", "dep.jar", "app2.jar")) {
            // Each jar holds only its own name as bytes; the tests never check the contents.
            Files.write(work.resolve(name), name.getBytes(StandardCharsets.UTF_8));
        }
        Path cfg = Files.createDirectories(tmp.resolve("cfg"));
        // localFilePath points at the work folder, where the bare jar names passed to the command
        // are written.
        Files.write(cfg.resolve("client.properties"), Arrays.asList("ak=" + AK, "sk=" + SK, "projectId=" + PID,
            "region=region1", "dliEndPoint=127.0.0.1:" + server.getPort(), "bucketName=" + BUCKET,
            "localFilePath=" + work));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Runs spark-submit with the classpath folders given (null: the test's client.properties and conf/). */
    private static String[] run(String folders, String... args) throws Exception {
        // The child trusts the server's keystore for its HTTPS calls. The config folders come
        // before the test's own classpath, and "conf" is resolved against the working directory.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dobs.stub.root=" + tmp.resolve("obs"),
            "-Djavax.net.ssl.trustStore=" + DliStubServer.keystorePath(),
            "-Djavax.net.ssl.trustStorePassword=" + DliStubServer.KEYSTORE_PASSWORD, "-cp",
            (folders == null ? tmp.resolve("cfg") + File.pathSeparator + "conf" : folders) + File.pathSeparator
                + System.getProperty("java.class.path"), SparkSubmitMain.class.getName()));
        cmd.addAll(Arrays.asList(args));
        File out = Files.createTempFile(tmp, "out", ".txt").toFile();
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        // On timeout the process is killed and waited for, so exitValue below returns instead of
        // throwing; the output then holds whatever was written before the kill.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        // Element 0 is the exit code as text, element 1 is stdout and stderr merged; tests pass
        // element 1 as the failure message so the child's output is shown.
        return new String[] {String.valueOf(process.exitValue()), new String(Files.readAllBytes(out.toPath()),
            StandardCharsets.UTF_8)};
    }

    private static List<String> resourceNames() throws Exception {
        return Arrays.stream(client.listAllResources().getPackageResources()).map(PackageResource::getResourceName)
            .collect(Collectors.toList());
    }

    @Test
    void submitUploadsRegistersRunsAndPrintsTheDriverStderr() throws Exception {
        String[] r = run(null, "--class", "com.example.Main", "--queue", "q1", "--conf", "spark.x=y",
            "--jars", "dep.jar", "app.jar", "a1", "a2");
        assertEquals("0", r[0], r[1]);
        assertTrue(Files.isRegularFile(uploaded.resolve("app.jar")) && Files.isRegularFile(uploaded.resolve("dep.jar")));
        assertTrue(resourceNames().containsAll(Arrays.asList("app.jar", "dep.jar")));
        // the request carries --conf over spark-defaults.conf (conf/)
        assertTrue(r[1].contains("\"spark.x\":\"y\"") && r[1].contains("\"spark.dynamicAllocation.enabled\""), r[1]);
        // A submit prints the driver's stderr log with main class, file, arguments and final
        // state, but not the executor launch context that the --logs run below expects.
        assertTrue(r[1].contains("LogType:stderr\nDriver of batch ") && r[1].contains("Main class: com.example.Main, "
            + "file: app.jar\nArguments: [\"a1\",\"a2\"]\nDriver state: success\n"), r[1]);
        assertFalse(r[1].contains("YARN executor launch context:"), r[1]);
    }

    @Test
    void logsOfAJobById() throws Exception {
        Files.write(uploaded.resolve("logged.jar"), new byte[] {1});
        SparkJobInfo info = new SparkJobInfo();
        info.setClusterName("q1");
        info.setFile("obs://" + BUCKET + "/dli-spark-submit-resources/logged.jar");
        BatchJob job = new BatchJob(client.getCluster("q1"), info);
        job.submit();
        // Polls every 100 ms with no limit, so the test waits as long as the job takes to reach
        // SUCCESS.
        while (job.getStatus() != SparkJobStatus.SUCCESS) {
            Thread.sleep(100);
        }
        String[] r = run(null, "--logs", "--jobId", job.getJobId(), "--queue", "q1");
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("LogType:stderr\nDriver of batch " + job.getJobId() + " on cluster q1\n")
            && r[1].contains("YARN executor launch context:"), r[1]);
    }

    /** On a queue that does not exist: the uploads are done and waited for before the queue is read. */
    @Test
    void skippedFilesAreNeitherUploadedNorWaitedFor() throws Exception {
        // With -s all, app2.jar is not uploaded, yet the command still gets as far as reading the
        // queue, which then fails.
        String[] all = run(null, "-s", "all", "--queue", "nosuch", "app2.jar");
        assertTrue(all[1].contains("DLI Server return error: There is no Cluster named nosuch"), all[1]);
        assertFalse(Files.exists(uploaded.resolve("app2.jar")));

        // With -s deps only the --jars files are skipped, so absent.jar is never looked for, while
        // app2.jar is still uploaded and registered before the queue lookup fails.
        String[] deps = run(null, "-s", "deps", "--queue", "nosuch", "--jars", "absent.jar", "app2.jar");
        assertTrue(deps[1].contains("DLI Server return error: There is no Cluster named nosuch"), deps[1]);
        assertTrue(resourceNames().contains("app2.jar") && !resourceNames().contains("absent.jar"));
    }

    /** client.properties and spark-defaults.conf in a folder whose name holds a space. */
    @Test
    void settingsFromAFolderWithASpace() throws Exception {
        Path spaced = Files.createDirectories(tmp.resolve("my cfg"));
        Files.copy(tmp.resolve("cfg/client.properties"), spaced.resolve("client.properties"));
        // spark-defaults.conf is copied from conf/ relative to the working directory, so the
        // spaced folder alone supplies both settings files.
        Files.copy(new File("conf/spark-defaults.conf").toPath(), spaced.resolve("spark-defaults.conf"));
        // The same queue error as in the previous test shows that the settings were read from the
        // folder whose path holds a space.
        String[] r = run(spaced.toString(), "-s", "all", "--queue", "nosuch", "app2.jar");
        assertTrue(r[1].contains("DLI Server return error: There is no Cluster named nosuch"), r[1]);
    }

    @Test
    void mistakesEndWithAMessage() throws Exception {
        // A command with no application file exits with code 1 and prints the reason followed by
        // the usage text.
        String[] noApp = run(null, "--class", "com.example.Main", "--queue", "q1");
        assertEquals("1", noApp[0]);
        assertTrue(noApp[1].contains("The command do not have <app jar | python file> to execute.")
            && noApp[1].contains("usage: spark-submit [options] <app jar | python file> [app arguments]"), noApp[1]);

        // With only the work folder on the classpath, even -h exits with code 1 and reports that
        // client.properties is missing.
        String[] noConfig = run(work.toString(), "-h");
        assertEquals("1", noConfig[0]);
        assertTrue(noConfig[1].contains("client.properties is not on the classpath"), noConfig[1]);
    }
}
