/*
 * Describes a table inside a Database and runs table-level SQL through that database's client.
 * deleteTable, getPartition and listPartitions build a statement from the database name and
 * tableName via SqlUtils and send it through database.getDliClient(), so database must be set
 * first. The two query methods read the output row by row inside resultSetWithClose and turn it
 * into a Partition or a list of names.
 */
package com.huawei.dli.sdk.meta;

import static com.huawei.dli.sdk.util.SqlUtils.genDeleteTableSql;
import static com.huawei.dli.sdk.util.SqlUtils.genGetPartitionSql;
import static com.huawei.dli.sdk.util.SqlUtils.genListPartitionsSql;
import static com.huawei.dli.sdk.util.SqlUtils.parseTimeStrToMills;
import static com.huawei.dli.sdk.util.SqlUtils.resultSetWithClose;
import static com.huawei.dli.sdk.util.SqlUtils.toMap;
import static com.huawei.dli.sdk.util.SqlUtils.validOrThrow;
import static org.apache.commons.lang3.StringUtils.isEmpty;

import com.huawei.dli.sdk.common.PartitionSpec;
import com.huawei.dli.sdk.common.TableType;
import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.read.ResultSet;
import com.huawei.dli.sdk.util.SqlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class Table {
    private static final Logger log = LoggerFactory.getLogger(Table.class);
    private Database database;
    private String tableName;
    private List<Column> columns;
    private List<String> partitionColumns;
    /**
     * owner
     */
    private String owner;
    /**
     * 表的创建时间
     */
    private long createTime;
    /**
     * 最近访问时间
     */
    private long lastAccessTime;
    /**
     * 数据实际存储地址
     */
    private String location;

    private TableType tableType;
    /**
     * 存储数据的类型
     * e.g. parquet
     */
    private String dataType;

    private long totalSize;

    /**
     * Prints only tableName, createTime, lastAccessTime and location.
     */
    @Override
    public String toString() {
        return "Table{" +
                "tableName='" + tableName + '\'' +
                ", createTime=" + createTime +
                ", lastAccessTime=" + lastAccessTime +
                ", location='" + location + '\'' +
                '}';
    }

    public void deleteTable() throws DLIException {
        database.getDliClient()
                .execute(genDeleteTableSql(database.getDatabaseName(),
                        tableName));
    }


    /**
     * Makes two passes over one result set: the first skips to the detailed partition section, the
     * second reads label/value rows into a Partition builder. If the marker never appears, the
     * first loop consumes every row and the Partition carries only table and partition name.
     */
    public Partition getPartition(PartitionSpec partSpec) throws DLIException {
        ResultSet resultSet = database
                .getDliClient()
                .executeQuery(genGetPartitionSql(database.getDatabaseName(), tableName, partSpec));
        return resultSetWithClose(resultSet, rs -> {
            while (rs.hasNext()) {
                Row row = rs.read();
                List<Object> record = row.getRecord();
                // The three-column width is checked only while scanning for the marker; rows in
                // the second loop are read by index without it.
                validOrThrow(record.size(), v -> v == 3,
                        "The expected num of data in each row is 3, but get " + record.size());
                String firstColV = row.getString(0);
                if("# Detailed Partition Information".equals(firstColV)) {
                    break;
                }
            }
            Partition.PartitionBuilder partBuilder = Partition.builder().table(this).partitionName(partSpec.toString(false, true));

            while (rs.hasNext()) {
                Row row = rs.read();
                String firstColV = row.getString(0);
                String secondColV = row.getString(1);
                // isEmpty is true for null or "", so the first blank label ends the section and
                // later rows are not read.
                if(isEmpty(firstColV)){
                    break;
                }
                // Unlisted labels fall to the empty default and are ignored; a repeated label
                // overwrites the earlier builder value.
                switch (firstColV) {
                    case "Created Time":
                        partBuilder.createTime(parseTimeStrToMills(secondColV));
                        break;
                    case "Last Access":
                        partBuilder.lastAccessTime(parseTimeStrToMills(secondColV));
                        break;
                    case "Location":
                        partBuilder.location(secondColV);
                        break;
                    case "Partition Parameters":
                        Map<String, String> paramMap = toMap(secondColV);
                        // Missing keys default to 0 for totalSize and numFiles and -1 for numRows;
                        // a non-numeric value makes Long.parseLong throw NumberFormatException.
                        partBuilder.totalSize(Long.parseLong(paramMap.getOrDefault("totalSize", "0")));
                        partBuilder.numFiles(Long.parseLong(paramMap.getOrDefault("numFiles", "0")));
                        partBuilder.numRows(Long.parseLong(paramMap.getOrDefault("numRows", "-1")));
                        break;
                    default:
                }
            }
            return partBuilder.build();
        });
    }

    public List<String> listPartitions() throws DLIException {
        ResultSet resultSet = database
                .getDliClient()
                .executeQuery(genListPartitionsSql(database.getDatabaseName(), tableName));
        return SqlUtils.resultSetWithClose(resultSet, rs -> {
            List<String> partNames = new ArrayList<>();
            while (rs.hasNext()) {
                Row row = rs.read();
                List<Object> record = row.getRecord();
                validOrThrow(record.size(), v -> v == 1,
                        "The expected num of data in each row is 1, but get " + record.size());
                // For "p=1 : extra" the split yields ["p=1", "extra"] and "p=1" is kept; text
                // without " : " is kept whole after trim.
                String[] firstColVArr = row.getString(0).split(" : ");
                partNames.add(firstColVArr[0].trim());
            }
            return partNames;
        });
    }


    /**
     * Package-private, so code outside this package creates a Table through builder(); fields are
     * stored as given with no validation.
     */
    @Builder
    Table(Database database, String tableName, List<Column> columns, List<String> partitionColumns, String owner, long createTime, long lastAccessTime, String location, TableType tableType, String dataType, long totalSize) {
        this.database = database;
        this.tableName = tableName;
        this.columns = columns;
        this.partitionColumns = partitionColumns;
        this.owner = owner;
        this.createTime = createTime;
        this.lastAccessTime = lastAccessTime;
        this.location = location;
        this.tableType = tableType;
        this.dataType = dataType;
        this.totalSize = totalSize;
    }

    public static class TableBuilder {
        /**
         * Lombok fills in the builder's fields and methods here; this package-private constructor
         * keeps outside code from calling new Table.TableBuilder() directly.
         */
        TableBuilder(){}
    }

    /**
     * Hive表的struct
     */
    @Getter
    public static class HiveSerDe {

        /**
         * struct中的serde字段
         */
        private String serde;
        /**
         * struct中的inputFormat字段
         */
        private String inputFormat;
        /**
         * struct中的outputFormat字段
         */
        private String outputFormat;

        /**
         * The three values are stored unchanged and have getters but no setters, so they stay
         * fixed after construction.
         */
        public HiveSerDe(String serde, String inputFormat, String outputFormat) {
            this.serde = serde;
            this.inputFormat = inputFormat;
            this.outputFormat = outputFormat;
        }
    }
}
