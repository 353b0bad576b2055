/*
 * Migrates database and table metadata fetched by a subclass into CREATE DATABASE and CREATE TABLE
 * statements for DLI, plus optional data-source tables that point back at the source project. exc
 * drives a run: parseParam, then checkParam, then fetchMeInfos, then excAllMetaInfos, which walks
 * each project and database. It appends every statement to output files under a per-run folder
 * and, when the parameters ask for it, submits the statement through a lazily created SQL client.
 * Without a start time every table is created; with one, only new or modified tables are handled,
 * and modified ones are dropped first. When the table-failed-skip property is on, failing tables
 * are collected in the failed* maps, written to error files after each database and logged at the
 * end.
 */
package com.huawei.dli.migration.mc.meta.executor;

import com.huawei.dli.migration.mc.meta.dto.CmdOption;
import com.huawei.dli.migration.mc.meta.dto.DBColumnInfo;
import com.huawei.dli.migration.mc.meta.dto.DBMetaInfo;
import com.huawei.dli.migration.mc.meta.dto.DBMetaInfos;
import com.huawei.dli.migration.mc.meta.dto.DBTableMetaInfo;
import com.huawei.dli.migration.mc.meta.dto.DMConstant;
import com.huawei.dli.migration.mc.meta.dto.DMParamDto;
import com.huawei.dli.migration.mc.meta.dto.EnumDMOperateType;
import com.huawei.dli.migration.mc.meta.dto.EnumTableFormat;
import com.huawei.dli.migration.mc.meta.dto.EnumTableType;
import com.huawei.dli.migration.mc.meta.exception.ChecksInvalidateParamException;
import com.huawei.dli.migration.mc.meta.utils.Checks;
import com.huawei.dli.migration.mc.meta.utils.DliSubmitSqlClient;
import com.huawei.dli.migration.mc.meta.utils.PropertyUtils;
import com.huawei.dli.sdk.authentication.AuthenticationMode;
import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.exception.DLIException;
import com.obs.services.ObsClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataMigrate<T extends DMParamDto> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDataMigrate.class);

    /**
     * Matches, case-insensitively and over the whole text, a CREATE [OR REPLACE] VIEW [IF NOT
     * EXISTS] statement whose view name, bare or as db.name, is followed by a parenthesised part
     * holding an '@'. checkSkip rejects views whose text matches. The lazy middle part does not
     * cross line breaks, so checkSkip turns them into spaces before matching.
     */
    protected static final String VIEW_PATTERN =
        "(?i)^(\\s*create\\s{0,5}(or\\s{0,5}replace\\s{0,5}){0,1}view\\s{0,5}(if\\s{0,5}not\\s{0,5}exists\\s{0,5}){0,1}(\\w+?|\\w+?\\.\\w+?)\\s{0,5}\\(.*?@.+?\\)[\\w|\\W]*)$";

    /**
     * Encoding of every SQL file and error file written by this class.
     */
    private static final String FILE_ENCODING = "utf-8";

    /**
     * Names of tables whose DDL failed, keyed by the table's own database name; filled by
     * putFailedTBs and logged by printFailedExecuteInfo.
     */
    private final Map<String, List<String>> failedTBS = new HashMap<>();

    /**
     * DLI DDL of the failed tables, with the same keys and order as failedTBS, so the nth name
     * matches the nth statement; written to the tableError files.
     */
    private final Map<String, List<String>> failedTBSqlS = new HashMap<>();

    /**
     * Data-source DDL of the failed tables, keyed by dataKey() + "_" + database, e.g. "mc_sales"
     * for data key "mc" and database "sales".
     */
    private final Map<String, List<String>> failedMCTBSqlS = new HashMap<>();

    /**
     * Names of failed views, keyed by database name.
     */
    private final Map<String, List<String>> failedViewNames = new HashMap<>();

    /**
     * Original texts of the failed views, in the same order as failedViewNames; written to the
     * viewError files.
     */
    private final Map<String, List<String>> failedViewTexts = new HashMap<>();

    /**
     * Protected so subclasses can record objects here; this class only logs these entries and
     * writes them to the tableOrViewError files.
     */
    protected final Map<String, List<String>> failedOtherNames = new HashMap<>();

    /**
     * Set by exc from parseParam and read by almost every method, so those methods need exc (or
     * setDmParamDto) to have run first.
     */
    private T dmParamDto;

    private String[] args;

    private Date exeTime;

    private DliSubmitSqlClient dliClient;

    private ObsClient obsClient;

    /**
     * exeTime is fixed here, so every sqlDir call in one run names the same folder, and
     * checkParam's default end time is the moment the object was built.
     */
    public AbstractDataMigrate(String[] args) {
        this.args = args;
        this.exeTime = new Date();
    }

    /**
     * Called first by exc; its result becomes dmParamDto and carries every run parameter read
     * below.
     */
    protected abstract T parseParam() throws Exception;

    /**
     * create table format in datasource table
     * 
     * @return
     */
    protected abstract String dataSourceTableFormat();

    /**
     * database key, eg: mc
     *
     * @return
     */
    protected abstract String dataKey();

    /**
     * fetch all metadata info
     * 
     * @return
     */
    protected abstract List<DBMetaInfos> fetchMeInfos();

    /**
     * run the metadata migration and report the failed tables and views
     * 
     * @throws Exception
     */
    public void exc() throws Exception {
        // parseParam must run before checkParam, which validates the returned DTO and may fill in
        // its end time.
        this.dmParamDto = parseParam();

        checkParam();

        List<DBMetaInfos> dbMetaInfos = fetchMeInfos();

        // A single failing table either aborts the run here or, when table failures are skipped,
        // is only collected for the reports.
        excAllMetaInfos(dbMetaInfos);

        printFailedExecuteInfo();
    }

    /**
     * command line options
     * 
     * @return
     */
    public Options cmdOpts() {
        // Can be called before exc; paramDtoClass then falls back to DMParamDto, so only that
        // class's annotated fields become options.
        Options options = new Options();

        List<Field> fields =
            FieldUtils.getFieldsListWithAnnotation(paramDtoClass(), CmdOption.class);

        if (CollectionUtils.isEmpty(fields)) {
            return options;
        }

        // Each option's long name is the field name, and its other settings come from the field's
        // CmdOption annotation.
        List<Pair<String, CmdOption>> cmdOptionPairs =
            fields.stream().map(p -> new ImmutablePair<>(p.getName(), p.getAnnotation(CmdOption.class)))
                .collect(Collectors.toList());

        // Options are added in ascending order() of their annotations, not in field declaration
        // order.
        cmdOptionPairs.sort(Comparator.comparing(p -> p.getRight().order()));

        for (Pair<String, CmdOption> cmdOptionPair : cmdOptionPairs) {
            // A blank argName is passed as null, so no argument name is set on the option.
            options.addOption(Option.builder().longOpt(cmdOptionPair.getLeft()).hasArg(cmdOptionPair.getRight().hasArgs())
                .argName(StringUtils.isNotBlank(cmdOptionPair.getRight().argName()) ? cmdOptionPair.getRight().argName() : null)
                .desc(cmdOptionPair.getRight().desc()).required(cmdOptionPair.getRight().require()).build());
        }

        // -h/--help is added after the annotated options; when there are none, the method has
        // already returned an empty set without it.
        options.addOption(Option.builder("h").longOpt("help").desc("Show this help message and exit.").build());

        return options;

    }

    protected void excAllMetaInfos(List<DBMetaInfos> metaInfos) throws IOException, DLIException {
        Iterator<DBMetaInfos> projects = metaInfos.iterator();

        // Computed once per call and stable for the whole run, because exeTime never changes;
        // every file of the run lands in one folder.
        String sqlDirName = sqlDir();

        long start = System.currentTimeMillis();
        logger.info("start execute data migrate");

        while (projects.hasNext()) {
            DBMetaInfos project = projects.next();

            logger.info("[projectId={}]start execute sql in project", project.getProjectId());

            Iterator<DBMetaInfo> dbs = project.iterator();

            while (dbs.hasNext()) {
                DBMetaInfo db = dbs.next();

                logger.info("[dbName={}]start execute sql in db", db.getName());

                // fileName keeps a "%s" slot, filled with "" for DLI files or with dataKey()+"_"
                // for data-source files. For database "sales" and data key "mc" this gives "sales"
                // and "mc_sales", or "p1_sales" and "p1_mc_sales" when projectEqualDB() is false
                // and the project id is "p1".
                String fileName = (!projectEqualDB() && StringUtils.isNotBlank(project.getProjectId()))
                    ? project.getProjectId() + "_%s" + db.getName() : "%s" + db.getName();

                String outputPath = PropertyUtils.getAbsMCOutputPath();

                // No start time means a full run: the database DDL and then every table's DDL go
                // to the ALL-type files.
                if (dmParamDto.getStartTime() == null) {
                    String dliPath = String.format(DMConstant.OUT_PATH_FORMAT, outputPath, sqlDirName,
                        EnumDMOperateType.ALL.getKey(), "", String.format(fileName, ""));

                    String dataSourcePath = String.format(DMConstant.OUT_PATH_FORMAT, outputPath, sqlDirName,
                        EnumDMOperateType.ALL.getKey(), dataKey(), String.format(fileName, (dataKey() + "_")));

                    // The database statement is written and submitted before any table statement,
                    // so the tables can be created inside it.
                    excNewDB(db, new File(dliPath), new File(dataSourcePath));

                    Iterator<DBTableMetaInfo> tables = db.iterator(EnumDMOperateType.ALL);

                    while (tables.hasNext()) {
                        DBTableMetaInfo table = tables.next();
                        excNewTable(project, db, table, new File(dliPath), new File(dataSourcePath));
                    }

                } else {
                    // Incremental run: only tables tagged NEWTABLE or MODIFYTABLE are visited, and
                    // no database statement is emitted. Each table goes to files under its own
                    // operate-type key, so new and changed tables land in separate folders.
                    Iterator<DBTableMetaInfo> tables = db.iterator(Arrays.asList(EnumDMOperateType.MODIFYTABLE, EnumDMOperateType.NEWTABLE));

                    while (tables.hasNext()) {
                        DBTableMetaInfo table = tables.next();

                        String dliPath = String.format(DMConstant.OUT_PATH_FORMAT, outputPath, sqlDirName,
                            table.getOperateType().getKey(), "", String.format(fileName, "")); 

                        String dataSourcePath = String.format(DMConstant.OUT_PATH_FORMAT, outputPath, sqlDirName,
                            table.getOperateType().getKey(), dataKey(), String.format(fileName, (dataKey() + "_")));

                        if (EnumDMOperateType.NEWTABLE.equals(table.getOperateType())) {
                            excNewTable(project, db, table, new File(dliPath), new File(dataSourcePath));
                        } else {
                            excChangeTable(project, db, table, new File(dliPath), new File(dataSourcePath));
                        }
                    }
                }
                logger.info("[dbName={}]end execute sql in db", db.getName());

                // Error files are written after each database, from whatever failures have been
                // collected under that database name.
                writeFailedExecuteInfo(project, db);
            }
            logger.info("[projectId={}]end execute sql in project", project.getProjectId());
        }
        logger.info("[costTime={}]start execute data migrate", (System.currentTimeMillis() - start));

    }

    protected void excNewDB(DBMetaInfo db, File dliFile, File dataSourceFile)
            throws IOException, DLIException {
        long start = System.currentTimeMillis();
        logger.info("[dbName={}]start execute databasesql", db.getName());

        // The database comment is escaped, and the COMMENT clause is added only when the comment
        // is not blank; see dataBaseSql.
        String dbSql = dataBaseSql(db.getName(), db.getComment());

        // Appended, so each file collects the database statement followed by the statements of its
        // tables.
        FileUtils.write(dliFile, dbSql, FILE_ENCODING, true);

        if (dmParamDto.isCreateNew()) {
            // Submission is gated by createNew; with it off, the run only produces files.
            comDLIClient().submitSparkSql(dbSql);
        }

        if (dmParamDto.isCreateSource()) {
            // The data-source copy of the database is named dataKey()+"_"+name, e.g. "mc_sales",
            // which is the database dbSql targets for data-source tables.
            String dataSourceSql = dataBaseSql((dataKey() + "_" + db.getName()), db.getComment());

            FileUtils.write(dataSourceFile, dataSourceSql, FILE_ENCODING, true);

            if (dmParamDto.isCreateNew()) {
                comDLIClient().submitSparkSql(dataSourceSql);
            }
        }

        logger.info("[dbName={}, costTime={}]end execute databasesql", db.getName(),
            (System.currentTimeMillis() - start));

    }

    protected void excNewTable(DBMetaInfos dbMetaInfos, DBMetaInfo db, DBTableMetaInfo table, File dliFile,
        File dataSourceFile) throws IOException, DLIException {
        try {

            // checkSkip may return true to leave the table out, or fail with a check error that
            // falls into the catch below.
            if (checkSkip(dbMetaInfos, db, table)) {
                return;
            }

            long start = System.currentTimeMillis();

            // A view keeps its source text unchanged; a table gets DLI DDL from dbSql, which needs
            // no project id for the DLI side.
            String dliSql = table.isVirtualView() ? (table.getViewText() + DMConstant.LINE_SEPARATOR) : dbSql(null, db.getName(), table, false);

            FileUtils.write(dliFile, dliSql, FILE_ENCODING, true);

            if (dmParamDto.isCreateNew()) {
                if (table.isVirtualView()) {
                    // View text is submitted together with the database name, while table DDL
                    // already names `db`.`table` itself.
                    comDLIClient().submitSparkSql(dliSql, db.getName());
                } else {
                    comDLIClient().submitSparkSql(dliSql);
                }
            }

            // Data-source tables are made only for plain tables: views never get one, and tables
            // the source marks as external only produce a warning.
            if (dmParamDto.isCreateSource() && !table.isVirtualView()) {
                if (!table.isExternalTable()) {
                    // The project id comes from the project level when projectEqualDB() is false
                    // and the project has one, otherwise from the database; dbSql requires it for
                    // data-source tables.
                    String dataSourceSql = dbSql(
                        (!projectEqualDB() && StringUtils.isNotBlank(dbMetaInfos.getProjectId()))
                            ? dbMetaInfos.getProjectId() : db.getProjectId(),
                        db.getName(), table, true);
                    FileUtils.write(dataSourceFile, dataSourceSql, FILE_ENCODING, true);

                    if (dmParamDto.isCreateNew()) {
                        comDLIClient().submitSparkSql(dataSourceSql);
                    }
                } else {
                    logger.warn("the table[{}] is external table in odps, so not generate datasource table in dli",
                        table.getName());
                }
            }

            logger.info("[table={}, costTime={}]end execute new table sql", table.getName(),
                (System.currentTimeMillis() - start));
        } catch (Exception e) {
            // With table-failed-skip off, the first failing table stops the whole run; with it on,
            // the table is recorded and the loop moves on.
            if (!PropertyUtils.isTableFailedSkip()) {
                logger.error("[tableName={}]execute table failed", table.getName());
                throw e;
            }

            putFailedTBs(dbMetaInfos, db, table);
            logger.error(String.format("[tableName=%s]execute table failed", table.getName()), e);
        }
    }

    protected void excChangeTable(DBMetaInfos dbMetaInfos, DBMetaInfo db, DBTableMetaInfo table,
        File dliFile, File dataSourceFile)
            throws IOException, DLIException {
        try {
            if (checkSkip(dbMetaInfos, db, table)) {
                return;
            }

            long start = System.currentTimeMillis();

            String dliSql = table.isVirtualView() ? (table.getViewText() + DMConstant.LINE_SEPARATOR) : dbSql(null, db.getName(), table, false);

            // Only the new DDL is written to the file; the DROP statements are submitted but never
            // written.
            FileUtils.write(dliFile, dliSql, FILE_ENCODING, true);

            if (dmParamDto.isCreateChange()) {
                // Dropping first is needed because dbSql emits CREATE TABLE IF NOT EXISTS, which
                // would otherwise keep the old definition in place.
                comDLIClient().submitSparkSql(deleteDBSql(db.getName(), table, false));

                // View text goes with the database name, as in excNewTable.
                comDLIClient().submitSparkSql(dliSql, table.isVirtualView() ? db.getName() : null);
            }

            // External tables and views get no data-source table here, and unlike excNewTable no
            // warning is logged.
            if (dmParamDto.isCreateSource() && !table.isExternalTable() && !table.isVirtualView()) {
                String dataSourceSql = dbSql(
                    (!projectEqualDB() && StringUtils.isNotBlank(dbMetaInfos.getProjectId()))
                        ? dbMetaInfos.getProjectId() : db.getProjectId(),
                    db.getName(), table, true);
                FileUtils.write(dataSourceFile, dataSourceSql, FILE_ENCODING, true);

                if (dmParamDto.isCreateChange()) {
                    // The data-source table is dropped from the prefixed database (isDBSource
                    // true) before it is created again.
                    comDLIClient().submitSparkSql(deleteDBSql(db.getName(), table, true));

                    comDLIClient().submitSparkSql(dataSourceSql);
                }
            }

            logger.info("[table={}, costTime={}]end execute change table sql", table.getName(),
                (System.currentTimeMillis() - start));
        } catch (Exception e) {
            // Same rule as in excNewTable: rethrow unless table failures are skipped.
            if (!PropertyUtils.isTableFailedSkip()) {
                logger.error("[table={}]execute table failed)", table.getName());
                throw e;
            }

            putFailedTBs(dbMetaInfos, db, table);
            logger.error(String.format("[table=%s]execute table failed)", table.getName()), e);
        }

    }

    protected String dataBaseSql(String database, String comment) {
        // e.g. ("sales", "it's") gives CREATE DATABASE IF NOT EXISTS sales COMMENT 'it\'s';
        // followed by a line separator, and a blank comment leaves out the COMMENT clause.
        return String.format("CREATE DATABASE IF NOT EXISTS %s%s;", database,
            StringUtils.isNotBlank(comment) ? (String.format(" COMMENT '%s'", escapeComment(comment))) : "")
            + DMConstant.LINE_SEPARATOR;
    }

    protected String options(boolean isDBSource, String projectId, String database, DBTableMetaInfo table) {
        // Data-source tables get connection options to the source project; DLI tables get a
        // storage path clause or nothing.
        return isDBSource ? datasourceOptions(projectId, table.getName(), table.getPartitionColumns())
            : dliOptions(database, table.getName());
    }

    protected String dliOptions(String dataBaseName, String tableName) {
        // A missing or unknown table type counts as MANAGED through the default, and managed
        // tables get no path at all.
        if (EnumTableType.MANAGED
            .equals(EnumTableType.of(dmParamDto.getTblType(), EnumTableType.MANAGED))) {
            return "";
        }

        // The path is tblPath, a slash only when tblPath lacks a trailing one, then database +
        // ".db/" + table; e.g. base ".../wh", database "sales" and table "t" give
        // ".../wh/sales.db/t".
        StringBuilder path = new StringBuilder(dmParamDto.getTblPath());

        if (!StringUtils.endsWith(dmParamDto.getTblPath(), "/")) {
            path.append("/");
        }

        path.append(dataBaseName).append(".db/").append(tableName);

        // When enabled, an empty marker object for the location is put before the clause is
        // returned, and so before the DDL is submitted.
        createObsDir(path.toString());

        // The datasource property switches between datasource-style OPTIONS(path ...) and
        // Hive-style LOCATION syntax; isOutTableHive reads the same property, so the two always
        // agree.
        if (PropertyUtils.isOutTableDatasource()) {
            return String.format(" OPTIONS(path  \"%s\")", path.toString());
        } else {
            return String.format(" LOCATION '%s'", path.toString());
        }

    }

    protected void createObsDir(String path) {
        if (dmParamDto.getCreateObsDir()
            && EnumTableType.EXTERNAL.getKey().equalsIgnoreCase(dmParamDto.getTblType())) {
            // Drops the first six characters, a scheme prefix of that length, and splits the rest
            // at its first slash. A remainder "bkt/wh/sales.db/t" gives bucket "bkt" and an empty
            // object "wh/sales.db/t/"; with no slash there is one part and nothing is created.
            String[] paths = StringUtils.split(StringUtils.substring(path, 6), "/", 2);
            if (paths.length == 2) {
                comObsClient().putObject(paths[0], paths[1] + "/",
                    new ByteArrayInputStream(new byte[0]));
            }
        }
    }

    protected String datasourceOptions(String projectId, String table, List<String> partitionColumns) {
        // Both values are required; Checks.check fails the table when either is empty.
        Checks.check(projectId, "the projectId can't be empty");
        Checks.check(table, "the table can't be empty");
        List<String> lines = new ArrayList<>();
        // Clauses start with the endpoint and are joined with SQL_LINE_SEPARATOR; the closing
        // parenthesis goes on its own line after LINE_SEPARATOR.
        lines.add(String.format(" OPTIONS(endpoint \"%s\"", PropertyUtils.getMCEndpoint()));

        if (StringUtils.isNotBlank(PropertyUtils.getMCTunnelEndpoint())) {
            lines.add(String.format("tunnelEndpoint \"%s\"", PropertyUtils.getMCTunnelEndpoint()));
        }

        lines.add(String.format("project \"%s\"", projectId));
        lines.add(String.format("table \"%s\"", (table)));

        List<String> auths = new ArrayList<>();
        // The access-id-key property chooses between a plain access id and key pair, or a single
        // auth value sent with encryption "true".
        if (PropertyUtils.getMCAccessIdKeyEnable()) {
            auths.add(String.format("accessId \"%s\"", PropertyUtils.getMCAK()));
            auths.add(String.format("accessKey \"%s\"", PropertyUtils.getMCSK()));
        } else {
            auths.add(String.format("akskauth \"%s\"", PropertyUtils.getDataSourceAuth()));
            auths.add(String.format("encryption \"%s\"", "true"));
        }

        lines.addAll(auths);

        // Partition options appear only for partitioned tables, with names comma-joined, e.g.
        // "dt,hr", plus the records-per-task setting.
        if (CollectionUtils.isNotEmpty(partitionColumns)) {
            lines.add(String.format("partitionColumn \"%s\"", StringUtils.join(partitionColumns, ",")));
            lines.add(String.format("%s \"%d\"", "recordsPerTask",
                PropertyUtils.getRecordsPerTask()));
        }

        // The datetime mapping type is always the last clause.
        lines.add(String.format("%s \"%s\"", "datetimeMappingType",
            PropertyUtils.getDatetimeMappingType()));

        return StringUtils.join(lines, DMConstant.SQL_LINE_SEPARATOR) + DMConstant.LINE_SEPARATOR + ")";
    }

    protected String partition(DBTableMetaInfo table, boolean isDBSource) {
        // Only a Hive-style DLI table declares partition columns with types and comments, e.g.
        // PARTITIONED BY(dt string COMMENT 'day'); data-source and datasource-style tables list
        // names only, e.g. PARTITIONED BY(dt,hr).
        if (!isDBSource && isOutTableHive()) {
            List<DBColumnInfo> partitionColumns = table.getPartitionColumnTypes();

            // This list comes from getPartitionColumnTypes, not from the getPartitionColumns list
            // that dbSql checks, so an empty list here still yields no clause.
            if (CollectionUtils.isEmpty(partitionColumns)) {
                return "";
            }

            List<String> partitions = new ArrayList<>();

            for (DBColumnInfo column : partitionColumns) {
                StringBuilder item =
                    new StringBuilder(column.getName()).append(" ").append(column.getType());

                if (StringUtils.isNotEmpty(column.getComment())) {
                    item.append(" COMMENT ").append("'").append(escapeComment(column.getComment())).append("'");
                }

                partitions.add(item.toString());
            }

            return String.format("PARTITIONED BY(%s)", StringUtils.join(partitions, ","));
        } else {

            if (CollectionUtils.isEmpty(table.getPartitionColumns())) {
                return "";
            }

            return String.format("PARTITIONED BY(%s)",
                StringUtils.join(table.getPartitionColumns(), ","));

        }

    }

    /**
     * check if table should skip execute
     *
     * @param dbMetaInfos
     * @param db
     * @param table
     * @return
     */
    private boolean checkSkip(DBMetaInfos dbMetaInfos, DBMetaInfo db, DBTableMetaInfo table) {
        // The rules run in order. Just-view mode skips every table, then just-Chinese mode skips
        // views and any table without a Chinese column name; neither skip is recorded as a
        // failure.
        if (!table.isVirtualView() && PropertyUtils.isJustViewTable()) {
            return true;
        }

        if (PropertyUtils.isJustExecuteChineseTable()
            && (table.isVirtualView() || !checkColumnContainChinese(table.getColumns()))) {
            return true;
        }

        logger.info("[table={}]start execute new table sql", table.getName());

        String dliSql = table.isVirtualView() ? (table.getViewText())
            : dbSql(null, db.getName(), table, false);
        // Tabs become spaces and the text is trimmed before the view test.
        String patternString = dliSql.replaceAll("\t", " ").trim();
        
        // Only views are tested, with their line breaks flattened to spaces so VIEW_PATTERN's
        // middle part can span them.
        if(table.isVirtualView() && (Pattern.matches(VIEW_PATTERN, patternString.replaceAll("\r\n|\r|\n|\n\r", " ")))) {
        	logger.error("not support this view create grammer : " + table.getViewText()); 
        	// Checks.check(false, ...) always fails, so a matching view goes to the caller's catch
        	// and, when failures are skipped, into the view failure lists.
        	Checks.check(false, "not support this view create grammer : " + table.getViewText());
        }

        // The Chinese-column skip applies only when just-Chinese mode is off; the table is
        // recorded as failed, so its DDL still reaches the tableError files.
        if (!table.isVirtualView() && !PropertyUtils.isJustExecuteChineseTable()
            && PropertyUtils.isChineseTableSkip()
            && checkColumnContainChinese(table.getColumns())) {
            logger.warn("[table={}]table contains chinese column name , so skip",
                table.getName());

            putFailedTBs(dbMetaInfos, db, table);

            return true;
        }

        return false;
    }

    private String tblProperties(boolean isDBSource) {
        // Data-source tables never get table properties.
        if (isDBSource) {
            return "";
        }

        String compressionStyle = PropertyUtils.getCompressionStyle();

        if (StringUtils.isEmpty(compressionStyle)) {
            return "";
        }

        // An unset format defaults to PARQUET, the same default dliTableFormat uses, so the
        // properties match the format clause of the same DDL.
        EnumTableFormat format = EnumTableFormat.of(dmParamDto.getTblFormat(), EnumTableFormat.PARQUET);

        // A compression style the format does not accept fails the table instead of being silently
        // left out.
        Checks.check(format.checkCompressionStyle(compressionStyle),
            String.format("[tableFormat=%s,compressionStyle=%s]invalid compressionStyle in config",
                format.getKey(), compressionStyle));

        String wholeProperty = format.compCompressionStyle(compressionStyle);

        if (StringUtils.isEmpty(wholeProperty)) {
            return "";
        }

        return String.format("TBLPROPERTIES(%s)", wholeProperty);
    }

    protected String dbSql(String projectId, String database, DBTableMetaInfo table, boolean isDBSource) {
        // Column types come in the data-source/datasource form, except for a Hive-style DLI table.
        Map<String, String> columnTypes = table.getColumnTypes(isDBSource || !isOutTableHive());

        Map<String, String> columnComments = table.getColumnComments();

        // An empty column map or database name fails the table before any text is built.
        Checks.check(columnTypes, "the columnType can't be empty");
        Checks.check(database, "the database can't be empty");

        if (isDBSource) {
            Checks.check(projectId, "the projectId can't be empty");
        }

        List<String> columns = new ArrayList<>();
        // Columns follow the map's iteration order; a comment is added only when one exists for
        // that column name, e.g. id bigint COMMENT 'key'.
        for (Map.Entry<String, String> columnType : columnTypes.entrySet()) {
            StringBuilder columnSql = new StringBuilder(columnType.getKey()).append(" ")
                .append(columnType.getValue());
            if (MapUtils.isNotEmpty(columnComments) && columnComments.containsKey(columnType.getKey())) {
                columnSql.append(" COMMENT ").append("'").append(escapeComment(columnComments.get(columnType.getKey())))
                    .append("'");
            }

            columns.add(columnSql.toString());

        }

        // For a data-source table of database "sales" with data key "mc", the header is CREATE
        // TABLE IF NOT EXISTS `mc_sales`.`t`(. The closing line holds the format and the OPTIONS
        // or LOCATION clause.
        List<String> lines = new ArrayList<>(Arrays.asList(
            String.format("CREATE TABLE IF NOT EXISTS `%s`.`%s`(",
                (isDBSource ? (dataKey() + "_" + database) : database), table.getName()),
            StringUtils.join(columns, DMConstant.SQL_LINE_SEPARATOR),
            ")" + " " + tableFormat(isDBSource) + (options(isDBSource, projectId, database, table))));

        // Partition, comment and properties follow on separate lines in that order, and the
        // statement ends with ";" and a line separator.
        if (CollectionUtils.isNotEmpty(table.getPartitionColumns())) {
            lines.add(partition(table, isDBSource));
        }

        if (StringUtils.isNotBlank(table.getComment())) {
            lines.add("COMMENT '" + escapeComment(table.getComment()) + "'");
        }

        String tblProperties = tblProperties(isDBSource);

        if (StringUtils.isNotBlank(tblProperties)) {
            lines.add(tblProperties);
        }

        return StringUtils.join(lines, DMConstant.LINE_SEPARATOR) + ";" + DMConstant.LINE_SEPARATOR;
    }

    /**
     * A comment as the text of a '...' literal of the DDL: a backslash or a quote in it is escaped
     * with a backslash, e.g. it's gives it\'s.
     */
    private static String escapeComment(String comment) {
        return comment.replace("\\", "\\\\").replace("'", "\\'");
    }

    protected String sqlDir() {
        // The folder is the run time, then "@sales@t" when a table is given, "@sales" for a
        // database only, or "@" + owner for an owner only; the table case takes precedence.
        String folderName = DateFormatUtils.format(exeTime, DMConstant.OUT_FILE_PATH_TIME);

        if (StringUtils.isNotEmpty(dmParamDto.getTblName())) {
            return folderName + "@" + dmParamDto.getDbName() + "@" + dmParamDto.getTblName();

        } else if (StringUtils.isNotEmpty(dmParamDto.getDbName())) {
            return folderName + "@" + dmParamDto.getDbName();
        } else if (StringUtils.isNotEmpty(dmParamDto.getOwner())) {
            return folderName + "@" + dmParamDto.getOwner();
        }

        return folderName;

    }

    protected String deleteDBSql(String database, DBTableMetaInfo table, boolean isDBSource) {
        // Views are always dropped from the plain database; tables are dropped from
        // dataKey()+"_"+database when isDBSource is true.
        if (!table.isVirtualView()) {
            String sql = "DROP TABLE IF EXISTS `%s`.`%s`;";

            return String.format(sql, isDBSource ? dataKey() + "_" + database : database,
                table.getName());
        } else {
            String sql = "DROP VIEW IF EXISTS `%s`.`%s`;";
            return String.format(sql, database, table.getName());
        }

    }

    protected EnumDMOperateType checkTime(Date metaCreateTime, Date metaUpdateTime) {

        // With start S and end E, both inclusive: created before S and updated within [S,E] gives
        // MODIFYTABLE, and created within [S,E] gives NEWTABLE. Anything else, including a missing
        // update time or end time, gives INVALID.
        if (dmParamDto.getStartTime() == null) {
            return EnumDMOperateType.ALL;
        }

        if (metaCreateTime.compareTo(dmParamDto.getStartTime()) < 0 && metaUpdateTime != null
            && metaUpdateTime.compareTo(dmParamDto.getStartTime()) >= 0
            && dmParamDto.getEndTime() != null
            && metaUpdateTime.compareTo(dmParamDto.getEndTime()) <= 0) {
            return EnumDMOperateType.MODIFYTABLE;

        }

        if (metaCreateTime.compareTo(dmParamDto.getStartTime()) >= 0
            && dmParamDto.getEndTime() != null
            && metaCreateTime.compareTo(dmParamDto.getEndTime()) <= 0) {

            return EnumDMOperateType.NEWTABLE;

        }

        return EnumDMOperateType.INVALID;
    }

    protected boolean checkParam() {
        // The output path must be configured before the DTO itself is verified.
        Checks.check(PropertyUtils.getMCOutputPath(), "the mcOutputPath can't be empty, please config");
        boolean result = dmParamDto.verifyParam();

        // A start time with no end time means "up to when this object was built" (exeTime).
        if (result && dmParamDto.getStartTime() != null && dmParamDto.getEndTime() == null) {
            dmParamDto.setEndTime(exeTime);
        }

        return result;
    }

    protected boolean projectEqualDB() {
        // Subclasses return false to prefix file names with the project id and to take the
        // data-source project from the project level.
        return true;
    }

    protected void printFailedExecuteInfo() {
        // One error line is logged per database in each non-empty map.
        if (MapUtils.isNotEmpty(failedTBS)) {

            failedTBS.entrySet()
                .forEach(p -> logger.error(String.format("[dbName=%s]some tables execute failed with names:%s",
                    p.getKey(), StringUtils.join(p.getValue(), ","))));
        }

        if (MapUtils.isNotEmpty(failedViewNames)) {

            failedViewNames.entrySet()
                .forEach(p -> logger.error(String.format("[dbName=%s]some views execute failed with names:%s",
                    p.getKey(), StringUtils.join(p.getValue(), ","))));
        }

        if (MapUtils.isNotEmpty(failedOtherNames)) {

            failedOtherNames.entrySet()
                .forEach(p -> logger.error(String.format("[dbName=%s]some tables or views execute failed with names:%s",
                    p.getKey(), StringUtils.join(p.getValue(), ","))));
        }
    }

    protected void writeFailedExecuteInfo(DBMetaInfos project, DBMetaInfo db) throws IOException {
        // Paths use the same folder and fileName scheme as excAllMetaInfos, with tableError,
        // viewError or tableOrViewError in place of the operate type.
        String outputPath = PropertyUtils.getAbsMCOutputPath();

        String sqlDirName = sqlDir();

        String fileName = (!projectEqualDB() && StringUtils.isNotBlank(project.getProjectId()))
            ? project.getProjectId() + "_%s" + db.getName() : "%s" + db.getName();

        if (failedTBSqlS.containsKey(db.getName())) {
            String dliTablePath = String.format(DMConstant.OUT_PATH_FORMAT, outputPath, sqlDirName,
                "tableError", "", String.format(fileName, ""));

            FileUtils.writeLines(new File(dliTablePath), FILE_ENCODING,
                failedTBSqlS.get(db.getName()), true);
        }

        // Looked up with the data-key prefix, matching how putFailedTBs stores data-source DDL.
        if (failedMCTBSqlS.containsKey((dataKey() + "_" + db.getName()))) {
            String dataSourceTablePath = String.format(DMConstant.OUT_PATH_FORMAT, outputPath, sqlDirName,
                "tableError", dataKey(), String.format(fileName, (dataKey() + "_")));

            FileUtils.writeLines(new File(dataSourceTablePath), FILE_ENCODING,
                failedMCTBSqlS.get((dataKey() + "_" + db.getName())), true);
        }

        if (failedViewTexts.containsKey(db.getName())) {
            String dliViewPath = String.format(DMConstant.OUT_PATH_FORMAT, outputPath, sqlDirName,
                "viewError", "", String.format(fileName, ""));

            FileUtils.writeLines(new File(dliViewPath), FILE_ENCODING,
                failedViewTexts.get(db.getName()), true);
        }

        if (failedOtherNames.containsKey(db.getName())) {
            String dliTVPath = String.format(DMConstant.OUT_PATH_FORMAT, outputPath, sqlDirName,
                "tableOrViewError", "", String.format(fileName, ""));

            FileUtils.writeLines(new File(dliTVPath), FILE_ENCODING,
                failedOtherNames.get(db.getName()), true);
        }
    }

    private void putFailedTBs(DBMetaInfos dbMetaInfos, DBMetaInfo db, DBTableMetaInfo table) {
        // A table with no database name of its own is not recorded at all.
        if (table.getDbName() != null) {
            if (!table.isVirtualView()) {
                String dbSql;
                String dataSourceSql;
                try {
                    // The DLI DDL uses the table's own database name, while the data-source DDL
                    // uses the enclosing database's name.
                    dbSql = dbSql(null, table.getDbName(), table, false);

                    dataSourceSql = dbSql(
                        (!projectEqualDB() && StringUtils.isNotBlank(dbMetaInfos.getProjectId()))
                            ? dbMetaInfos.getProjectId() : db.getProjectId(),
                        db.getName(), table, true);
                } catch (ChecksInvalidateParamException e) {
                    // The DDL itself could not be built (e.g. an invalid compressionStyle): the error
                    // files get a comment line with the table and the reason instead.
                    dbSql = String.format("-- [table=%s]%s", table.getName(), e.getMessage());
                    dataSourceSql = dbSql;
                }

                // Each list is created on first use for its database; names and statements are
                // appended in step so they stay aligned.
                List<String> tbls = failedTBS.get(table.getDbName());

                if (tbls == null) {
                    tbls = new ArrayList<>();
                    failedTBS.put(table.getDbName(), tbls);
                }

                tbls.add(table.getName());

                List<String> tblSqls = failedTBSqlS.get(table.getDbName());

                if (tblSqls == null) {
                    tblSqls = new ArrayList<>();
                    failedTBSqlS.put(table.getDbName(), tblSqls);
                }

                tblSqls.add(dbSql);

                List<String> mcTblSqls = failedMCTBSqlS.get(dataKey() + "_" + table.getDbName());

                if (mcTblSqls == null) {
                    mcTblSqls = new ArrayList<>();
                    failedMCTBSqlS.put((dataKey() + "_" + table.getDbName()), mcTblSqls);
                }
                mcTblSqls.add(dataSourceSql);

            } else {

                // For a view, only its name and original text are recorded; there is no
                // data-source counterpart.
                List<String> views = failedViewNames.get(table.getDbName());

                if (views == null) {
                    views = new ArrayList<>();
                    failedViewNames.put(table.getDbName(), views);
                }

                views.add(table.getName());

                List<String> viewTexts = failedViewTexts.get(table.getDbName());

                if (viewTexts == null) {
                    viewTexts = new ArrayList<>();
                    failedViewTexts.put(table.getDbName(), viewTexts);
                }

                viewTexts.add(table.getViewText());
            }
        }
    }

    protected String dliTableFormat() {
        // Hive style gives "STORED AS " plus the format's Hive name, or its key when that name is
        // empty; otherwise "USING " plus the key. The format defaults to PARQUET.
        boolean isHive = isOutTableHive();

        String prefix = isHive ? "STORED AS " : "USING ";

        EnumTableFormat format = EnumTableFormat.of(dmParamDto.getTblFormat(),
            EnumTableFormat.PARQUET);

        return prefix
            + (isHive ? StringUtils.defaultIfEmpty(format.getHiveFormat(), format.getKey())
                : format.getKey());
    }

    protected boolean isOutTableHive() {
        // Hive style applies only when the table type is EXTERNAL and the datasource property is
        // off.
        return EnumTableType.EXTERNAL.equals(EnumTableType.of(dmParamDto.getTblType()))
            && !PropertyUtils.isOutTableDatasource();

    }

    protected String tableFormat(boolean isDBSource) {
        // Data-source tables always use the subclass's format with USING.
        return isDBSource ? ("USING " + dataSourceTableFormat()) : dliTableFormat();
    }

    protected Class<? extends DMParamDto> paramDtoClass() {
        // dmParamDto is null before exc, so cmdOpts can run at startup.
        return dmParamDto != null ? dmParamDto.getClass() : DMParamDto.class;
    }

    /**
     * check if column names contain chinese characters
     *
     * @param columns
     * @return
     */
    protected boolean checkColumnContainChinese(List<DBColumnInfo> columns) {
        // A null or empty column list counts as having no Chinese names.
        if (CollectionUtils.isEmpty(columns)) {
            return false;
        }

        String pattern = "^.*[%su4e00%su9fa5].*$";
        for (DBColumnInfo columnInfo : columns) {
            if (StringUtils.isNotEmpty(columnInfo.getName())
                && Pattern.matches(String.format(pattern, "\\", "-\\"), columnInfo.getName())) {
                return true;
            }
        }

        return false;
    }

    private DliSubmitSqlClient comDLIClient() {
        // Created on the first submission and reused for the rest of the run.
        if (this.dliClient != null) {
            return this.dliClient;
        }

        DLIInfo dliInfo = new DLIInfo(PropertyUtils.getDLIRegionName(), PropertyUtils.getDLIAK(),
            PropertyUtils.getDLISK(), PropertyUtils.getDLIProjectId());
        // The optional dliEndPoint replaces the endpoint derived from the region.
        if (StringUtils.isNotBlank(PropertyUtils.getDLIEndPoint())) {
            dliInfo.setServerEndPoint(PropertyUtils.getDLIEndPoint());
        }
        // Signs requests with the configured AK/SK pair.
        this.dliClient = new DliSubmitSqlClient(AuthenticationMode.AKSK, dliInfo);
        return this.dliClient;
    }

    private ObsClient comObsClient() {
        // Created only when createObsDir first puts an object; it uses the same AK/SK as the SQL
        // client and an endpoint built from the region name.
        if (this.obsClient != null) {
            return this.obsClient;
        }

        this.obsClient = new ObsClient(PropertyUtils.getDLIAK(), PropertyUtils.getDLISK(),
            "obs." + PropertyUtils.getDLIRegionName() + ".myhuaweicloud.com");

        return this.obsClient;
    }

    protected T getDmParamDto() {
        return dmParamDto;
    }

    /**
     * Lets a subclass install a DTO directly instead of relying on exc.
     */
    protected void setDmParamDto(T dmParamDto) {
        this.dmParamDto = dmParamDto;
    }

    /**
     * The raw command-line arguments given to the constructor, for parseParam to read.
     */
    protected String[] getArgs() {
        return args;
    }

}
