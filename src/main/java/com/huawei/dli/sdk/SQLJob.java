/*
 * Builds and submits a SQL job, then reads its finished results back in one of several forms.
 * asyncSubmit turns the SQL, queue, catalog, database, conf and tags into a create request, and
 * stores the returned job id, mode and type. getResultSet needs a finished status and then picks a
 * source from state shared with the base class: an empty set when there is no result schema,
 * readers over object-storage files when a result path is set, or preview rows otherwise.
 * getJobResult and submitQuery build on getResultSet, and the deprecated export path copies
 * results to storage as JSON before reading them.
 */
package com.huawei.dli.sdk;

import com.google.gson.Gson;
import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.common.JobType;
import com.huawei.dli.sdk.common.TableSchema;
import com.huawei.dli.sdk.common.type.DliArray;
import com.huawei.dli.sdk.common.type.DliMap;
import com.huawei.dli.sdk.common.type.DliStruct;
import com.huawei.dli.sdk.common.type.TypeInfoUtils;
import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.Row;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.DataType;
import com.huawei.dli.sdk.meta.types.SchemaUtils;
import com.huawei.dli.sdk.read.ResultSet;
import com.huawei.dli.sdk.read.impl.CachedResultSet;
import com.huawei.dli.sdk.read.impl.CsvObsReader;
import com.huawei.dli.sdk.read.impl.EmptyResultSet;
import com.huawei.dli.sdk.read.impl.InMemoryReader;
import com.huawei.dli.sdk.read.impl.JsonObsReader;
import com.huawei.dli.sdk.util.ApiTemplate;
import com.huawei.dli.sdk.util.ObsProxy;
import com.taldenex.sdk.dli.v1.model.CreateSqlJobRequest;
import com.taldenex.sdk.dli.v1.model.CreateSqlJobRequestBody;
import com.taldenex.sdk.dli.v1.model.CreateSqlJobResponse;
import com.taldenex.sdk.dli.v1.model.ExportSqlJobResultRequest;
import com.taldenex.sdk.dli.v1.model.ExportSqlJobResultRequestBody;
import com.taldenex.sdk.dli.v1.model.ExportSqlJobResultResponse;
import com.taldenex.sdk.dli.v1.model.PreviewSqlJobResultRequest;
import com.taldenex.sdk.dli.v1.model.PreviewSqlJobResultResponse;
import com.taldenex.sdk.dli.v1.model.Tag;
import com.obs.services.model.ObsObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>SQL Job</p>
 *
 */
public class SQLJob extends SqlJobBase {
    private static final Logger log = LoggerFactory.getLogger(SQLJob.class);
    /**
     * Name of the metadata object under the result prefix; it is read for a query id and always
     * excluded from the data files.
     */
    private static final String META_FILE_NAME = "metadata.json";
    private static final Gson GSON = new Gson();
    /**
     * The only SQL text of this job; it is fixed at construction and sent unchanged in the create
     * request.
     */
    private final String sql;
    private String catalog;
    /**
     * Optional default database; it is sent only when not blank.
     */
    private String currentDb;
    /**
     * Filled from the create response, so it stays null until the job is submitted.
     */
    private String jobMode;
    /**
     * Filled from the create response; a type name the enum does not know becomes UNKNOWN instead
     * of failing the submit.
     */
    private JobType jobType;
    /**
     * <p>Engine Type</p>
     */
    private String engineType = "spark";
    /**
     * Sent as request tags only when non-null and non-empty.
     */
    private Map<String, String> tags;

    public SQLJob(DLIInfo dliInfo, String sql) {
        super(dliInfo);
        this.sql = sql;
    }

    public SQLJob(DLIInfo dliInfo, String currentDb, String sql) {
        this(dliInfo, sql);
        this.currentDb = currentDb;
    }

    // ---- REST-generation forms (the tools' callers) ----

    /**
     * Runs on the given queue, with the connection info of the queue's client.
     */
    public SQLJob(Queue queue, String sql) {
        // The queue name is assigned after the delegated constructor, so it overrides whatever the
        // base class set for the queue.
        this(queue.getClient().getDLIInfo(), sql);
        this.queueName = queue.getQueueName();
    }

    public SQLJob(Queue queue, String currentDb, String sql) {
        this(queue, sql);
        this.currentDb = currentDb;
    }

    /**
     * All result rows of the finished job as REST-generation rows; array, map and struct values
     * are wrapped as DliArray, DliMap and DliStruct.
     */
    public List<com.huawei.dli.sdk.common.Row> getJobResult() throws DLIException {
        // Fetched before the try block, so a not-finished job throws here and nothing needs
        // closing.
        ResultSet resultSet = getResultSet();
        List<com.huawei.dli.sdk.common.Row> rows = new ArrayList<>();
        try {
            // A null schema means the job produced no result, so an empty list is returned and the
            // finally still closes the empty set.
            if (this.resultSchema == null) {
                return rows;
            }
            // Built after getResultSet because the preview path replaces resultSchema with the
            // columns from the preview response, and this schema must match those rows.
            TableSchema schema = new TableSchema(this.resultSchema.stream()
                    .map(col -> new com.huawei.dli.sdk.common.Column(col.getName(),
                            TypeInfoUtils.getDataTypeInfo(col.getType().getName())))
                    .collect(Collectors.toList()));
            while (resultSet.hasNext()) {
                Row v3Row = resultSet.read();
                // Null reads are skipped rather than added as empty rows.
                if (v3Row == null) {
                    continue;
                }
                com.huawei.dli.sdk.common.Row row = new com.huawei.dli.sdk.common.Row(schema);
                // Copied so the wrapping below does not change the list held by the read row;
                // column i of the record pairs with schema column i.
                List<Object> cols = new ArrayList<>(v3Row.getRecord());
                for (int i = 0; i < cols.size(); i++) {
                    cols.set(i, toRestValue(schema.getColumn(i).getType(), cols.get(i)));
                }
                row.setCols(cols);
                rows.add(row);
            }
            return rows;
        } finally {
            resultSet.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Object toRestValue(com.huawei.dli.sdk.common.DataType type, Object value) {
        // Null stays null for every type, so missing nested values are never wrapped.
        if (value == null) {
            return null;
        }
        // Only array, map and struct values are wrapped; scalar values pass through as the reader
        // produced them.
        switch (type) {
            case ARRAY:
                return new DliArray((List<Object>) value);
            case MAP:
                return new DliMap((Map<Object, Object>) value);
            case STRUCT:
                return new DliStruct((Map<String, Object>) value);
            default:
                return value;
        }
    }

    /**
     * submit SqlJob without waiting for it to finish
     *
     * @throws DLIException dli exception
     */
    @Override
    public void asyncSubmit() throws DLIException {
        // The base class's submit step runs before the create request is sent.
        super.asyncSubmit();
        invokeCreateSqlJob();
    }

    public ResultSet submitQuery() throws DLIException {
        // getResultSet throws unless the job status is finished once submit returns.
        this.submit();
        return getResultSet();
    }

    private void invokeCreateSqlJob() throws DLIException {
        String exceptionMsg = "Failed to submit sql";
        CreateSqlJobRequestBody body = buildCreateSqlJobRequestBody();
        // The request body is built once, before the call, so a repeated call inside
        // reliableInvokeApi reuses the same body and transaction id.
        CreateSqlJobResponse resp = reliableInvokeApi(
                () -> this.getV3DliClient().createSqlJobInvoker(new CreateSqlJobRequest().withBody(body))
                , exceptionMsg);
        // The id, mode and type are assigned in the supplier passed to handleResponse, so they are
        // only set for a response flagged as successful.
        ApiTemplate.handleResponse(resp.getIsSuccess(), () -> {
            this.jobId = resp.getJobId();
            this.jobMode = resp.getJobMode();
            JobType returnJobType;
            try {
                returnJobType = JobType.valueOf(resp.getJobType().getValue());
            } catch (IllegalArgumentException e) {
                returnJobType = JobType.UNKNOWN;
            }
            this.jobType = returnJobType;
            return null;
        }, exceptionMsg + ", reason: " + resp.getMessage());
    }

    private CreateSqlJobRequestBody buildCreateSqlJobRequestBody() {
        // The engine string, "spark" unless setEngineType changed it, is mapped through
        // EngineTypeEnum.fromValue here, at submit time.
        CreateSqlJobRequestBody body = new CreateSqlJobRequestBody()
                .withQueueName(this.queueName)
                .withEngineType(CreateSqlJobRequestBody.EngineTypeEnum.fromValue(this.engineType))
                .withSql(getSql());
        // isNoneBlank with one argument behaves like isNotBlank, so a null or blank catalog is
        // left out.
        if (StringUtils.isNoneBlank(this.catalog)) {
            body.setCurrentCatalog(this.catalog);
        }
        if (StringUtils.isNotBlank(getCurrentDb())) {
            body.withCurrentdb(getCurrentDb());
        }
        List<Map<String, Object>> inputConf = getConf();
        // A random UUID is used only when no transaction id was set; it is added to the conf only
        // if the conf does not already carry the transaction key.
        String transactionId = StringUtils.isNotBlank(getTransactionId())
                ? getTransactionId() : UUID.randomUUID().toString();
        List<String> confList;
        // Both branches end with the async flag set to true and a transaction key entry, so the
        // server always gets both.
        if (inputConf != null) {
            confList = toConfList(inputConf, transactionId);
        } else {
            confList = new ArrayList<>();
            confList.add("dli.sql.sqlasync.enabled=true");
            confList.add(getTransactionKeyName() + "=" + transactionId);
        }
        body.withConf(confList);
        Map<String, String> inputTags = getTags();
        // Each map entry becomes one Tag with the same key and value.
        if (inputTags != null && !inputTags.isEmpty()) {
            body.withTags(inputTags.entrySet().stream()
                    .map(entry -> new Tag().withKey(entry.getKey()).withValue(entry.getValue()))
                    .collect(Collectors.toList()));
        }
        return body;
    }

    private List<String> toConfList(List<Map<String, Object>> confMapList, String transactionId) {
        List<String> confList = new ArrayList<>();
        // Both flags track whether the input already had these keys, so the defaults are appended
        // only when missing.
        boolean isAsync = false;
        boolean hasTransactionId = false;
        for (Map<String, Object> conf : confMapList) {
            for (Map.Entry<String, Object> entry : conf.entrySet()) {
                Object value = entry.getValue();
                // A caller's async setting is forced to true. Example: input
                // [{dli.sql.sqlasync.enabled=false, a=1}] with no transaction key gives
                // dli.sql.sqlasync.enabled=true, a=1, then the transaction key and id appended.
                if ("dli.sql.sqlasync.enabled".equals(entry.getKey())) {
                    value = "true";
                    isAsync = true;
                }
                // Keys are not deduplicated across maps, so a key present in two maps yields two
                // entries in map order.
                String confStr = entry.getKey() + "=" + value;
                confList.add(confStr);
                if (getTransactionKeyName().equals(entry.getKey())) {
                    hasTransactionId = true;
                }
            }
        }
        if (!isAsync) {
            confList.add("dli.sql.sqlasync.enabled=true");
        }
        if (!hasTransactionId) {
            confList.add(getTransactionKeyName() + "=" + transactionId);
        }
        return confList;
    }

    public ResultSet getResultSet() throws DLIException {
        // Results can only be read after the job reaches a finished status.
        if (!isFinishedStatus(getJobStatus())) {
            throw new DLIException("Job is not finished, please check");
        }
        if (this.resultSchema == null) {
            return new EmptyResultSet();
        }
        // The storage path is always read as CSV here; JSON is used only by exportResult.
        return this.resultPath != null ? getJobResultFromObs("csv") : new InMemoryReader(this.previewJobResult());
    }

    private ResultSet getJobResultFromObs(String fileFormat) throws DLIException {
        ObsProxy obsProxy = getObsProxy();
        List<ObsObject> objects = getMatchedObjects(obsProxy, this.resultPath);
        ResultSet resultSet = getResultSet(obsProxy, objects, this.resultSchema, fileFormat, this.resultCount);
        // init runs before the set is returned, so callers receive a set that is ready to read.
        resultSet.init();
        return resultSet;
    }

    private List<ObsObject> getMatchedObjects(ObsProxy obsProxy, String resultPath) throws DLIException {
        String bucketName = obsProxy.getBucketName(resultPath);
        String objPrefix = obsProxy.getObjectPrefix(resultPath);
        // The metadata object sits directly under the result prefix.
        String metaObj = objPrefix + "/" + META_FILE_NAME;
        String queryId = "";
        InputStream inputStream = obsProxy.getObjectStream(bucketName, metaObj);
        // If no metadata stream comes back, queryId stays empty and files are matched on name
        // alone.
        if (inputStream != null) {
            try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                Map<String, Object> metaMap = GSON.fromJson(reader, Map.class);
                queryId = (String) metaMap.getOrDefault("queryId", "");
            } catch (IOException e) {
                throw new DLIException("Failed to read metadata file, reason: " + e.getMessage());
            }
        }
        String fQueryId = queryId;
        // Zero-length objects are dropped, and keys are sorted so the parts are read in
        // lexicographic key order.
        return obsProxy.listObjects(bucketName, objPrefix).stream()
                .filter(obsObj -> obsObj.getMetadata().getContentLength() > 0 && isDataFile(obsObj.getObjectKey(), fQueryId))
                .sorted(Comparator.comparing(ObsObject::getObjectKey))
                .collect(Collectors.toList());
    }

    private boolean isDataFile(String objKey, String queryId) {
        // When a query id is known, a file must also contain it in its key; otherwise any
        // non-metadata object counts as data.
        boolean dataFile = !objKey.endsWith(META_FILE_NAME);
        if (StringUtils.isNotBlank(queryId)) {
            return dataFile && objKey.contains(queryId);
        }
        return dataFile;
    }

    private ResultSet getResultSet(ObsProxy obsProxy, List<ObsObject> objects, List<Column> schema, String fileFormat, long totalCount) {
        // Reading in parallel needs the cache reader to be enabled, a total count above the
        // threshold and more than one file; anything else uses one sequential reader.
        if (dliInfo.isUseCacheReader() && totalCount > dliInfo.getCacheReaderThreshold() && objects.size() > 1) {
            int realConcurrent = Math.min(dliInfo.getCacheReaderThreads(), objects.size());
            List<ResultSet> readers = new ArrayList<>(realConcurrent);
            // Files are split into contiguous groups of step size. With 10 files and 4 threads,
            // step is ceil(10/4)=3, giving groups of 3, 3, 3 and 1; with 5 files and 4 threads,
            // step is 2, giving only 3 readers.
            int step = (int) Math.ceil((double) objects.size() / realConcurrent);
            for (int i = 0; i < objects.size(); i += step) {
                readers.add(createReader(obsProxy, copyList(objects, i, i + step), schema, fileFormat));
            }
            return new CachedResultSet(readers, totalCount);
        } else {
            return createReader(obsProxy, objects, schema, fileFormat);
        }
    }

    private ResultSet createReader(ObsProxy obsProxy, List<ObsObject> objects, List<Column> schema, String fileFormat) {
        // Any format other than "csv" is read as JSON.
        return "csv".equals(fileFormat)
                ? new CsvObsReader(obsProxy, objects, schema)
                :
                new JsonObsReader(obsProxy, objects, schema);
    }

    private List<ObsObject> copyList(List<ObsObject> originList, int start, int end) {
        List<ObsObject> newList = new ArrayList<>(end - start);
        // The end is clamped, so the last group may be shorter than step.
        int fEnd = Math.min(end, originList.size());
        for (int i = start; i < fEnd; i++) {
            newList.add(originList.get(i));
        }
        return newList;
    }

    /**
     * preview query result
     */
    @Deprecated
    public List<Row> previewJobResult() throws DLIException {
        String exceptionMsg = "Failed to get job result by id: " + getJobId();
        // The request carries the queue name and job id; the body goes through reliableInvokeApi,
        // like the create call.
        PreviewSqlJobResultResponse resp = reliableInvokeApi(
                () -> this.getV3DliClient().previewSqlJobResultInvoker(
                        new PreviewSqlJobResultRequest().withQueueName(this.queueName).withJobId(getJobId()))
                , exceptionMsg);
        return ApiTemplate.handleResponse(resp.getIsSuccess(), () -> {
            // Only the first entry of each schema map is used as a name and type, and entries
            // without any key are dropped by the nonNull filter.
            List<Column> columns = resp.getSchema().stream().map(nameTypeMap -> {
                Column column = null;
                for (Map.Entry<String, String> kv : nameTypeMap.entrySet()) {
                    String colName = kv.getKey();
                    DataType dataType = SchemaUtils.getDataType(kv.getValue());
                    column = new Column(colName, dataType);
                    break;
                }
                return column;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            // Overwrites the job's result schema with the preview columns, which later reads
            // through getJobResult rely on.
            this.resultSchema = columns;
            // Each raw record is attached to a Row that shares the same column list.
            return resp.getRows().stream().map(record -> {
                Row row = new Row(columns);
                row.setRecord(record);
                return row;
            }).collect(Collectors.toList());
        }, exceptionMsg + ", reason: " + resp.getMessage());
    }

    @Deprecated
    public ResultSet exportResult() throws DLIException {
        // A null limit is passed through to withLimitNum, which the javadoc below describes as no
        // limit.
        return exportResult(null);
    }

    /**
     * @param limit result size limit, null no limit
     */
    @Deprecated
    public ResultSet exportResult(Integer limit) throws DLIException {
        // Export writes to the result path and reads it back with the result schema, so both must
        // be known.
        if (this.resultPath == null || this.resultSchema == null) {
            throw new DLIException("Don't have result or not set result path, can not export job result");
        }
        ExportSqlJobResultRequestBody body = new ExportSqlJobResultRequestBody();
        // The literal queue name "default" is left out of the body; any other value, including
        // null, is passed to withQueueName.
        if (!"default".equals(queueName)) {
            body.withQueueName(queueName);
        }
        // Headerless, uncompressed UTF-8 JSON in ERRORIFEXISTS mode, so the export fails instead
        // of overwriting existing output at the path.
        body.withDataPath(this.resultPath).withDataType("json").withCompress("NONE")
                .withExportMode(ExportSqlJobResultRequestBody.ExportModeEnum.ERRORIFEXISTS).withWithColumnHeader(Boolean.FALSE)
                .withLimitNum(limit).withEncodingType("utf-8");
        String exportJobId = invokeExportSqlJobResult(body);
        // The export runs as its own job; cycleCheckJob is called with its id before the files
        // under the result path are read as JSON.
        cycleCheckJob(exportJobId);
        return getJobResultFromObs("json");
    }

    private String invokeExportSqlJobResult(ExportSqlJobResultRequestBody body) throws DLIException {
        String exceptionMsg = "Failed to export job result by id: " + getJobId();
        // The export request is sent through ApiTemplate.invokeApi rather than reliableInvokeApi,
        // and the id returned is that of the new export job.
        ExportSqlJobResultResponse resp = ApiTemplate.invokeApi(() -> this.getV3DliClient().exportSqlJobResultInvoker(
                new ExportSqlJobResultRequest().withJobId(getJobId()).withBody(body)), exceptionMsg);
        return ApiTemplate.handleResponse(resp.getIsSuccess(), resp::getJobId, exceptionMsg + ", reason: " + resp.getMessage());
    }

    public String getSql() {
        return this.sql;
    }

    /**
     * datasource catalog name
     *
     * @param catalog catalog
     */
    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    /**
     * database name
     *
     * @return currentDb
     */
    public String getCurrentDb() {
        return currentDb;
    }

    /**
     * The job running mode
     *
     * @return jobMode
     */
    public String getJobMode() {
        return jobMode;
    }

    public JobType getJobType() {
        return jobType;
    }

    /**
     * Engine Type
     *
     * @param engineType engine type
     */
    public void setEngineType(String engineType) {
        // Not checked here; the value is mapped to the request enum only when the create request
        // body is built.
        this.engineType = engineType;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * Add tags with the key-value pair format for SQL job
     *
     * @param tags tags
     */
    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

}
