/*
 * Compares table row counts, and optionally numeric column sums, between ODPS and a DLI queue for
 * every table in an owner's projects. With --owner, it first lists those tables into
 * AllTableInfo.csv, one query per table aimed at yesterday's partition, but only when that file is
 * missing or empty. It then loads the listed rows, filtered by an optional userTables.csv
 * whitelist, into the shared static list content. Each query then runs on both engines, and one
 * comparison row per result column goes to a CSV named by the start minute. Settings come from
 * client.properties; the cached File fields keep the first path they were given.
 */
package com.huawei.dli.dvtools;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.Project;
import com.aliyun.odps.Table;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.task.SQLTask;
import com.huawei.dli.migration.mc.data.util.DliUtils;
import com.huawei.dli.migration.mc.data.util.OdpsUtils;
import com.huawei.dli.migration.mc.util.ClientConfig;
import com.huawei.dli.migration.mc.util.FileUtils;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.Queue;
import com.huawei.dli.sdk.SQLJob;
import com.huawei.dli.sdk.common.Row;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataVerification {
    private static final Logger logger = LoggerFactory.getLogger(DataVerification.class);

    private static final Options OPTIONS = CmdOptions.get();

    /**
     * Supplies the keys mcOutputPath, aliDefaultProject, queueName, aliSum and aliLastModified
     * used below.
     */
    private static final ClientConfig CONF = new ClientConfig("client.properties");

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each thread gets its own
     * instance of each pattern.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
    private static final ThreadLocal<DateFormat> DATE_FORMAT_WITHOUT_SEPARATOR =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd"));
    private static final ThreadLocal<DateFormat> DATETIME_FORMAT_WITHOUT_SECOND =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmm"));
    /**
     * Fixed once at class load to minute precision, so a second run started in the same minute
     * reuses the name and FileWriter replaces the earlier file.
     */
    private static String dvFileName =
            "DataVerification_" + DATETIME_FORMAT_WITHOUT_SECOND.get().format(System.currentTimeMillis()) + ".csv";

    /**
     * Milliseconds in a day, 86,400,000; used to truncate timestamps to midnight and to count
     * whole days.
     */
    private static long dayTs = 24 * 3600 * 1000L;
    private static File outFile;
    private static File verFile;
    private static File userFile;
    /**
     * Rows of AllTableInfo.csv, header excluded, picked for verification by loadSqlLists and read
     * by executorSql; entries are only ever added.
     */
    private static List<String> content = new ArrayList<>();

    /**
     * Lines of the whitelist file, each compared as an exact projectName,tableName string.
     */
    private static List<String> userContent = new ArrayList<>();

    /**
     * A parse failure or -h prints help and ends the run without touching ODPS or any file.
     */
    public static void main(String[] args) throws IOException {
        CommandLine cmd;
        try {
            logger.debug("input args: [ {} ]", String.join(", ", args));
            cmd = initArgs(args);
        } catch (ParseException e) {
            logger.error("parse command failed", e);
            printHelp();
            return;
        }
        if (cmd.hasOption('h')) {
            printHelp();
            return;
        }
        collectAllProjectTables(cmd);
    }

    public static CommandLine initArgs(String[] args) throws ParseException {
        CommandLineParser cmdParser = new DefaultParser();
        return cmdParser.parse(OPTIONS, args);
    }


    private static void printHelp() {
        new HelpFormatter().printHelp(110, "mc-datamigration [options]", "options:", OPTIONS,
                "For details, see https://support.taldenex.com/dli/index.html", false);
    }

    /**
     * Without --owner only help is printed. The table list is rebuilt only when AllTableInfo.csv
     * is missing or empty, so an existing file is reused as is, whatever its age; delete or empty
     * it to force a fresh listing.
     */
    private static void collectAllProjectTables(CommandLine cmd) throws IOException {

        if (cmd.hasOption("owner")) {
            String owner = cmd.getOptionValue("owner");
            Odps odpsAll = OdpsUtils.compOdps(CONF);
            // Ends with a separator because the file names below are appended directly, giving
            // <base>/<mcOutputPath>/verification/AllTableInfo.csv.
            String currPath = FileUtils.getBasePath() + File.separator + CONF.getValue("mcOutputPath") + File.separator
                    + "verification" + File.separator;
            //判断为空打印
            if (!getOutputFile(currPath).exists() || getOutputFile(currPath).length() == 0) {
                logger.info("本地缓存信息为空，开始获取所有空间表信息！");
                saveAllProjectTables(odpsAll, owner,currPath);
                logger.info("本地缓存信息为空，获取所有空间表信息完成！");
            }
            logger.info("本地已缓存所有空间表信息,开始执行数据校验！");
            executorSql(odpsAll,currPath);
        } else {
            printHelp();
        }
    }

    /**
     * Needs AllTableInfo.csv in currPath; if it is missing, loadSqlLists logs the error, content
     * stays empty and only the header is written. A failing SQL is logged by the inner catch, so
     * later rows still run.
     */
    public static void executorSql(Odps odpsAll,String currPath) {
        loadSqlLists(currPath);
        verFile = new File(currPath + dvFileName);
        try (FileWriter fw = new FileWriter(verFile);
             BufferedWriter verWriter = new BufferedWriter(fw);
        ) {
            
            // Nine columns: the five AllTableInfo fields copied as is, then the result column
            // name, both values and their percentage difference.
            String head = "projectName,tableName,isPartitioned,firstPTName,sql,type,ali,hw,ratio(ali-hw/ali*100)";
            verWriter.write(head);
            verWriter.newLine();

            // 执行POC云下查询
            odpsAll.setDefaultProject(CONF.getValue("aliDefaultProject"));
            DLIClient dliClient = DliUtils.getClient(CONF);
            Queue queue = dliClient.getQueue(CONF.getValue("queueName"));

            // Each row is split only on commas outside double quotes: the lookahead accepts a
            // comma when an even number of quotes follows it to the line end. For
            // p,t,false,,"select count(1) as cnt,sum(x) from p.t where 1=1 ;" index 4 is the whole
            // quoted query, and limit -1 keeps the empty partition field so that index holds.
            for (int rowNum = 0; rowNum < content.size(); rowNum++) {
                // 按逗号拆分（忽略引号内的逗号），第5个字段为sql
                String sql = content.get(rowNum).split(",(?=([^\\\"]*\\\"[^\\\"]*\\\")*[^\\\"]*$)",-1)[4];

                logger.info("==> sql: " + sql);
                String unquotedSql;
                // Strips the quotes that saveTableInfo put around the query, so both engines
                // receive plain SQL.
                if (sql.contains("\"")){
                     unquotedSql = sql.replace("\"", "");
                }else{
                     unquotedSql = sql;
                }
                
                try {
                    // waitForSuccess blocks until the ODPS instance ends and throws when it fails;
                    // the catch below then skips this query's comparison.
                    Instance instance = SQLTask.run(odpsAll, unquotedSql);
                    instance.waitForSuccess();
                    //阿里查询结果,读取result

                    Record record = SQLTask.getResult(instance).get(0);
                    //公有云查询结果
                    SQLJob job = new SQLJob(queue, unquotedSql);
                    job.submit();

                    // Only the first result row of each engine is compared; the aggregate queries
                    // built by saveTableInfo have no GROUP BY and so return one row.
                    List<Row> rows = job.getJobResult();
                    Row row = rows.get(0);

                    // record.get(b) 代表阿里云查询到的第b列的数据
                    // row.getCols().get(b) 代表华为云查询到的第b列的数据
                    for (int b = 0; b < row.getCols().size(); b++) {
                        StringBuffer sb = new StringBuffer();

                        // Holds the ODPS result column's name, such as cnt, which is written under
                        // the type header.
                        String type = record.getColumns()[b].getName();
                        // Columns are paired by position, so both engines must return them in the
                        // same order. Counts and sums (whole or decimal) compare as numbers; a value
                        // that is no number (a NULL sum) throws and ends this SQL's comparison. Rows
                        // already written for earlier columns remain in the file.
                        BigDecimal ali = new BigDecimal(record.get(b).toString());
                        BigDecimal hw = new BigDecimal(row.getCols().get(b).toString());

                        double ratio;
                        // A zero ODPS value gives ratio 0.0 whatever the DLI value is, avoiding
                        // division by zero. Otherwise ali 200 and hw 190 give (200-190)/200*100 =
                        // 5.0, and hw above ali gives a negative ratio.
                        if (ali.signum() == 0) {
                            ratio = 0.0;
                        } else {
                            ratio = ali.subtract(hw).doubleValue() / ali.doubleValue() * 100;
                        }
                        // The input row already holds five fields, so appending four yields the
                        // nine header columns.
                        sb.append(content.get(rowNum)).append(",").append(type).append(",").append(ali).append(",").append(hw).append(",").append(ratio);
                        verWriter.write(sb.toString());
                        verWriter.newLine();
                    }
                } catch (Exception e) {
                    logger.error("Error executing SQL,", e);
                }
            }
        } catch (Exception e) {
            // Reached when the output file, client or queue cannot be set up, or on errors outside
            // the per-SQL catch; try-with-resources has already closed the writer.
            logger.error("Error executorSql,", e);
        }
    }
    /**
     * Fills userContent from userTables.csv when present, then copies AllTableInfo.csv rows into
     * content, keeping only whitelisted project,table pairs if the whitelist exists, so an
     * existing but empty whitelist selects nothing. Any exception ends loading with the rows read
     * so far kept, and finally closes both readers.
     */
    private static void loadSqlLists(String currPath) {

        BufferedReader reader = null;
        BufferedReader userReader = null;
        try {
            //判读白名单是否存在
            boolean isExistsUserFile = getUserFile(currPath).exists();
            String userLine;
            if (isExistsUserFile) {
                userReader = new BufferedReader(new FileReader(getUserFile(currPath)));
                while ((userLine = userReader.readLine()) != null){
                    userContent.add(userLine);
                }
            }
            reader = new BufferedReader(new FileReader(currPath + "AllTableInfo.csv"));
            // Only AllTableInfo.csv has its header skipped; every userTables.csv line, a header
            // included, is treated as an entry.
            reader.readLine(); // 跳过标题行

            //查询结果"projectName","tableName","isPartitioned","firstPartitionName","sql"
            String line;
            while ((line = reader.readLine()) != null) {
                if (isExistsUserFile){
                    //条件：所有空间表信息（所属空间+表名）在白名单项目表列表存在方可
                    String[] infos=line.split(",(?=([^\\\"]*\\\"[^\\\"]*\\\")*[^\\\"]*$)",-1);
                    // The first two fields are written unquoted by saveTableInfo, so they compare
                    // directly with whitelist lines like proj,tbl; a whitelist line with extra
                    // spaces or quotes never matches.
                    String tableInfos = infos[0] + "," + infos[1];
                    if (userContent.contains(tableInfos)){
                        content.add(line);
                    }
                }else{
                    content.add(line);
                }
            }

        } catch (Exception e) {
            logger.error("Error loadSqlLists,", e);
        }finally {
            if (userReader != null) {
                try {
                    userReader.close();
                } catch (IOException e) {
                    logger.error("Failed to close IO", e);
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.error("Failed to close IO", e);
                }
            }
        }
    }

    /**
     * Caches the File on first call, so later calls ignore currPath. Creates the parent
     * directories if absent and throws IOException when that fails; the file itself is not created
     * here.
     */
    public static File getOutputFile(String currPath) throws IOException {
        if (outFile == null) {
            //统计项目表信息
            outFile = new File(currPath + "AllTableInfo.csv");
        }
        if (!outFile.getParentFile().exists()) {
            if (!outFile.getParentFile().mkdirs()) {
                throw new IOException("create file path failed");
            }
        }
        return outFile;
    }
    /**
     * Cached like outFile, but no directories are created; a missing file simply means no
     * whitelist.
     */
    private static File getUserFile(String currPath) {
        if (userFile == null) {
            //项目表白名单
            userFile = new File(currPath + "userTables.csv");
        }
        return userFile;
    }
    public static File getFile(String filePath){
        return new File(filePath);
    }
    //根据owner导出其所有阿里云项目的表信息
    public static void saveAllProjectTables(Odps odpsAll, String owner, String currPath) {
        // Overwrites AllTableInfo.csv with a header and one row per table in every project the
        // owner has. The writer is closed, and the rows so far kept, when the listing throws too.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(getOutputFile(currPath)))) {
            // Five columns; loadSqlLists and executorSql rely on this order, with the query at
            // field index 4.
            String head = "projectName,tableName,isPartitioned,firstPartitionName,sql";
            writer.write(head);
            writer.newLine();
            // Lists only projects of the given owner; each project's tables are appended in turn
            // through the one shared writer.
            Iterator<Project> projectIterator = odpsAll.projects().iterator(owner);

            projectIterator.forEachRemaining(project -> {
                saveProjectTables(odpsAll, project.getName(), writer);
            });
        } catch (Exception e) {
            logger.error("Save Workspace table information is abnormal, please check the exception and save again", e);
        }
    }

    /**
     * Errors are caught per table, so one unreadable table is logged and the rest of the project
     * is still listed.
     */
    private static void saveProjectTables(Odps odpsAll, String projectName, BufferedWriter writer) {
        Iterator<Table> tableIterator = odpsAll.tables().iterator(projectName);

        while (tableIterator.hasNext()) {
            try {
                Table table = tableIterator.next();
                // reload fetches the table metadata that isQualified and saveTableInfo read:
                // modification time, partitions and schema.
                table.reload();

                // isQualified is true when the data changed no more than aliLastModified days ago,
                // or when its dates could not be parsed; such tables are skipped. With
                // aliLastModified 7, a table last written 3 days ago is skipped and one written 10
                // days ago is listed.
                if (isQualified(table)) {
                    continue;
                }
                saveTableInfo(table, projectName, writer);
            } catch (Exception e) {
                logger.error("saveProjectTables is abnormal", e);
            }
        }
    }

    /**
     * Writes one AllTableInfo row, project,table,isPartitioned,firstPartitionName,"sql", where sql
     * counts rows, plus numeric sums when aliSum is true, of yesterday's partition or of the whole
     * table. Errors are logged and the row is left out.
     */
    private static void saveTableInfo(Table table, String projectName, BufferedWriter writer) {
        try {
            long current = System.currentTimeMillis();
            // truncate to zero at today's beginning time zone
            long offset = TimeZone.getDefault().getOffset(current);
            // Shifts to local time, truncates to a whole day and shifts back: with offset +8h
            // (28,800,000) and current 936,000,000 (day 10, 20:00 UTC), 964,800,000 / 86,400,000 =
            // 11, times a day is 950,400,000, and minus the offset gives 921,600,000, local
            // midnight of day 11.
            long zeroT = (current + offset) / dayTs * dayTs - offset;
            // truncate to zero at yesterday's beginning time zone
            long zeroY = zeroT - dayTs;

            // Yesterday as yyyyMMdd for date partitions; the two minute-precision strings below
            // mark yesterday's and today's local midnight and so end in 0000.
            String fromDateY = DATE_FORMAT_WITHOUT_SEPARATOR.get().format(zeroY);
            String yyyyMMddHHmmT = DATETIME_FORMAT_WITHOUT_SECOND.get().format(zeroT);
            String yyyyMMddHHmmY = DATETIME_FORMAT_WITHOUT_SECOND.get().format(zeroY);

            //拼接表信息
            StringBuffer tableInfo = new StringBuffer(projectName).append(",").append(table.getName());
            //拼接SQL
            StringBuffer sql = new StringBuffer("select count(1) as cnt");

            //用来过滤不是全量校验如数值字段：sum(字段名)，用户可根据要求调整数值字段的条件，aliSum=true：开启数值字段sum函数
            if ("true".equalsIgnoreCase(CONF.getValue("aliSum"))) {
                sumOfNumerical(sql, table);
            }
            // where 1=1 lets the partition filter always begin with and.
            sql.append(" from ").append(projectName).append(".").append(table.getName()).append(" where 1=1 ");

            // A partitioned table that has no partitions takes the else branch and is counted
            // whole, recorded as isPartitioned false.
            if (table.isPartitioned() && !table.getPartitionSpecs().isEmpty()) {
                logger.info(projectName + "," + table.getName() + ",isPartitioned=true");
                //获取第一个分区字段
                String firstPartitionName = table.getSchema().getPartitionColumn(0).getName();
                int lastPart = table.getPartitionSpecs().size() - 1;
                //获取表最后一个分区的值，防止获取分区是非日期导致数据规模对比不一致
                String firstPartitionValue = table.getPartitionSpecs().get(lastPart).get(firstPartitionName);
                // Only this value's length is checked. 8 characters, taken as yyyyMMdd, selects
                // yesterday by equality; 12, taken as yyyyMMddHHmm, selects the range from
                // yesterday 0000 up to today 0000; any other length falls back to the yyyyMMdd
                // equality. Values go in unquoted, as number literals.
                int firstPartitionValueLength = firstPartitionValue.length();

                switch (firstPartitionValueLength) {
                    case 8:
                        sql.append(" and ").append(firstPartitionName).append(" = ").append(fromDateY);
                        break;
                    //存在分区名称为日期，后面存在时间(包含时分)数据，导致阿里云和华为云录相关数据无法对齐
                    case 12:
                        sql.append(" and ").append(firstPartitionName).append(" >= ").append(yyyyMMddHHmmY).append(" and ").append(firstPartitionName).append(" < ").append(yyyyMMddHHmmT);
                        break;
                    default:
                        sql.append(" and ").append(firstPartitionName).append(" = ").append(fromDateY);
                }
                sql.append(";");
                // Same quoting as the unpartitioned row below, so executorSql's quote-aware split
                // finds the query at index 4.
                tableInfo.append(",").append("true").append(",").append(firstPartitionName).append(",\"").append(sql.toString()).append("\"");
            } else {
                logger.info(projectName + "," + table.getName() + ",isPartitioned=false");
                sql.append(";");
                // Unpartitioned rows keep an empty firstPartitionName field so the column count
                // matches. The sql is quoted, since with aliSum it holds commas.
                tableInfo.append(",").append("false").append(",").append("").append(",\"").append(sql.toString()).append("\"");
            }
            writer.write(tableInfo.toString());
            writer.newLine();
        } catch (Exception e) {
            logger.error("saveTableInfo is abnormal", e);
        }
    }

    /**
     * Appends ,sum(column) for each schema column whose ODPS type name is an integer, floating or
     * DECIMAL type, in schema order. For columns id BIGINT, name STRING, price DECIMAL the select
     * becomes select count(1) as cnt,sum(id),sum(price). The sums carry no alias, so their result
     * column names are chosen by the engine.
     */
    private static StringBuffer sumOfNumerical(StringBuffer sql, Table table) {
        Set<String> names = new HashSet<>();
        names.add("TINYINT");
        names.add("SMALLINT");
        names.add("INT");
        names.add("BIGINT");
        names.add("FLOAT");
        names.add("DOUBLE");
        names.add("DECIMAL");

        table.getSchema().getColumns().forEach(column -> {
            String name = column.getName();
            String type = column.getTypeInfo().getOdpsType().name();
            //拼接所有数值字段的sum
            if (names.contains(type)) {
                sql.append(",").append("sum(").append(name).append(")");
            }
        });
        logger.info(sql.toString());
        return sql;
    }

    //根据表最近数据修改时间与aliLastModified天数比较，决定是否跳过该表
    private static boolean isQualified(Table table) {
        // Round-trips both times through yyyy-MM-dd to get local midnights, so days counts
        // calendar days: data written at 23:00 yesterday and checked at 01:00 today gives 1, not
        // 0. A ParseException returns true, which skips the table.
        try {
            String lastModifiedDate = DATE_FORMAT.get().format(table.getLastDataModifiedTime());
            String todayDate = DATE_FORMAT.get().format(new Date());
            long now = DATE_FORMAT.get().parse(todayDate).getTime();
            long lastModified = DATE_FORMAT.get().parse(lastModifiedDate).getTime();
            int days = (int) ((now - lastModified) / dayTs);
            return days <= Integer.parseInt(CONF.getValue("aliLastModified"));
        } catch (java.text.ParseException e) {
            logger.error("isQualified is abnormal", e);
        }
        return true;
    }

}
