/*
 * Gives one entry point for metadata and SQL work against the service described by DLIInfo. Each
 * catalog-aware method routes on the catalog name. Null, empty or "dli" catalogs go through SQL
 * statements run as SQLJob instances. Catalogs whose type parameter is "lakeformation" go through
 * paged calls on the v3LfClient. Both v3 clients are built lazily from the shared DLIInfo and
 * reused by later calls. Unknown catalogs are logged and give an empty list.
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
import com.taldenex.sdk.dli.v1.DliClient;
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
 * Holds per-instance state: the dialect, an optional transaction id and the cached clients. Every
 * SQL job built by getSqlJob picks this state up, so changing the dialect affects all later calls
 * on the same instance.
 */
public class DLIClient {
    private static final Logger log = LoggerFactory.getLogger(DLIClient.class);

    /**
     * Page size for catalog offset paging and for the marker paging loops. The marker loops also
     * use it as their stop threshold: a page that returns fewer items than this ends the loop.
     */
    private static final int DEFAULT_PAGE_SIZE = 500;
    /**
     * Instance id sent with every v3LfClient request made here.
     */
    private static final String DEFAULT_LF_INSTANCE_ID = "default";

    private final DLIInfo dliInfo;
    /**
     * Written only by setTransactionId4UT. When non-empty it is copied onto each SQLJob built
     * afterwards.
     */
    private String transactionId;

    // v3版本OpenAPI客户端
    private volatile DliClient v3DliClient;
    /**
     * Filled lazily by the synchronized getters or injected by the test constructor. Volatile so
     * that a client set by one thread is visible to other threads.
     */
    private volatile LakeFormationClient v3LfClient;

    /**
     * Defaults to SPARK. Its value string is passed as the engine type by the one-argument execute
     * and executeQuery.
     */
    private SqlDialect dialect = SqlDialect.SPARK;

    public DLIClient(DLIInfo dliInfo) {
        this.dliInfo = dliInfo;
    }

    // 仅供UT测试使用
    DLIClient(DLIInfo dliInfo, DliClient v3DliClient, LakeFormationClient v3LfClient) {
        this.dliInfo = dliInfo;
        this.v3DliClient = v3DliClient;
        this.v3LfClient = v3LfClient;
    }

    /**
     * 获取DLI OpenAPI v3的客户端
     */
    public synchronized DliClient getV3DliClient() {
        // Synchronized so that concurrent first calls build only one client; later calls return
        // the cached instance.
        if (v3DliClient == null) {
            v3DliClient = V3ClientUtils.getDliClient(dliInfo);
        }
        return v3DliClient;
    }

    /**
     * 获取LakeFormation OpenAPI v3的客户端
     */
    public synchronized LakeFormationClient getV3LfClient() {
        // Same lazy, synchronized creation as the DLI client, using DLIInfo to build the LF
        // client.
        if (v3LfClient == null) {
            v3LfClient = V3ClientUtils.getLfClient(dliInfo);
        }
        return v3LfClient;
    }

    /**
     * SqlDialect.fromName resolves the name. The result is also passed to SqlUtils through its
     * static setter; SqlUtils is the class that builds the statements run by this client.
     */
    public void setDialect(String dialect) {
        this.dialect = SqlDialect.fromName(dialect);
        SqlUtils.setDialect(this.dialect);
    }

    public List<String> listCatalogs() throws DLIException {
        String exceptionMsg = "Failed to list catalogs";
        // This first call uses limit 1 and serves only to read the total count, which decides how
        // many pages to fetch.
        ListCatalogsResponse resp = ApiTemplate.<ListCatalogsRequest, ListCatalogsResponse>invokeApi(
                () -> getV3DliClient().listCatalogsInvoker(new ListCatalogsRequest().withOffset(0).withLimit(1)),
                exceptionMsg);
        Long totalCount = ApiTemplate.handleResponse(resp.getIsSuccess(), resp::getTotalCount, exceptionMsg);
        List<String> catalogs = new ArrayList<>();
        // Offsets step by the page size. A total of 1201 gives offsets 0, 500 and 1000, so three
        // page requests.
        for (int i = 0; i < totalCount; i += DEFAULT_PAGE_SIZE) {
            // Copied into an effectively final local because the lambda cannot capture the
            // changing loop variable i.
            int offset = i;
            ListCatalogsResponse pageResp = ApiTemplate.<ListCatalogsRequest, ListCatalogsResponse>invokeApi(
                    () -> getV3DliClient().listCatalogsInvoker(
                            new ListCatalogsRequest().withOffset(offset).withLimit(DEFAULT_PAGE_SIZE)), exceptionMsg);
            // Each page goes through handleResponse with its own success flag before its catalog
            // names are appended, so names keep page order.
            catalogs.addAll(ApiTemplate.handleResponse(pageResp.getIsSuccess(),
                    () -> pageResp.getCatalogs().stream().map(Catalog::getName).collect(Collectors.toList()),
                    exceptionMsg));
        }
        return catalogs;
    }

    public void createDatabase(String dbName, String description, String enterpriseProjectId) throws DLIException {
        execute(SqlUtils.genCreateDatabaseSql(dbName, description, enterpriseProjectId));
    }

    /**
     * Runs the describe-database SQL and reads each row as a two-column key/value pair. Only the
     * row keyed "Comment" is used, as the description. Client and name are set even when no rows
     * come back.
     */
    public Database getDatabase(String dbName) throws DLIException {
        ResultSet resultSet = executeQuery(SqlUtils.genGetDatabaseSql(dbName));
        return SqlUtils.resultSetWithClose(resultSet, rs -> {
            Database.DatabaseBuilder dbBuilder = Database.builder().dliClient(this).databaseName(dbName);
            while (rs.hasNext()) {
                Row row = rs.read();
                List<Object> record = row.getRecord();
                // Any row that does not hold exactly two values aborts the read with this message.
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
     * Runs the list SQL with no catalog and the optional pattern. Each row must hold exactly one
     * value, the database name, and names are kept in result order.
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
     * Routes by catalog. The dli path delegates to the SQL listing. The other path asks the
     * v3LfClient using the external catalog name returned by getLfCatalog. The pattern is added
     * only when non-empty, so an empty pattern lists all databases.
     */
    public List<String> listDatabases(String catalogName, String dbPattern) throws DLIException {
        if (isDliCatalog(catalogName)) {
            return listDatabases(dbPattern);
        }
        Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
        if (lfCatInfo.getLeft()) {
            ListDatabaseNamesRequest req = new ListDatabaseNamesRequest().withInstanceId(DEFAULT_LF_INSTANCE_ID)
                    .withCatalogName(lfCatInfo.getRight());
            if (StringUtils.isNotEmpty(dbPattern)) {
                req.withDatabasePattern(dbPattern);
            }
            ListDatabaseNamesResponse resp = ApiTemplate
                    .<ListDatabaseNamesResponse>invokeApi(() -> getV3LfClient().listDatabaseNames(req),
                            "Failed to list databases");
            // Passes a fixed true success flag, so the response body is returned as the name list
            // without a success check.
            return ApiTemplate.handleResponse(true, resp::getBody, null);
        }
        log.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: " + catalogName);
        return Collections.emptyList();
    }

    public List<String> listTables(String dbName) throws DLIException {
        return listTables(dbName, null);
    }

    /**
     * Builds a Database bound to this client and lets it list its own tables, optionally filtered
     * by tblPattern.
     */
    public List<String> listTables(String dbName, String tblPattern) throws DLIException {
        Database db = Database.builder().dliClient(this).databaseName(dbName).build();
        return db.listTables(tblPattern);
    }

    /**
     * Returns database/table pairs. For dli catalogs it lists the matching databases, then runs
     * one table query per database, and tblTypes is ignored. For the other catalog kind,
     * marker-paged table metadata calls cover all matching databases at once.
     */
    public List<TableIdentifier> listTables(String catalogName, String dbPattern, String tblPattern, String[] tblTypes)
            throws DLIException {
        List<TableIdentifier> tblNames = new ArrayList<>();
        if (isDliCatalog(catalogName)) {
            for (String dbName : listDatabases(dbPattern)) {
                tblNames.addAll(listTables(dbName, tblPattern).stream()
                        .map(tblName -> new TableIdentifier(dbName, tblName)).collect(Collectors.toList()));
            }
            return tblNames;
        }
        Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
        if (lfCatInfo.getLeft()) {
            ListTableMetaRequest req =
                    new ListTableMetaRequest().withInstanceId(DEFAULT_LF_INSTANCE_ID)
                            .withCatalogName(lfCatInfo.getRight()).withDatabaseNamePattern(dbPattern)
                            .withTableNamePattern(tblPattern).withLimit(DEFAULT_PAGE_SIZE);
            // Null or empty tblTypes leaves the type filter unset. "TABLE" expands to managed plus
            // external tables, and "VIEW" to virtual plus materialized views. Any other string
            // adds nothing, so {"OTHER"} sends an empty type list.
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
                // Sets the marker only when a previous page supplied one, so the first request
                // goes out without a marker. The request object is reused across pages, so the
                // marker carries over.
                Optional.ofNullable(nextMarker).map(req::withMarker);
                ListTableMetaResponse resp =
                        ApiTemplate.<ListTableMetaResponse>invokeApi(() -> getV3LfClient().listTableMeta(req),
                                "Failed to list tables");
                tblNames.addAll(resp.getTableMetas().stream()
                        .map(tbl -> new TableIdentifier(tbl.getDatabaseName(), tbl.getTableName()))
                        .collect(Collectors.toList()));
                // 判断是否还有下一页
                PagedInfo pagedInfo = resp.getPageInfo();
                nextMarker = pagedInfo.getNextMarker();
                // Another page is fetched only when this one was full. With 1200 matching tables
                // the counts are 500, 500 and 200, and the third page ends the loop.
                hasNext = pagedInfo.getCurrentCount() > 0 && pagedInfo.getCurrentCount() >= DEFAULT_PAGE_SIZE;
            } while (hasNext);
            return tblNames;
        }
        log.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: " + catalogName);
        return Collections.emptyList();
    }

    /**
     * 获取符合dbPattern和tblPattern规则的所有表信息，需要注意！！！！
     * 在dli数据目录上需要逐表获取表详情，
     * 所以本接口的业务的执行耗时可能较长，使用时需注意，费性能的api要尽量避免使用
     *
     * @param catalogName 数据目录的名称
     * @param dbPattern 数据库的名称匹配pattern项
     * @param tblPattern 表的名称匹配pattern项
     * @return 符合dbPattern和tblPattern规则的所有表信息
     * @throws DLIException 业务异常
     */
    public List<Table> listTables(String catalogName, String dbPattern, String tblPattern) throws DLIException {
        // Shortcut: when both patterns are non-empty and contain no '*', they are treated as exact
        // names and the table is fetched directly. For example, dbPattern "sales" with tblPattern
        // "orders" returns a list holding just that table.
        if (isDliCatalog(catalogName)) {
            if (StringUtils.isNotEmpty(dbPattern) && !dbPattern.contains("*") && StringUtils.isNotEmpty(tblPattern)
                    && !tblPattern.contains("*")) {
                Database db = Database.builder().dliClient(this).databaseName(dbPattern).build();
                return Collections.singletonList(db.getTable(tblPattern));
            }
            log.warn("List tables with detail on dli catalog has performance issues, use with caution.");
            List<Table> tables = new ArrayList<>();
            // Otherwise identifiers are listed first and each table is then fetched by its own
            // call, so the cost grows with the number of matches.
            List<TableIdentifier> tblIdentifiers = listTables(catalogName, dbPattern, tblPattern, null);
            for (TableIdentifier tblIdent : tblIdentifiers) {
                Database db =
                        Database.builder().dliClient(this).databaseName(tblIdent.getDatabaseName()).build();
                tables.add(db.getTable(tblIdent.getTableName()));
            }
            return tables;
        }
        Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
        if (lfCatInfo.getLeft()) {
            List<Table> tables = new ArrayList<>();
            // Matching database names are resolved first; tables are then paged per database, each
            // with its own marker loop.
            List<String> dbNames = listDatabases(catalogName, dbPattern);
            for (String dbName : dbNames) {
                ListTablesRequest req = new ListTablesRequest().withInstanceId(DEFAULT_LF_INSTANCE_ID)
                        .withCatalogName(lfCatInfo.getRight())
                        .withDatabaseName(dbName)
                        .withTableNamePattern(tblPattern)
                        .withLimit(DEFAULT_PAGE_SIZE);
                String nextMarker = null;
                boolean hasNext;
                do {
                    Optional.ofNullable(nextMarker).map(req::withMarker);
                    ListTablesResponse resp = ApiTemplate.<ListTablesResponse>invokeApi(
                            () -> getV3LfClient().listTables(req), "Failed to list tables");
                    tables.addAll(resp.getTables().stream().map(tbl -> {
                        // Converts each column's type string to a data type through
                        // SchemaUtils.getDataType.
                        List<Column> columns = tbl.getStorageDescriptor().getColumns().stream()
                                .map(col -> new Column(col.getColumnName(),
                                        SchemaUtils.getDataType(col.getColumnType()), col.getComment()))
                                .collect(Collectors.toList());
                        List<String> names = columns.stream().map(Column::getName).collect(Collectors.toList());
                        List<String> ptColumns = new ArrayList<>();
                        // Partition keys not already among the regular column names are appended
                        // as columns flagged as partitions. A key that repeats a column name is
                        // skipped and does not appear in ptColumns.
                        if (tbl.getPartitionKeys() != null && tbl.getPartitionKeys().size() > 0) {
                            tbl.getPartitionKeys().stream().filter(p -> !names.contains(p.getColumnName()))
                                    .forEach(p -> {
                                        Column c =
                                                new Column(p.getColumnName(),
                                                        SchemaUtils.getDataType(p.getColumnType()),
                                                        p.getComment());
                                        c.setPartitionColumn(true);
                                        columns.add(c);
                                        ptColumns.add(p.getColumnName());
                                    });
                        }
                        // This Database is built without a client. partitionColumns stays null
                        // when the table has no new partition keys, and both times are converted
                        // to epoch milliseconds.
                        return Table.builder().database(Database.builder().databaseName(dbName).build())
                                .tableName(tbl.getTableName()).columns(columns)
                                .partitionColumns(ptColumns.size() > 0 ? ptColumns : null)
                                .createTime(tbl.getCreateTime().toInstant().toEpochMilli())
                                .lastAccessTime(tbl.getLastAccessTime().toInstant().toEpochMilli())
                                .tableType(TableType.fromName(tbl.getTableType().getValue())).build();
                    }).collect(Collectors.toList()));
                    // 判断是否还有下一页
                    PagedInfo pagedInfo = resp.getPageInfo();
                    nextMarker = pagedInfo.getNextMarker();
                    // Same full-page rule as the table metadata loop, applied separately for each
                    // database.
                    hasNext = pagedInfo.getCurrentCount() > 0 && pagedInfo.getCurrentCount() >= DEFAULT_PAGE_SIZE;
                } while (hasNext);
            }
            return tables;
        }
        log.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: " + catalogName);
        return Collections.emptyList();
    }

    /**
     * Builds a Table on a client-bound Database and lets it list its own partition names.
     */
    public List<String> listPartitions(String dbName, String tblName) throws DLIException {
        Database db = Database.builder().dliClient(this).databaseName(dbName).build();
        Table tbl = Table.builder().database(db).tableName(tblName).build();
        return tbl.listPartitions();
    }

    public List<String> listPartitions(String catalogName, String dbName, String tblName) throws DLIException {
        if (isDliCatalog(catalogName)) {
            return listPartitions(dbName, tblName);
        }
        Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
        if (lfCatInfo.getLeft()) {
            // Paged like the table listing: one request object carries the marker, and the loop
            // stops at the first page with fewer than DEFAULT_PAGE_SIZE entries.
            ListPartitionNamesRequest req =
                    new ListPartitionNamesRequest().withInstanceId(DEFAULT_LF_INSTANCE_ID)
                            .withCatalogName(lfCatInfo.getRight()).withDatabaseName(dbName).withTableName(tblName)
                            .withLimit(DEFAULT_PAGE_SIZE);
            String nextMarker = null;
            List<String> partNames = new ArrayList<>();
            boolean hasNext;
            do {
                Optional.ofNullable(nextMarker).map(req::withMarker);
                ListPartitionNamesResponse resp =
                        ApiTemplate.<ListPartitionNamesResponse>invokeApi(() -> getV3LfClient().listPartitionNames(req),
                                "Failed to list partitions");
                partNames.addAll(resp.getPartitionNameList());
                // 判断是否还有下一页
                PagedInfo pagedInfo = resp.getPageInfo();
                nextMarker = pagedInfo.getNextMarker();
                hasNext = pagedInfo.getCurrentCount() > 0 && pagedInfo.getCurrentCount() >= DEFAULT_PAGE_SIZE;
            } while (hasNext);
            return partNames;
        }
        log.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: " + catalogName);
        return Collections.emptyList();
    }

    /**
     * Each row must hold at least one value. Only the first, the function name, is kept, so extra
     * columns are ignored.
     */
    public List<String> listFunctions(String dbName, String funcPattern) throws DLIException {
        ResultSet resultSet = executeQuery(SqlUtils.genListFunctions(dbName, funcPattern));
        return SqlUtils.resultSetWithClose(resultSet, rs -> {
            List<String> funcNames = new ArrayList<>();
            while (rs.hasNext()) {
                Row row = rs.read();
                List<Object> record = row.getRecord();
                SqlUtils.validOrThrow(record.size(), v -> v > 0,
                        "The expected num of data in each row is greater than 0, but get " + record.size());
                funcNames.add(row.getString(0));
            }
            return funcNames;
        });
    }

    /**
     * On the dli path, listDatabases(null, dbPattern) resolves to the SQL listing because a null
     * catalog counts as dli. The other path makes one unpaged listFunctionNames call per matching
     * database and adds the pattern only when non-empty.
     */
    public List<FunctionIdentifier> listFunctions(String catalogName, String dbPattern, String funcPattern)
            throws DLIException {
        if (isDliCatalog(catalogName)) {
            List<FunctionIdentifier> funcNames = new ArrayList<>();
            List<String> dbNames = listDatabases(null, dbPattern);
            for (String dbName : dbNames) {
                funcNames.addAll(listFunctions(dbName, funcPattern).stream()
                        .map(funcName -> toFuncIdentifier(dbName, funcName)).collect(Collectors.toList()));
            }
            return funcNames;
        }

        Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
        if (lfCatInfo.getLeft()) {
            List<FunctionIdentifier> funcNames = new ArrayList<>();
            List<String> dbNames = listDatabases(catalogName, dbPattern);
            for (String dbName : dbNames) {
                ListFunctionNamesRequest req = new ListFunctionNamesRequest().withInstanceId(DEFAULT_LF_INSTANCE_ID)
                        .withCatalogName(lfCatInfo.getRight()).withDatabaseName(dbName);
                if (StringUtils.isNotEmpty(funcPattern)) {
                    req.withFunctionPattern(funcPattern);
                }
                ListFunctionNamesResponse resp =
                        ApiTemplate.<ListFunctionNamesResponse>invokeApi(() -> getV3LfClient().listFunctionNames(req),
                                "Failed to list functions");
                funcNames.addAll(resp.getBody().stream()
                        .map(funcName -> toFuncIdentifier(dbName, funcName)).collect(Collectors.toList()));
            }
            return funcNames;
        }
        log.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: " + catalogName);
        return Collections.emptyList();
    }

    /**
     * Splits on dots. "db1.f1" yields function f1 in dbName, or in db1 when dbName is null. A name
     * with no dot, or with more than one dot, is kept whole through the single-name constructor.
     */
    private FunctionIdentifier toFuncIdentifier(String dbName, String funcName) {
        String[] funNameArr = funcName.split("\\.");
        if (funNameArr.length == 2) {
            // lakeformation funcNames由dbName.funcName构成，若pattern没指定dbName需要拆分出来
            return new FunctionIdentifier(dbName != null ? dbName : funNameArr[0], funNameArr[1]);
        }
        return new FunctionIdentifier(funcName);
    }

    /**
     * Null, empty or any casing of "dli" (such as "DLI") counts as the dli catalog. Locale.ROOT
     * keeps the lowercasing independent of the default locale.
     */
    private boolean isDliCatalog(String catalogName) {
        return StringUtils.isEmpty(catalogName) || "dli".equals(catalogName.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns (true, external catalog name) only when the catalog's parameters give type
     * "lakeformation". A missing type defaults to empty and yields (false, null).
     */
    private Pair<Boolean, String> getLfCatalog(String catalogName) throws DLIException {
        try {
            ShowCatalogResponse resp = ApiTemplate
                    .<ShowCatalogRequest, ShowCatalogResponse>invokeApi(
                            () -> getV3DliClient().showCatalogInvoker(new ShowCatalogRequest().withCatalogName(catalogName)),
                            "Failed to get catalog by name: " + catalogName);
            Map<String, String> params = resp.getParameters();
            String catalogType = params.getOrDefault("type", "");
            if (StringUtils.isNotEmpty(catalogType) && "lakeformation".equals(catalogType)) {
                return ImmutablePair.of(true, params.get("external_catalog_name"));
            } else {
                return ImmutablePair.of(false, null);
            }
        } catch (DLIException e) {
            // A 404 means no such catalog and becomes (false, null), so callers log a warning and
            // return empty. Any other error is rethrown.
            if (e.getStatusCode() == 404) {
                return ImmutablePair.of(false, null);
            }
            throw e;
        }
    }

    public void execute(String sql) throws DLIException {
        execute(sql, dialect.getValue());
    }

    /**
     * Submits the job without reading results. The dialect string becomes the job's engine type.
     */
    public void execute(String sql, String dialect) throws DLIException {
        getSqlJob(sql, dialect).submit();
    }

    public ResultSet executeQuery(String sql) throws DLIException {
        return executeQuery(sql, dialect.getValue());
    }

    /**
     * submitQuery returns a ResultSet for the caller to consume. The SQL-based readers in this
     * class pass it to SqlUtils.resultSetWithClose together with their row-mapping lambda.
     */
    public ResultSet executeQuery(String sql, String dialect) throws DLIException {
        return getSqlJob(sql, dialect).submitQuery();
    }

    /**
     * Each call builds a fresh SQLJob that reuses the cached client from getV3DliClient, so a
     * client is created at most once per DLIClient.
     */
    private SQLJob getSqlJob(String sql, String dialect) {
        SQLJob sqlJob = new SQLJob(dliInfo, sql);
        sqlJob.setV3DliClient(getV3DliClient());
        sqlJob.setEngineType(dialect);
        // 设置transactionId
        if (StringUtils.isNotEmpty(transactionId)) {
            // The id is attached only when non-empty; otherwise the job's transaction id is left
            // unset here.
            sqlJob.setTransactionId(transactionId);
        }
        return sqlJob;
    }

    /**
     * Package-private setter. The id applies only to jobs built after it is set.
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
