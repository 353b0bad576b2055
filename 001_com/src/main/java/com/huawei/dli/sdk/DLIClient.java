/*
 * Runs SQL jobs and answers metadata listing requests (catalogs, databases, tables, partitions,
 * functions) for callers. The catalog-aware overloads branch three ways. An empty or "dli" catalog
 * is served by generating SQL through SqlUtils, running it with executeQuery and parsing the
 * returned rows. A catalog whose "type" parameter, looked up with showCatalogInvoker in
 * getLfCatalog, is "lakeformation" is served by marker-paged calls on the LakeFormationClient. Any
 * other catalog gets a warning and an empty list. Both underlying clients are created lazily by
 * synchronized getters, and getSqlJob hands the cached DLI client, the current dialect and the
 * transaction id to every SQLJob it builds.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.common.SqlDialect;
import com.huawei.dli.sdk.common.TableType;
import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.Database;
import com.huawei.dli.sdk.meta.FunctionIdentifier;
import com.huawei.dli.sdk.meta.Row;
import com.huawei.dli.sdk.meta.Table;
import com.huawei.dli.sdk.meta.TableIdentifier;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.SchemaUtils;
import com.huawei.dli.sdk.read.ResultSet;
import com.huawei.dli.sdk.util.ApiTemplate;
import com.huawei.dli.sdk.util.SqlUtils;
import com.huawei.dli.sdk.util.V3ClientUtils;
import com.taldenex.sdk.dli.v1.model.Catalog;
import com.taldenex.sdk.dli.v1.model.ListCatalogsRequest;
import com.taldenex.sdk.dli.v1.model.ListCatalogsResponse;
import com.taldenex.sdk.dli.v1.model.ShowCatalogRequest;
import com.taldenex.sdk.dli.v1.model.ShowCatalogResponse;
import com.taldenex.sdk.lakeformation.v1.LakeFormationClient;
import com.taldenex.sdk.lakeformation.v1.model.ListDatabaseNamesRequest;
import com.taldenex.sdk.lakeformation.v1.model.ListDatabaseNamesResponse;
import com.taldenex.sdk.lakeformation.v1.model.ListFunctionNamesRequest;
import com.taldenex.sdk.lakeformation.v1.model.ListFunctionNamesResponse;
import com.taldenex.sdk.lakeformation.v1.model.ListPartitionNamesRequest;
import com.taldenex.sdk.lakeformation.v1.model.ListPartitionNamesResponse;
import com.taldenex.sdk.lakeformation.v1.model.ListTableMetaRequest;
import com.taldenex.sdk.lakeformation.v1.model.ListTableMetaResponse;
import com.taldenex.sdk.lakeformation.v1.model.ListTablesRequest;
import com.taldenex.sdk.lakeformation.v1.model.ListTablesResponse;
import com.taldenex.sdk.lakeformation.v1.model.PagedInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DLI 客户端，对外接口，为用户提供常用的SQL操作
 *
 */
public class DLIClient {

    private static final Logger log = LoggerFactory.getLogger(DLIClient.class);
    /**
     * Page size for the offset loop in listCatalogs and the limit on marker-paged requests. A
     * marker-paged loop continues only while a page comes back with at least this many items.
     */
    private static final int DEFAULT_PAGE_SIZE = 500;
    /**
     * Instance id sent with every LakeFormation request built in this class.
     */
    private static final String DEFAULT_LF_INSTANCE_ID = "default";

    /**
     * Fixed at construction; passed to V3ClientUtils when a client is built lazily and to every
     * SQLJob created in getSqlJob.
     */
    private final DLIInfo dliInfo;
    // transaction id attached to submitted sql jobs when set
    private String transactionId;
    /**
     * Starts null unless supplied through the package-private constructor, and is filled on first
     * use by getV3DliClient.
     */
    private volatile com.taldenex.sdk.dli.v1.DliClient v3DliClient;
    private volatile LakeFormationClient v3LfClient;
    /**
     * Defaults to SPARK; its getValue() is the engine type passed to jobs by the single-argument
     * execute and executeQuery.
     */
    private SqlDialect dialect = SqlDialect.SPARK;

    public DLIClient(DLIInfo dliInfo) {
        this.dliInfo = dliInfo;
    }

    /**
     * Takes ready-made clients, so the lazy getters return them as they are and never call
     * V3ClientUtils while they are non-null.
     */
    DLIClient(DLIInfo dliInfo,
        com.taldenex.sdk.dli.v1.DliClient v3DliClient,
        LakeFormationClient v3LfClient) {
        this.dliInfo = dliInfo;
        this.v3DliClient = v3DliClient;
        this.v3LfClient = v3LfClient;
    }

    /**
     * Synchronized so that concurrent first calls build only one client; every later call returns
     * the cached instance.
     */
    public synchronized com.taldenex.sdk.dli.v1.DliClient getV3DliClient() {
        if (v3DliClient == null) {
            v3DliClient = V3ClientUtils.getDliClient(dliInfo);
        }
        return v3DliClient;
    }

    /**
     * Same lazy, synchronized creation as getV3DliClient, but for the LakeFormation client used by
     * the non-dli catalog branches.
     */
    public synchronized LakeFormationClient getV3LfClient() {
        if (v3LfClient == null) {
            v3LfClient = V3ClientUtils.getLfClient(dliInfo);
        }
        return v3LfClient;
    }

    /**
     * Besides this client's own dialect, the static SqlUtils.setDialect call changes the dialect
     * used by SqlUtils' SQL generators, which every DLIClient shares.
     */
    public void setDialect(String dialect) {
        this.dialect = SqlDialect.fromName(dialect);
        SqlUtils.setDialect(this.dialect);
    }

    /**
     * Two phases: a first request with limit 1 only reads totalCount, then pages of
     * DEFAULT_PAGE_SIZE are fetched by offset. Example: totalCount 1200 gives offsets 0, 500 and
     * 1000, so three page requests follow. With totalCount 0 the loop body never runs and an empty
     * list is returned.
     */
    public List<String> listCatalogs() throws DLIException {
        String exceptionMsg = "Failed to list catalogs";
        ListCatalogsResponse resp = ApiTemplate.invokeApi(() -> getV3DliClient()
            .listCatalogsInvoker(new ListCatalogsRequest().withOffset(0).withLimit(1)), exceptionMsg);
        Long totalCount = ApiTemplate.handleResponse(resp.getIsSuccess(), resp::getTotalCount, exceptionMsg);
        List<String> catalogs = new ArrayList<>();
        for (int i = 0; i < totalCount; i = i + DEFAULT_PAGE_SIZE) {
            // Copy of the loop index, needed because the lambda passed to invokeApi may only
            // capture an effectively final variable, and i changes every pass.
            int offset = i;
            ListCatalogsResponse pageResp = ApiTemplate.invokeApi(() -> getV3DliClient()
                .listCatalogsInvoker(new ListCatalogsRequest().withOffset(offset).withLimit(DEFAULT_PAGE_SIZE)),
                exceptionMsg);
            catalogs.addAll(ApiTemplate.handleResponse(pageResp.getIsSuccess(),
                () -> pageResp.getCatalogs().stream().map(Catalog::getName).collect(Collectors.toList()),
                exceptionMsg));
        }
        return catalogs;
    }

    /**
     * Builds the CREATE statement with SqlUtils and submits it as a non-query job; nothing is read
     * back.
     */
    public void createDatabase(String dbName, String description, String enterpriseProjectId)
        throws DLIException {
        execute(SqlUtils.genCreateDatabaseSql(dbName, description, enterpriseProjectId));
    }

    /**
     * Reads the database description from a two-column result. Every row must have exactly two
     * values or validOrThrow fails. Only the row whose first value is "Comment" sets the
     * description. Other rows are ignored, and with no such row the description stays unset in the
     * builder.
     */
    public Database getDatabase(String dbName) throws DLIException {
        ResultSet resultSet = executeQuery(SqlUtils.genGetDatabaseSql(dbName));
        return SqlUtils.resultSetWithClose(resultSet, rs -> {
            Database.DatabaseBuilder dbBuilder = Database.builder().dliClient(this).databaseName(dbName);
            while (rs.hasNext()) {
                Row row = rs.read();
                List<Object> record = row.getRecord();
                SqlUtils.validOrThrow(record.size(), v -> v == 2,
                    "The expected num of data in each row is 2, but get " + record.size());
                String firstColV = row.getString(0);
                String secondColV = row.getString(1);
                if ("Comment".equals(firstColV)) {
                    dbBuilder.description(secondColV);
                }
            }
            return dbBuilder.build();
        });
    }

    public List<String> listDatabases() throws DLIException {
        return listDatabases(null);
    }

    /**
     * Passes a null catalog to the SQL generator. Each result row must hold exactly one value,
     * which is taken as a database name.
     */
    public List<String> listDatabases(String dbPattern) throws DLIException {
        ResultSet resultSet = executeQuery(SqlUtils.genListDatabasesSql(null, dbPattern));
        return SqlUtils.resultSetWithClose(resultSet, rs -> {
            List<String> dbNames = new ArrayList<>();
            while (rs.hasNext()) {
                Row row = rs.read();
                List<Object> record = row.getRecord();
                SqlUtils.validOrThrow(record.size(), v -> v == 1,
                    "The expected num of data in each row is 1, but get " + record.size());
                dbNames.add(row.getString(0));
            }
            return dbNames;
        });
    }

    /**
     * A null or "dli" catalog reuses the SQL listing. Any other name costs one extra catalog
     * lookup in getLfCatalog before any listing is done.
     */
    public List<String> listDatabases(String catalogName, String dbPattern) throws DLIException {
        if (isDliCatalog(catalogName)) {
            return listDatabases(dbPattern);
        } else {
            Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
            if (lfCatInfo.getLeft()) {
                // The pattern is added only when non-empty, so null or "" asks the service for all
                // database names of the catalog.
                ListDatabaseNamesRequest req = new ListDatabaseNamesRequest()
                    .withInstanceId(DEFAULT_LF_INSTANCE_ID).withCatalogName(lfCatInfo.getRight());
                if (StringUtils.isNotEmpty(dbPattern)) {
                    req.withDatabasePattern(dbPattern);
                }
                ListDatabaseNamesResponse resp = ApiTemplate.invokeApi(() -> getV3LfClient().listDatabaseNames(req),
                    "Failed to list databases");
                // Passes true as the success flag and no message, so the response body is simply
                // unwrapped as the result list; this call is not paged.
                return ApiTemplate.handleResponse(true, resp::getBody, null);
            } else {
                log.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: "
                    + catalogName);
                return Collections.emptyList();
            }
        }
    }

    public List<String> listTables(String dbName) throws DLIException {
        return listTables(dbName, null);
    }

    /**
     * Builds a lightweight Database bound to this client and lets it run the listing.
     */
    public List<String> listTables(String dbName, String tblPattern) throws DLIException {
        Database db = Database.builder().dliClient(this).databaseName(dbName).build();
        return db.listTables(tblPattern);
    }

    /**
     * For the dli catalog this runs one SQL listing for the databases and one more per matching
     * database, and tblTypes is ignored. For a LakeFormation catalog, "TABLE" maps to managed plus
     * external tables and "VIEW" maps to virtual plus materialized views. Other strings add
     * nothing, so an array of only unknown types sends an empty type list.
     */
    public List<TableIdentifier> listTables(String catalogName, String dbPattern, String tblPattern, String[] tblTypes)
        throws DLIException {
        List<TableIdentifier> tblNames = new ArrayList<>();
        if (isDliCatalog(catalogName)) {
            for (String dbName : this.listDatabases(dbPattern)) {
                tblNames.addAll(this.listTables(dbName, tblPattern).stream()
                    .map(tblName -> new TableIdentifier(dbName, tblName)).collect(Collectors.toList()));
            }
            return tblNames;
        } else {
            Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
            if (lfCatInfo.getLeft()) {
                ListTableMetaRequest req = new ListTableMetaRequest()
                    .withInstanceId(DEFAULT_LF_INSTANCE_ID).withCatalogName(lfCatInfo.getRight())
                    .withDatabaseNamePattern(dbPattern).withTableNamePattern(tblPattern).withLimit(DEFAULT_PAGE_SIZE);
                if (tblTypes != null && tblTypes.length > 0) {
                    List<ListTableMetaRequest.TableTypesEnum> tblTypesEnums = new ArrayList<>();
                    for (String tblType : tblTypes) {
                        if ("TABLE".equals(tblType)) {
                            tblTypesEnums.add(ListTableMetaRequest.TableTypesEnum.MANAGED_TABLE);
                            tblTypesEnums.add(ListTableMetaRequest.TableTypesEnum.EXTERNAL_TABLE);
                        }
                        if ("VIEW".equals(tblType)) {
                            tblTypesEnums.add(ListTableMetaRequest.TableTypesEnum.VIRTUAL_VIEW);
                            tblTypesEnums.add(ListTableMetaRequest.TableTypesEnum.MATERIALIZED_VIEW);
                        }
                    }
                    req.withTableTypes(tblTypesEnums);
                }
                String nextMarker = null;
                boolean hasNext;
                do {
                    // Optional.map is used only to call withMarker when a marker exists. The first
                    // request goes without a marker, and req is reused and mutated so that each
                    // later page carries the newest marker.
                    Optional.ofNullable(nextMarker).map(req::withMarker);
                    ListTableMetaResponse resp = ApiTemplate.invokeApi(() -> getV3LfClient().listTableMeta(req),
                        "Failed to list tables");
                    tblNames.addAll(resp.getTableMetas().stream()
                        .map(tbl -> new TableIdentifier(tbl.getDatabaseName(), tbl.getTableName()))
                        .collect(Collectors.toList()));
                    PagedInfo pagedInfo = resp.getPageInfo();
                    nextMarker = pagedInfo.getNextMarker();
                    // A full page means more may follow. Example: with 1000 matches, pages of 500
                    // and 500 are followed by a third request returning 0, which ends the loop; a
                    // page of 499 ends it at once.
                    hasNext = pagedInfo.getCurrentCount() > 0
                        && pagedInfo.getCurrentCount() >= DEFAULT_PAGE_SIZE;
                } while (hasNext);
                return tblNames;
            } else {
                log.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: "
                    + catalogName);
                return Collections.emptyList();
            }
        }
    }

    /**
     * On the dli catalog, two non-empty patterns without "*" are treated as exact names, so one
     * getTable call yields a one-element list. Otherwise identifiers are listed first and getTable
     * runs once per identifier, which is what the warning refers to.
     */
    public List<Table> listTables(String catalogName, String dbPattern, String tblPattern) throws DLIException {
        if (isDliCatalog(catalogName)) {
            if (StringUtils.isNotEmpty(dbPattern) && !dbPattern.contains("*") && StringUtils.isNotEmpty(tblPattern)
                && !tblPattern.contains("*")) {
                Database db = Database.builder().dliClient(this).databaseName(dbPattern).build();
                return Collections.singletonList(db.getTable(tblPattern));
            } else {
                log.warn("List tables with detail on dli catalog has performance issues, use with caution.");
                List<Table> tables = new ArrayList<>();
                List<TableIdentifier> tblIdentifiers = this.listTables(catalogName, dbPattern, tblPattern, null);
                for (TableIdentifier tblIdent : tblIdentifiers) {
                    Database db = Database.builder().dliClient(this).databaseName(tblIdent.getDatabaseName()).build();
                    tables.add(db.getTable(tblIdent.getTableName()));
                }
                return tables;
            }
        } else {
            Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
            if (lfCatInfo.getLeft()) {
                List<Table> tables = new ArrayList<>();
                // Resolves the database names through the catalog-aware overload, which repeats
                // the catalog lookup, and then pages the table listing separately for each
                // database.
                List<String> dbNames = listDatabases(catalogName, dbPattern);
                for (String dbName : dbNames) {
                    ListTablesRequest req = new ListTablesRequest()
                        .withInstanceId(DEFAULT_LF_INSTANCE_ID).withCatalogName(lfCatInfo.getRight())
                        .withDatabaseName(dbName).withTableNamePattern(tblPattern).withLimit(DEFAULT_PAGE_SIZE);
                    String nextMarker = null;
                    boolean hasNext;
                    do {
                        Optional.ofNullable(nextMarker).map(req::withMarker);
                        ListTablesResponse resp = ApiTemplate.invokeApi(() -> getV3LfClient().listTables(req),
                            "Failed to list tables");
                        tables.addAll(resp.getTables().stream().map(tbl -> {
                            // Regular columns come from the storage descriptor. Partition keys are
                            // appended afterwards, so the column order is data columns first and
                            // then partition columns.
                            List<Column> columns = tbl.getStorageDescriptor().getColumns().stream()
                                .map(col -> new Column(col.getColumnName(),
                                    SchemaUtils.getDataType(col.getColumnType()), col.getComment()))
                                .collect(Collectors.toList());
                            List<String> names = columns.stream().map(Column::getName).collect(Collectors.toList());
                            List<String> ptColumns = new ArrayList<>();
                            if (tbl.getPartitionKeys() != null && tbl.getPartitionKeys().size() > 0) {
                                // only add partition keys not already present among the columns
                                tbl.getPartitionKeys().stream().filter(p -> !names.contains(p.getColumnName()))
                                    .forEach(p -> {
                                        Column c = new Column(p.getColumnName(),
                                            SchemaUtils.getDataType(p.getColumnType()), p.getComment());
                                        // Only keys not already among the descriptor columns are
                                        // flagged and recorded in ptColumns.
                                        c.setPartitionColumn(true);
                                        columns.add(c);
                                        ptColumns.add(p.getColumnName());
                                    });
                            }
                            // The Database here is built without a dliClient, unlike the dli
                            // branch. partitionColumns stays null when no partition key was added,
                            // and the timestamps are converted to epoch milliseconds.
                            return Table.builder().database(Database.builder().databaseName(dbName).build())
                                .tableName(tbl.getTableName()).columns(columns)
                                .partitionColumns(ptColumns.size() > 0 ? ptColumns : null)
                                .createTime(tbl.getCreateTime().toInstant().toEpochMilli())
                                .lastAccessTime(tbl.getLastAccessTime().toInstant().toEpochMilli())
                                .tableType(TableType.fromName(tbl.getTableType().getValue()))
                                .build();
                        }).collect(Collectors.toList()));
                        PagedInfo pagedInfo = resp.getPageInfo();
                        nextMarker = pagedInfo.getNextMarker();
                        hasNext = pagedInfo.getCurrentCount() > 0
                            && pagedInfo.getCurrentCount() >= DEFAULT_PAGE_SIZE;
                    } while (hasNext);
                }
                return tables;
            } else {
                log.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: "
                    + catalogName);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Builds Database and Table objects holding only names and lets Table.listPartitions fetch the
     * partition list.
     */
    public List<String> listPartitions(String dbName, String tblName) throws DLIException {
        Database db = Database.builder().dliClient(this).databaseName(dbName).build();
        Table tbl = Table.builder().database(db).tableName(tblName).build();
        return tbl.listPartitions();
    }

    public List<String> listPartitions(String catalogName, String dbName, String tblName) throws DLIException {
        if (isDliCatalog(catalogName)) {
            return this.listPartitions(dbName, tblName);
        } else {
            Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
            if (lfCatInfo.getLeft()) {
                // The table name is exact here, not a pattern; the paging below follows the same
                // full-page rule as listTables.
                ListPartitionNamesRequest req = new ListPartitionNamesRequest()
                    .withInstanceId(DEFAULT_LF_INSTANCE_ID).withCatalogName(lfCatInfo.getRight())
                    .withDatabaseName(dbName).withTableName(tblName).withLimit(DEFAULT_PAGE_SIZE);
                String nextMarker = null;
                List<String> partNames = new ArrayList<>();
                boolean hasNext;
                do {
                    Optional.ofNullable(nextMarker).map(req::withMarker);
                    ListPartitionNamesResponse resp = ApiTemplate.invokeApi(
                        () -> getV3LfClient().listPartitionNames(req), "Failed to list partitions");
                    // Partition names from each page are appended in the order returned; the same
                    // request object is resent with the next marker.
                    partNames.addAll(resp.getPartitionNameList());
                    PagedInfo pagedInfo = resp.getPageInfo();
                    nextMarker = pagedInfo.getNextMarker();
                    hasNext = pagedInfo.getCurrentCount() > 0
                        && pagedInfo.getCurrentCount() >= DEFAULT_PAGE_SIZE;
                } while (hasNext);
                return partNames;
            } else {
                log.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: "
                    + catalogName);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Each result row must contain exactly one value, taken as the function name as returned by
     * the SQL listing.
     */
    public List<String> listFunctions(String dbName, String funcPattern) throws DLIException {
        ResultSet resultSet = executeQuery(SqlUtils.genListFunctions(dbName, funcPattern));
        return SqlUtils.resultSetWithClose(resultSet, rs -> {
            List<String> funcNames = new ArrayList<>();
            while (rs.hasNext()) {
                Row row = rs.read();
                List<Object> record = row.getRecord();
                SqlUtils.validOrThrow(record.size(), v -> v == 1,
                    "The expected num of data in each row is 1, but get " + record.size());
                funcNames.add(row.getString(0));
            }
            return funcNames;
        });
    }

    public List<FunctionIdentifier> listFunctions(String catalogName, String dbPattern, String funcPattern)
        throws DLIException {
        // listDatabases(null, dbPattern) resolves to the catalog-aware overload with a null
        // catalog, which takes the dli path back to the SQL listing.
        if (isDliCatalog(catalogName)) {
            List<FunctionIdentifier> funcNames = new ArrayList<>();
            List<String> dbNames = listDatabases(null, dbPattern);
            for (String dbName : dbNames) {
                funcNames.addAll(listFunctions(dbName, funcPattern).stream()
                    .map(funcName -> toFuncIdentifier(dbName, funcName))
                    .collect(Collectors.toList()));
            }
            return funcNames;
        } else {
            Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
            if (lfCatInfo.getLeft()) {
                List<FunctionIdentifier> funcNames = new ArrayList<>();
                List<String> dbNames = listDatabases(catalogName, dbPattern);
                for (String dbName : dbNames) {
                    // One non-paged request per database; the function pattern is sent only when
                    // non-empty. In both branches every name goes through toFuncIdentifier.
                    ListFunctionNamesRequest req = new ListFunctionNamesRequest()
                        .withInstanceId(DEFAULT_LF_INSTANCE_ID).withCatalogName(lfCatInfo.getRight())
                        .withDatabaseName(dbName);
                    if (StringUtils.isNotEmpty(funcPattern)) {
                        req.withFunctionPattern(funcPattern);
                    }
                    ListFunctionNamesResponse resp = ApiTemplate.invokeApi(
                        () -> getV3LfClient().listFunctionNames(req), "Failed to list functions");
                    funcNames.addAll(resp.getBody().stream()
                        .map(funcName -> toFuncIdentifier(dbName, funcName))
                        .collect(Collectors.toList()));
                }
                return funcNames;
            } else {
                log.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: "
                    + catalogName);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Splits on a literal dot. Example: "db1.f" with dbName "x" gives ("x", "f"), and with a null
     * dbName gives ("db1", "f"). "f" or "a.b.c" (one part or three) go whole into the
     * single-argument constructor.
     */
    private FunctionIdentifier toFuncIdentifier(String dbName, String funcName) {
        String[] funNameArr = funcName.split("\\.");
        if (funNameArr.length == 2) { // db.funcName
            return new FunctionIdentifier(dbName != null ? dbName : funNameArr[0], funNameArr[1]);
        } else {
            return new FunctionIdentifier(funcName);
        }
    }

    /**
     * Null or empty means the dli catalog. The name is matched case-insensitively, and Locale.ROOT
     * keeps lower-casing independent of the default locale, for example of the Turkish dotless i.
     */
    private boolean isDliCatalog(String catalogName) {
        return StringUtils.isEmpty(catalogName) || "dli".equals(catalogName.toLowerCase(Locale.ROOT));
    }

    // return [isLfCat, lfCatName]
    private Pair<Boolean, String> getLfCatalog(String catalogName) throws DLIException {
        // Returns (true, external catalog name) only when the "type" parameter is exactly
        // "lakeformation", case-sensitive; the name is null if "external_catalog_name" is absent.
        // A 404 means no such catalog and yields (false, null), so callers warn and return empty.
        // Any other DLIException is rethrown.
        try {
            ShowCatalogResponse resp = ApiTemplate.invokeApi(
                () -> getV3DliClient().showCatalogInvoker(new ShowCatalogRequest().withCatalogName(catalogName)),
                "Failed to get catalog by name: " + catalogName);
            Map<String, String> params = resp.getParameters();
            String catalogType = params.getOrDefault("type", "");
            if (StringUtils.isNotEmpty(catalogType) && "lakeformation".equals(catalogType)) {
                return ImmutablePair.of(true, params.get("external_catalog_name"));
            }
            return ImmutablePair.of(false, null);
        } catch (DLIException e) {
            if (e.getStatusCode() == 404) {
                return ImmutablePair.of(false, null);
            }
            throw e;
        }
    }

    /**
     * Uses the client's current dialect value as the engine type for the job.
     */
    public void execute(String sql) throws DLIException {
        execute(sql, dialect.getValue());
    }

    /**
     * Submits the job without reading a result set; errors surface as DLIException.
     */
    public void execute(String sql, String dialect) throws DLIException {
        getSqlJob(sql, dialect).submit();
    }

    public ResultSet executeQuery(String sql) throws DLIException {
        return executeQuery(sql, dialect.getValue());
    }

    /**
     * Returns the ResultSet from submitQuery. The metadata methods above consume it through
     * SqlUtils.resultSetWithClose.
     */
    public ResultSet executeQuery(String sql, String dialect) throws DLIException {
        return getSqlJob(sql, dialect).submitQuery();
    }

    /**
     * Each call creates a new SQLJob that shares the cached DLI client. The transaction id is
     * attached only when non-empty, so a null or "" id leaves the job without one.
     */
    private SQLJob getSqlJob(String sql, String dialect) {
        SQLJob sqlJob = new SQLJob(dliInfo, sql);
        sqlJob.setV3DliClient(getV3DliClient());
        sqlJob.setEngineType(dialect);
        if (StringUtils.isNotEmpty(transactionId)) {
            sqlJob.setTransactionId(transactionId);
        }
        return sqlJob;
    }

    /**
     * Package-private; this is the only way to set transactionId on this class.
     */
    void setTransactionId4UT(String transactionId) {
        this.transactionId = transactionId;
    }

    public DLIInfo getDliInfo() {
        return dliInfo;
    }

    public SqlDialect getDialect() {
        return dialect;
    }
}
