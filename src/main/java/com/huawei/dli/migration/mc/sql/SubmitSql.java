/*
 * Reads SQL script files under a directory, splits them into statements and runs each statement as
 * a DLI SQL job, spreading the files over the configured queues. submit walks the files, drops
 * comments, substitutes parameters from param.txt, and fills filePaths and sqlMap through cache.
 * splitFileByQueue then cuts filePaths into one chunk per queue, and syncSubmit starts one thread
 * per queue running asyncSubmit and waits for all of them. Each statement's outcome is collected
 * in sqlStats and copied into CheckSqlMain.SQL_STATS at the end. filePaths and sqlMap are never
 * cleared, so their content carries over between submit calls on one instance.
 */
package com.huawei.dli.migration.mc.sql;

import com.google.common.collect.Lists;
import com.huawei.dli.migration.mc.meta.utils.JsonUtils;
import com.huawei.dli.migration.mc.meta.utils.PropertyUtils;
import com.huawei.dli.migration.mc.sql.model.SqlStats;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.Queue;
import com.huawei.dli.sdk.SQLJob;
import com.huawei.dli.sdk.exception.DLIException;
import com.obs.services.ObsClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitSql {
    private static final Logger LOG = LoggerFactory.getLogger(SubmitSql.class);

    /**
     * Paths of listed files that had at least one line, in listing order; whole files are the unit
     * handed to queues.
     */
    private List<String> filePaths = new ArrayList<>();

    /**
     * Statements per file path, each being the joined lines up to a line ending in ';'; a file of
     * only comments has a path in filePaths but no entry here.
     */
    private Map<String, List<String>> sqlMap = new HashMap<>();

    private DLIClient dliClient = null;

    /**
     * Appended to by every queue thread through saveSqlStats; Vector's synchronized add lets the
     * threads append concurrently.
     */
    private Vector<SqlStats> sqlStats = new Vector<>();

    /**
     * Created on demand by comObsClient, shared by all queue threads, and closed in syncSubmit.
     */
    private ObsClient obsClient;

    public SubmitSql(DLIClient dliClient) {
        this.dliClient = dliClient;
    }

    public void submit(String path, String odpsFile, String db, String outTable)
        throws Exception {
        boolean isOdpsFile = false;
        // BooleanUtils turns flag text such as "true" into true; blank or unrecognised text leaves
        // the ODPS check off.
        if (StringUtils.isNotBlank(odpsFile)) {
            isOdpsFile = BooleanUtils.toBoolean(odpsFile);
        }
        List<String> formats = Lists.newArrayList("csv", "txt", "sql", "script", "json");
        // Searches subdirectories too and keeps only files with one of these five extensions.
        Collection<File> files = FileUtils.listFiles(new File(path), formats
                .toArray(new String[formats.size()]), true);
        String queueNames = PropertyUtils.getQueueNames();
        if (StringUtils.isBlank(queueNames)) {
            throw new IllegalArgumentException("please config queueName");
        }
        // queueName is a comma-separated list, e.g. "q1,q2" gives two queues.
        List<String> queues = Lists.newArrayList(StringUtils.split(queueNames, ","));
        Map<String, String> params = new HashMap<>();
        List<String> paramLines = new ArrayList<>();
        if (Files.exists(Paths.get(new File(PropertyUtils.confFilePath("param.txt")).getPath()))) {
            paramLines = FileUtils.readLines(new File(PropertyUtils.confFilePath("param.txt")), "utf-8");
        }
        // Each param.txt line is key=value, e.g. "$v=abc" maps "$v" to "abc"; with "a=b=c" only
        // "b" is kept, and a line with a blank value is ignored.
        for (String param : paramLines) {
            String[] pair = param.replace("\t", " ").split("=");
            if (pair != null && pair.length >= 2 && !StringUtils.isBlank(pair[1])) {
                params.put(pair[0].replaceAll("\t", ""), pair[1].replace("\t", ""));
            }
        }
        Map<String, String> excludes = new HashMap<>();
        if (Files.exists(Paths.get(new File(PropertyUtils.confFilePath("excludeFiles.json")).getPath()))) {
            String excludeFileJson = FileUtils.readFileToString(new File(PropertyUtils.confFilePath("excludeFiles.json")), "utf-8");
            if (StringUtils.isNotBlank(excludeFileJson)) {
                excludes = JsonUtils.parseDefaultZone(excludeFileJson, Map.class);
            }
        }
        // Exclusion keys lose every '/' and '\', matching file paths that likewise lose their
        // separators below.
        Set<String> excludeFiles = excludes.keySet().stream().map(p -> p.replace("/", "").replace("\\", "")).collect(Collectors.toSet());
        if (files != null && files.size() > 0) {
            loop:
            for (File file : files) {
                // The suffix is the text between the first and second dot of the name: with key
                // "dir/q1", the path "/data/dir/q1.sql" becomes "datadirq1.sql", which ends with
                // "dirq1.sql", so the file is skipped.
                StringBuilder suffix = new StringBuilder();
                String[] names = file.getName().split("\\.");
                if (names.length >= 2) {
                    suffix.append(".").append(names[1]);
                }
                if (excludeFiles.stream().filter(p -> file.getPath().replace("" + File.separatorChar, "").endsWith(p + suffix)).findFirst().isPresent()) {
                    LOG.info("[filePath={}]skip this file", file.getPath());
                    continue loop;
                }
                // Files that fail the ODPS check are neither listed in filePaths nor submitted.
                if (isOdpsFile && !CheckSqlUtil.isOdpsSql(FileUtils.readFileToString(file, "utf-8"))) {
                    LOG.warn(String.format("[filePath=%s]not a odps sql file", file.getPath()));
                    continue loop;
                }
                List<String> lines = FileUtils.readLines(file, "utf-8");
                if (CollectionUtils.isNotEmpty(lines)) {
                    filePaths.add(file.getPath());
                    List<String> sqlLines = new ArrayList<>();
                    for (String line : lines) {
                        // A line that is empty or starts with "--" after trimming is dropped;
                        // otherwise everything from its first "--" on is cut and tabs become
                        // spaces.
                        if (!StringUtils.isEmpty(line)
                            && !line.trim().startsWith("--")) {
                            String sqlLine = null;
                            if (line.contains("--")) {
                                int index = line.indexOf("--");
                                sqlLine = line.substring(0, index).replaceAll("\t", " ");
                            } else {
                                sqlLine = line.replaceAll("\t", " ");
                            }
                            // Each key is replaced everywhere on the line, in HashMap iteration
                            // order, so when one key contains another the result can depend on
                            // that order.
                            for (Map.Entry<String, String> param : params.entrySet()) {
                                sqlLine = sqlLine.replace(param.getKey(), param.getValue());
                            }
                            sqlLines.add(sqlLine);
                            // A line ending in ';' closes a statement, e.g. "select a" and "from
                            // t;" go to cache as "select a from t;", and a new statement starts.
                            if (sqlLine.trim().endsWith(";")) {
                                cache(sqlLines, file.getPath());
                                sqlLines = new ArrayList<>();
                            }
                        }
                    }
                    // Text after the last ';' is kept as one final statement; when nothing is
                    // pending, cache ignores the empty list.
                    cache(sqlLines, file.getPath());
                }
            }
        }
        syncSubmit(db, outTable, splitFileByQueue(queues));
        LOG.info("submit all sql success");
    }

    private Map<Queue, List<String>> splitFileByQueue(List<String> queues) throws DLIException {
        List<Queue> queueList = new ArrayList<>();
        for (String item : queues) {
            queueList.add(dliClient.getQueue(item));
        }
        // The chunk size is files divided by queues, rounded up: 5 files on 2 queues gives size 3,
        // so the first queue runs 3 files and the second 2.
        int left = filePaths.size() % queues.size();
        int number = filePaths.size() / queues.size();
        List<List<String>> queuePaths = Lists.partition(filePaths, (left > 0 ? (number + 1) : number));
        Map<Queue, List<String>> queuePathMap = new HashMap<>();
        int count = 0;
        for (Queue queue : queueList) {
            // With fewer chunks than queues, e.g. 2 files on 3 queues (size 1), the later queues
            // get no entry and so no thread.
            if (queuePaths.size() <= count) {
                break;
            }
            queuePathMap.put(queue, queuePaths.get(count));
            count += 1;
        }
        return queuePathMap;
    }

    private void syncSubmit(String db, String outTable, Map<Queue, List<String>> queuePathMap) throws InterruptedException, IOException {
        CountDownLatch locker = new CountDownLatch(queuePathMap.size());
        for (Map.Entry<Queue, List<String>> item : queuePathMap.entrySet()) {
            // countDown sits in finally so that await still returns when asyncSubmit throws.
            Thread thread = new Thread(() -> {
                try {
                    asyncSubmit(db, outTable, item);
                } finally {
                    locker.countDown();
                }
            });
            thread.start();
        }
        locker.await();
        // The OBS client of the -outTable folder markers is no longer needed once every thread is done.
        if (obsClient != null) {
            obsClient.close();
        }
        // The threads' stats are handed over only after all of them have finished.
        CheckSqlMain.SQL_STATS.addAll(sqlStats);
    }

    private void asyncSubmit(String db, String outTable, Map.Entry<Queue, List<String>> item) {
        // Within one queue, files and the statements of each file are submitted one after another,
        // in order.
        for (String pathItem : item.getValue()) {
            String newDb = db;
            if (StringUtils.isBlank(newDb)) {
                String separator = pathItem.contains("\\") ? "\\" : "/";
                // With no db given, the fourth non-empty path segment is used: "/a/b/c/d/x.sql"
                // gives "d", and "C:\a\b\c\x.sql" gives "c". A shorter path, e.g. a relative
                // "jobs/x.sql", names no database, so the job runs in the queue's default one.
                String[] segments = StringUtils.split(pathItem, separator);
                newDb = segments.length > 3 ? segments[3] : null;
            }
            List<String> sqls = sqlMap.get(pathItem);
            if (CollectionUtils.isEmpty(sqls)) {
                continue;
            }
            for (String sql : sqls) {
                // A failed statement, or a failed OBS folder marker of its table, is recorded as
                // unsupported syntax with the exception message, and the remaining statements still
                // run.
                try {
                    if (BooleanUtils.toBoolean(outTable) && sql.trim().toLowerCase().startsWith("create") && sql.contains("obs://")) {
                        String regex = "(?i)^([\\w\\W]+')(obs://)(.+?)(/.+?)('[\\w\\W]+)$";
                        String obsPath = sql.replaceAll(regex, "$2$3-1$4");
                        if (StringUtils.isNotBlank(obsPath) && obsPath.startsWith("obs://")) {
                            sql = sql.replaceAll(regex, "$1" + obsPath + "$5");
                            String[] paths = org.apache.commons.lang.StringUtils.split(org.apache.commons.lang.StringUtils.substring(obsPath, 6), "/", 2);
                            if (paths.length == 2) {
                                comObsClient().putObject(paths[0], paths[1] + "/", new ByteArrayInputStream(new byte[0]));
                            }
                        }
                    }
                    SQLJob job = new SQLJob(item.getKey(), newDb, sql);
                    Map<String, Object> conf = new HashMap<>();
                    // In Spark this setting makes backquoted names in a SELECT list be read as
                    // regular expressions.
                    conf.put("spark.sql.parser.quotedRegexColumnNames", true);
                    job.setConf(Lists.newArrayList(conf));
                    job.submit();
                    saveSqlStats(pathItem, sql, true, false, "", "");
                } catch (Exception e) {
                    LOG.error("submit error with sql: " + sql, e);
                    saveSqlStats(pathItem, sql, false, true, "", e.getMessage());
                }
            }
        }
    }

    /**
     * Joins the lines of one statement with single spaces and appends it to the file's list, which
     * is created on the path's first statement.
     */
    public void cache(List<String> sqlLines, String filePath) {
        if (CollectionUtils.isEmpty(sqlLines)) {
            return;
        }
        String sql = StringUtils.join(sqlLines, " ");
        List<String> sqls = sqlMap.get(filePath);
        if (sqls == null) {
            sqls = new ArrayList<>();
            sqlMap.put(filePath, sqls);
        }
        sqls.add(sql);
    }

    private void saveSqlStats(String path, String sql, boolean isPass, boolean unsupportedSyntax, String unsupportedUdf, String message) {
        SqlStats stats = new SqlStats();
        stats.setPath(path);
        stats.setSql(sql);
        stats.setPass(isPass);
        stats.setUnsupportedSyntax(unsupportedSyntax);
        stats.setUnsupportedUdf(unsupportedUdf);
        stats.setMessage(message);
        sqlStats.add(stats);
    }

    /**
     * Created on first use, once for all queue threads. The endpoint host is built from the configured region name.
     */
    private synchronized ObsClient comObsClient() {
        if (obsClient != null) {
            return obsClient;
        }
        obsClient = new ObsClient(PropertyUtils.getDLIAK(), PropertyUtils.getDLISK(), "obs." + PropertyUtils.getDLIRegionName() + ".myhuaweicloud.com");
        return obsClient;
    }

}
