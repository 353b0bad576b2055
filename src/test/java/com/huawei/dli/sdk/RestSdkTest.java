package com.huawei.dli.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dlistub.server.DliStubServer;
import com.huawei.dli.DliStandIn;
import com.huawei.dli.restapi.model.CreateFlinkJarJobRequest;
import com.huawei.dli.restapi.model.CreateFlinkJobTemplateRequest;
import com.huawei.dli.restapi.model.CreateTsdbReq;
import com.huawei.dli.restapi.model.DeleteJobInBatchRequest;
import com.huawei.dli.restapi.model.FlinkJobTemplate;
import com.huawei.dli.restapi.model.GetFlinkJobsMetricsBody;
import com.huawei.dli.restapi.model.ObsBuckets;
import com.huawei.dli.restapi.model.QueueActionRequest;
import com.huawei.dli.restapi.model.PartitionInfo;
import com.huawei.dli.restapi.model.RunFlinkJobRequest;
import com.huawei.dli.restapi.model.SQLJobRequest;
import com.huawei.dli.restapi.model.SubmitFlinkSqlJobRequest;
import com.huawei.dli.restapi.model.UpdateFlinkJobTemplateRequest;
import com.huawei.dli.restapi.model.UpdateResourceOwner;
import com.huawei.dli.restapi.model.UpdateTsdbReq;
import com.huawei.dli.sdk.authentication.AuthenticationMode;
import com.huawei.dli.sdk.common.ChargingMode;
import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.common.JobFilter;
import com.huawei.dli.sdk.common.JobResultInfo;
import com.huawei.dli.sdk.common.JobStatus;
import com.huawei.dli.sdk.common.JobType;
import com.huawei.dli.sdk.common.SparkJobInfo;
import com.huawei.dli.sdk.common.SparkJobStatus;
import com.huawei.dli.sdk.exception.DLIException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.Credentials;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST-generation jobs through DLIClient, against the DLI stand-in on 127.0.0.1.
 */
class RestSdkTest {
    /**
     * The server is started with these values; setUpWithAkskAndToken shows a client signing with a
     * different SK gets 401.
     */
    private static final String AK = "test-ak";
    private static final String SK = "test-sk";
    private static final String PID = "project1";

    /**
     * Static, so one object root serves every test; it is passed to the server at start.
     */
    @TempDir
    static Path obsRoot;

    private static DliStubServer server;
    private static DLIClient client;

    @BeforeAll
    static void start() throws Exception {
        server = DliStandIn.start(obsRoot, AK, SK, PID);
        // The shared client; DliStandIn.info points it at the running server with the same
        // credentials.
        client = new DLIClient(AuthenticationMode.AKSK, DliStandIn.info(server, AK, SK, PID));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static String putObs(String bucketAndKey) throws Exception {
        File file = new File(obsRoot.toFile(), bucketAndKey);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bucketAndKey.getBytes());
        return "obs://" + bucketAndKey;
    }

    @Test
    void setUpWithAkskAndToken() throws Exception {
        // The default queue exists without being created.
        assertTrue(client.listAllQueues().stream().anyMatch(q -> q.getQueueName().equals("default")));

        // Both the service and IAM endpoints point at the one local server, so token requests and
        // API calls go to the same place.
        DLIInfo info = new DLIInfo("region1", "domain1", "user1", SK, PID);
        info.setServerEndPoint("127.0.0.1:" + server.getPort());
        info.setIamEndPoint("127.0.0.1:" + server.getPort());
        DLIClient tokenClient = new DLIClient(AuthenticationMode.TOKEN, info);
        assertEquals("default", tokenClient.getDefaultQueue().getQueueName());
        // After a token-mode call, the client must hold a token that can be read back.
        String token = tokenClient.getAuthToken();
        assertNotNull(token);

        // a token set on the client is used as given
        DLIClient presetClient = new DLIClient(AuthenticationMode.TOKEN, info);
        presetClient.setAuthToken(token);
        assertEquals(token, presetClient.getAuthToken());
        assertEquals("default", presetClient.getDefaultQueue().getQueueName());

        // The client is built without error; the wrong SK only fails at the first call, with code
        // 401 and a body naming the signature mismatch.
        DLIException e = assertThrows(DLIException.class,
            () -> new DLIClient(AuthenticationMode.AKSK, DliStandIn.info(server, AK, "wrong-sk", PID)).listAllQueues());
        assertEquals(401, e.getCode());
        assertTrue(e.getResponseBody().contains("signature mismatch"));
    }

    /** An HTTP proxy on 127.0.0.1 that tunnels CONNECT only with the given Basic credentials, else answers 407. */
    private static void proxyOnce(Socket in, String credentials) {
        try (Socket client = in) {
            InputStream fromClient = client.getInputStream();
            StringBuilder head = new StringBuilder();
            // The end is checked before each read, so no byte past the header's blank line is
            // taken; each byte becomes one char, which is enough for ASCII headers.
            for (int c; !head.toString().endsWith("\r\n\r\n") && (c = fromClient.read()) != -1; ) {
                head.append((char) c);
            }
            OutputStream toClient = client.getOutputStream();
            // credentials is the header value built by okhttp's Credentials.basic, i.e. "Basic "
            // and the encoded user:password.
            if (!head.toString().contains("Proxy-Authorization: " + credentials)) {
                toClient.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"p\"\r\n"
                    + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                return;
            }
            try (Socket target = new Socket("127.0.0.1", server.getPort())) {
                toClient.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                Thread back = new Thread(() -> {
                    try {
                        IOUtils.copy(target.getInputStream(), toClient);
                    } catch (IOException ignored) {
                        // the tunnel ends when either side closes
                    }
                });
                // Daemon, so a copy still blocked after the test can't keep the JVM alive.
                back.setDaemon(true);
                back.start();
                IOUtils.copy(fromClient, target.getOutputStream());
            }
        } catch (IOException ignored) {
            // the tunnel ends when either side closes
        }
    }

    @Test
    void proxyWithUserAndPasswordGetsTheCredentials() throws Exception {
        // Port 0 and the loopback address with a backlog of 50; try-with-resources closes the
        // socket at the end of the test.
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                // Once the socket is closed, accept throws, the exception is ignored and isClosed
                // ends the loop.
                while (!proxy.isClosed()) {
                    try {
                        Socket socket = proxy.accept();
                        // Each connection gets its own thread, since a client may connect again
                        // after a 407.
                        Thread tunnel = new Thread(() -> proxyOnce(socket, Credentials.basic("pu", "pp")));
                        tunnel.setDaemon(true);
                        tunnel.start();
                    } catch (IOException ignored) {
                        // closed at the end of the test
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            DLIInfo info = DliStandIn.info(server, AK, SK, PID);
            // The call below only succeeds if the client sends user pu and password pp to the
            // proxy.
            info.setProxy("127.0.0.1", proxy.getLocalPort(), "pu", "pp");
            assertTrue(new DLIClient(AuthenticationMode.AKSK, info).listAllQueues().size() > 0);
        }
    }

    @Test
    void queues() throws Exception {
        client.createQueue("q1", 16, ChargingMode.CHARGING_MODE_CU, "first");
        client.createQueue("q2", 32, ChargingMode.CHARGING_MODE_SQL, "second");
        List<String> names = client.listAllQueues().stream().map(Queue::getQueueName).collect(Collectors.toList());
        assertTrue(names.containsAll(Arrays.asList("default", "q1", "q2")));
        // Looking up "Q2" finds q2, so getQueue matches names regardless of case here.
        assertEquals(ChargingMode.CHARGING_MODE_SQL, client.getQueue("Q2").getChargingMode());

        QueueActionRequest scaleOut = new QueueActionRequest();
        scaleOut.setAction("scale_out");
        scaleOut.setCuCount(16);
        // Scaling out q1 by 16 from its 16 CUs gives the 32 checked next.
        assertTrue(client.queueAction("q1", scaleOut).getIsSuccess());
        assertEquals(32, client.getQueue("q1").getCuCount());

        // Deletes through the Queue object; a later lookup throws with the given message.
        client.getQueue("q2").deleteQueue();
        DLIException e = assertThrows(DLIException.class, () -> client.getQueue("q2"));
        assertEquals("There is no Queue named q2", e.getMessage());
    }

    /** Submits as the tools do (DliSubmitSqlClient): through the client's RestApi. */
    private static String submitSql(String sql) throws Exception {
        SQLJobRequest request = new SQLJobRequest();
        request.setSql(sql);
        return client.getRestApi().execute(PID, request, client.getAuthToken()).getJobId();
    }

    @Test
    void databasesAndPartitions() throws Exception {
        assertEquals("first db", client.createDatabase("db1", "first db").getDescription());
        client.createDatabase("db2", null, "eps1");
        // The lookup uses "DB2" but finds db2, and the enterprise project id passed at creation
        // comes back.
        assertEquals("eps1", client.getDatabase("DB2").getEnterpriseProjectId());
        assertTrue(client.listAllDatabases().stream().map(Database::getDatabaseName).collect(Collectors.toList())
            .containsAll(Arrays.asList("db1", "db2")));
        // A second create of an existing database throws.
        assertThrows(DLIException.class, () -> client.createDatabase("db1"));

        submitSql("CREATE TABLE db1.sales (amount INT, day STRING) USING parquet PARTITIONED BY (day)");
        for (String day : new String[] {"d1", "d2", "d3"}) {
            submitSql("INSERT INTO db1.sales PARTITION (day = '" + day + "') SELECT 1");
        }
        // Three inserts into one table still count as one table.
        assertEquals(1, client.getDatabase("db1").getTableNumber());
        List<PartitionInfo> all = client.showPartitions("db1", "sales").getPartitions().getPartitionInfos();
        assertEquals(Arrays.asList("day=d1", "day=d2", "day=d3"),
            all.stream().map(PartitionInfo::getPartitionName).collect(Collectors.toList()));
        // With three partitions, the call with 1 and 5 skips the first and returns d2 and d3.
        List<PartitionInfo> page = client.showPartitions("db1", "sales", 1, 5).getPartitions().getPartitionInfos();
        assertEquals(Arrays.asList("day=d2", "day=d3"),
            page.stream().map(PartitionInfo::getPartitionName).collect(Collectors.toList()));
    }

    @Test
    void sqlJobs() throws Exception {
        assertTrue(client.checkSQL("SELECT 1").getIsSuccess());
        // A syntax error makes checkSQL throw rather than return a failed result.
        assertThrows(DLIException.class, () -> client.checkSQL("SELEC 1"));

        String first = submitSql("SELECT 1");
        submitSql("SELECT 2 UNION ALL SELECT 3");
        JobResultInfo status = client.queryJobResultInfo(first);
        assertEquals(JobStatus.FINISHED, status.getJobStatus());
        // SELECT 1 yields one row, so the result count is 1.
        assertEquals(1L, status.getResultCount().longValue());
        assertEquals(1.0, client.getJobProgress(first).getProgress(), 0.0);
        assertEquals(1, client.getJobProgress(first).getSubJobs().size());

        JobFilter filter = new JobFilter();
        filter.setJobType(JobType.QUERY);
        filter.setJobStatus("FINISHED");
        filter.setOrder("start_time_asc");
        List<JobResultInfo> queries = client.listAllJobs(filter);
        // At least the two queries above match; other tests add more SQL jobs.
        assertTrue(queries.size() >= 2);
        assertTrue(queries.stream().allMatch(j -> j.getJobType() == JobType.QUERY));
        filter.setPageSize(1);
        filter.setCurrentPage(1);
        // Page size 1 at page 1 yields one job.
        assertEquals(1, client.listJobsByPage(filter).size());
        assertEquals(2, client.listSQLJobs(2, 1).size());
        assertTrue(client.listSQLJobs().size() >= 2);

        // a finished job can't be cancelled
        assertEquals(400, assertThrows(DLIException.class, () -> client.cancelJob(first)).getCode());
    }

    @Test
    void clusters() throws Exception {
        // Created clusters come back through getCluster with the given description and CU count.
        Cluster c1 = client.createCluster("c1", 16, "cluster one");
        client.createCluster("c2", 32, "cluster two");
        assertEquals("cluster one", c1.getDescription());
        assertEquals(32, client.getCluster("c2").getCuCount());
        // ">= 3" since other tests may create clusters too.
        assertTrue(client.listAllClusters().size() >= 3);
        c1.deleteCluster();
        // After deleteCluster, lookup throws.
        assertThrows(DLIException.class, () -> client.getCluster("c1"));
    }

    @Test
    void sparkBatchJobs() throws Exception {
        client.createCluster("spark1", 16, "batch jobs");
        Cluster cluster = client.getCluster("spark1");
        SparkJobInfo info = new SparkJobInfo();
        info.setClusterName("spark1");
        info.setName("wordcount");
        info.setFile(putObs("jobs/app/wordcount.jar"));
        info.setClassName("org.example.WordCount");
        info.setArgs(new String[] {"in", "out"});

        BatchJob done = new BatchJob(cluster, info);
        // submit returns after the job ends; status is SUCCESS right after.
        done.submit();
        assertEquals(SparkJobStatus.SUCCESS, done.getStatus());
        assertTrue(done.getLog(0, 10).get(0).contains("submitted to cluster spark1"));
        List<String> driverLog = done.getDriverLog(0, 100, 0);
        assertEquals("LogType:stderr", driverLog.get(0));
        assertTrue(driverLog.contains("Main class: org.example.WordCount, file: obs://jobs/app/wordcount.jar"));

        BatchJob starting = new BatchJob(cluster, info);
        // asyncSubmit returns while the job is still starting, giving two batch jobs on spark1.
        starting.asyncSubmit();
        assertEquals(2, client.listAllBatchJobs("spark1", 0, 10).size());
        // the log of a starting job is refused; the given job is deleted though this one has ended
        assertThrows(DLIException.class, () -> new BatchJob(cluster, info).getDriverLogByJobId(starting.getJobId(), 0, 10, 0));
        // done.delBatch deletes the job whose id is passed, not done itself, which leaves one job.
        assertEquals("deleted", done.delBatch(starting.getJobId()).getMsg());
        assertEquals(1, client.listAllBatchJobs("spark1", 0, 10).size());

        // A file with no object under the root makes the job end dead, and submit throws.
        info.setFile("missing.jar");
        DLIException e = assertThrows(DLIException.class, () -> new BatchJob(cluster, info).submit());
        assertTrue(e.getMessage().contains("dead"));
    }

    @Test
    void flinkJobsAndTemplates() throws Exception {
        SubmitFlinkSqlJobRequest sqlJob = new SubmitFlinkSqlJobRequest();
        sqlJob.setName("clicks");
        sqlJob.setQueueName("default");
        // Three statements in the body make three execute-graph nodes; the apig sink out1 is
        // listed at 590.
        sqlJob.setSqlBody("CREATE SOURCE STREAM s (a INT) WITH (type = \"dis\");"
            + " CREATE SINK STREAM out1 (a INT) WITH (type = \"apig\"); INSERT INTO out1 SELECT a FROM s");
        Long sqlId = client.submitFlinkSqlJob(sqlJob).getJob().getJobId();
        CreateFlinkJarJobRequest jarJob = new CreateFlinkJarJobRequest();
        jarJob.setName("etl");
        jarJob.setEntrypoint("obs://jobs/etl.jar");
        jarJob.setMainClass("org.example.Etl");
        Long jarId = client.createFlinkJarJob(jarJob).getJob().getJobId();

        // Exactly two, since only this test creates Flink jobs.
        assertEquals(2, client.getFlinkJobs(null, null, null, true, 0L, 10, null, null, null, null, null)
            .getJobs().size());
        assertEquals("clicks", client.getFlinkJobDetail(sqlId).getJobDetail().getName());
        assertEquals(3, client.getFlinkJobExecuteGraph(sqlId).getNodes().size());
        assertEquals(Collections.singletonList("out1"), client.getFlinkApigSinks(sqlId).getSinks());

        RunFlinkJobRequest run = new RunFlinkJobRequest();
        run.setJobIds(Arrays.asList(sqlId, jarId));
        assertTrue(client.runFlinkJob(run).stream().allMatch(r -> r.getIsSuccess()));
        GetFlinkJobsMetricsBody metrics = new GetFlinkJobsMetricsBody();
        metrics.setJobIds(Collections.singletonList(jarId));
        // Running both makes the jar job report job_running.
        assertEquals("job_running", client.getFlinkJobsMetrics(metrics).getMetrics().get(0).getStatus());
        assertTrue(client.stopSingleFlinkJob(sqlId, true).getIsSuccess());
        // With the SQL job stopped, only the jar job is running.
        assertEquals(1, client.getFlinkJobs(null, "job_running", null, false, 0L, 10, null, null, null, null, null)
            .getJobs().size());
        client.deleteJob(sqlId);
        DeleteJobInBatchRequest delete = new DeleteJobInBatchRequest();
        delete.setJobIds(Collections.singletonList(jarId));
        // One job deleted singly and one in a batch leaves none.
        client.deleteFlinkJobInBatch(delete);
        assertTrue(client.getFlinkJobs(null, null, null, false, 0L, 10, null, null, null, null, null)
            .getJobs().isEmpty());

        CreateFlinkJobTemplateRequest t1 = new CreateFlinkJobTemplateRequest();
        t1.setName("t1");
        t1.setSqlBody("SELECT 1");
        Long t1Id = client.createFlinkJobTemplate(t1).getTemplate().getTemplateId();
        // The same request object, renamed, makes a second template t2.
        t1.setName("t2");
        client.createFlinkJobTemplate(t1);
        UpdateFlinkJobTemplateRequest update = new UpdateFlinkJobTemplateRequest();
        update.setDescription("updated");
        client.updateFlinkJobTemplate(update, t1Id);
        // Sorted ascending, t1 then t2; the update by t1Id changed only t1's description.
        List<FlinkJobTemplate> templates = client.getFlinkJobTemplates(0L, 10, "asc").getTemplates();
        assertEquals(Arrays.asList("t1", "t2"), templates.stream().map(FlinkJobTemplate::getName)
            .collect(Collectors.toList()));
        assertEquals("updated", templates.get(0).getDescription());
        client.deleteFlinkJobTemplate(t1Id);
        // Deleting t1 leaves a count of 1.
        assertEquals(1, client.getFlinkJobTemplates(0L, 10, null).getCount().intValue());
    }

    @Test
    void resources() throws Exception {
        String a = putObs("res/lib/a.jar");
        String b = putObs("res/lib/b.jar");
        // Both jars are stored as package resources of type jar; the async upload returns the file
        // names, here c.py.
        List<PackageResource> uploaded = client.uploadResources("jar", new String[] {a, b}, "two jars");
        assertEquals("jar", uploaded.get(1).getResourceType());
        List<String> names = client.uploadResourcesAsync("pyFile", "g1", new String[] {putObs("res/py/c.py")}, "");
        assertEquals(Collections.singletonList("c.py"), names);
        assertEquals("pyFile", client.getResource("c.py", "g1").getResourceType());

        Resources all = client.listAllResources();
        // a.jar and b.jar are package resources; c.py sits in group g1 rather than among them.
        assertEquals(2, all.getPackageResources().length);
        assertEquals("g1", all.getGroupResources()[0].getGroupName());
        UpdateResourceOwner owner = new UpdateResourceOwner();
        owner.setGroupName("g1");
        owner.setNewOwner("user2");
        client.updateResourceOrGroupOwner(owner);
        // The owner change was made on the group, yet it shows on its resource.
        assertEquals("user2", client.getResource("c.py", "g1").getOwner());

        client.deleteResource("a.jar");
        client.deleteResource("c.py", "g1");
        // Deleting c.py empties g1, so no group resources remain.
        assertEquals(0, client.listAllResources().getGroupResources().length);
        assertThrows(DLIException.class, () -> client.getResource("a.jar"));
        // Uploading a path with no object under the root throws.
        assertThrows(DLIException.class, () -> client.uploadResources("jar", new String[] {"obs://res/none.jar"}, ""));
    }

    @Test
    void authorizeBucket() throws Exception {
        putObs("bucket1/x");
        putObs("bucket2/y");
        ObsBuckets buckets = new ObsBuckets();
        buckets.setObsBuckets(Arrays.asList("bucket1", "bucket2"));
        // Both buckets exist because putObs made their folders; the message names them joined by
        // ", ".
        assertTrue(client.authorizeBucket(buckets).getMessage().contains("bucket1, bucket2"));
        buckets.setObsBuckets(Collections.singletonList("nobucket"));
        // A bucket with no folder under the root gives 404.
        assertEquals(404, assertThrows(DLIException.class, () -> client.authorizeBucket(buckets)).getCode());
    }

    @Test
    void tsdb() throws Exception {
        CreateTsdbReq create = new CreateTsdbReq();
        create.setName("metrics1");
        // Two creates reuse one request object with new names, so the list holds exactly two.
        Long id = client.createTsdb(create, PID).getTsdbId();
        create.setName("metrics2");
        client.createTsdb(create, PID);
        assertEquals(2, client.getTsdbList(PID, 0, 10).getTsdbs().size());
        UpdateTsdbReq update = new UpdateTsdbReq();
        update.setDescription("cpu");
        // The update is addressed by the id as a string, the lookup at 673 by the Long.
        client.updateTsdb(PID, id.toString(), update);
        assertEquals("cpu", client.getTsdbById(PID, id).getTsdb().getDescription());
        client.deleteTsdb(PID, id.toString());
        // After deleting one, the count is 1 and the id can't be found.
        assertEquals(1, client.getTsdbList(PID, 0, 10).getCount().intValue());
        assertThrows(DLIException.class, () -> client.getTsdbById(PID, id));
    }
}
