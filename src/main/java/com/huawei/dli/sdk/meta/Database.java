/*
 * Represents one database and runs SQL against it through the DLIClient: dropping it, creating
 * DLI-stored or OBS-located tables, listing table names and describing a table. getTable parses
 * the describe result in three passes over one ResultSet: columns, then partition column names,
 * then table properties. Each pass must start where the previous one stopped. The SQL text comes
 * from SqlUtils, and instances are made by the Lombok builder.
 */
package com.huawei.dli.sdk.meta;

import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.common.CsvFormatInfo;
import com.huawei.dli.sdk.common.StorageType;
import com.huawei.dli.sdk.common.TableType;
import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.SchemaUtils;
import com.huawei.dli.sdk.read.ResultSet;
import com.huawei.dli.sdk.util.SqlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder
@Getter
public class Database {
  private static final Logger log = LoggerFactory.getLogger(Database.class);

  private final String databaseName;  // metadata
  private final String description;  // metadata
  private final DLIClient dliClient;

  /**
   * Leaves out dliClient.
   */
  @Override
  public String toString() {
    return "Database{" +
        "databaseName='" + databaseName + '\'' +
        ", description='" + description + '\'' +
        '}';
  }

  public void deleteDatabase() throws DLIException {
    dliClient.execute(SqlUtils.genDeleteDatabaseSql(databaseName));
  }

  public void createDliTable(String tableName, String description, List<Column> columns)
      throws DLIException {
    // DLI tables are always created as PARQUET, with no data path or CSV options.
    String sql = SqlUtils.genCreateTableSql(databaseName, tableName, description, columns,
        StorageType.PARQUET, null, null);
    dliClient.execute(sql);
  }

  public void createObsTable(String tableName, String description, List<Column> columns,
      StorageType storageType, String dataPath, CsvFormatInfo csvFormatInfo)
      throws DLIException {
    // A null or empty path is rejected before any SQL runs.
    if (StringUtils.isEmpty(dataPath)) {
      throw new DLIException("Missing location define");
    }
    String sql = SqlUtils.genCreateTableSql(databaseName, tableName, description, columns,
        storageType, dataPath, csvFormatInfo);
    dliClient.execute(sql);
  }

  public void createTable(String tableName, String dataLocation, String description, List<Column> columns,
      StorageType storageType, String dataPath, CsvFormatInfo csvFormatInfo)
      throws DLIException {
    // Matching is case-sensitive: only "DLI" and "OBS" are accepted, and a null location throws
    // NullPointerException from the switch.
    switch (dataLocation) {
      case "DLI" :
        createDliTable(tableName, description, columns);
        break;
      case "OBS" :
        createObsTable(tableName, description, columns, storageType, dataPath, csvFormatInfo);
        break;
      default :
        throw new IllegalArgumentException("Input data location is illegal");
    }
  }

  public Table getTable(String tableName) throws  DLIException {
    ResultSet resultSet = dliClient.executeQuery(SqlUtils.genGetTableSql(databaseName, tableName));
    return SqlUtils.resultSetWithClose(resultSet, rs -> {
      Table.TableBuilder tblBuilder = Table
          .builder()
          .database(this)
          .tableName(tableName);
      // handleCols stops at the partition marker, so handlePartCols runs only if that marker was
      // seen; without it the builder gets no partition columns.
      final boolean hasPartCol = handleCols(rs, tblBuilder);
      if (hasPartCol) {
        handlePartCols(rs, tblBuilder);
      }
      // handleTblInfo reads every row left after the column and partition sections.
      handleTblInfo(rs, tblBuilder);
      final Table tbl = tblBuilder.build();
      // This runs after build, so the partition flags are set on the Column objects held by the
      // built Table.
      updateCols(tbl.getColumns(), tbl.getPartitionColumns());
      return tbl;
    });
  }

  private static boolean handleCols(ResultSet resultSet, Table.TableBuilder tblBuilder)
      throws DLIException {
    boolean hasPartCol = false;
    List<Column> columns = new ArrayList<>();
    // get cols
    while (resultSet.hasNext()) {
      final Row row = resultSet.read();
      final List<Object> record = row.getRecord();
      // Each row must hold 3 or 4 values: name, type and comment, with any fourth value ignored.
      SqlUtils.validOrThrow(record.size(), v -> v == 3 || v == 4,
          "The expected num of data in each row is 3, but get " + record.size());

      final String firstColV = row.getString(0);
      // The marker row ends the column section and reports that partition rows follow, whereas a
      // blank first cell ends it with no partitions.
      if ("# Partition Information".equals(firstColV)) {
        hasPartCol = true;
        break;
      }

      if (StringUtils.isEmpty(firstColV)) {
        break;
      }

      // The type text in the second value is converted by SchemaUtils.getDataType.
      columns.add(new Column(row.getString(0),
          SchemaUtils.getDataType(record.get(1)), row.getString(2)));
    }
    tblBuilder.columns(columns);
    return hasPartCol;
  }

  private static void handlePartCols(ResultSet resultSet, Table.TableBuilder tblBuilder)
      throws DLIException {
    List<String> partColNames = new ArrayList<>();
    // get part cols
    while (resultSet.hasNext()) {
      final Row row = resultSet.read();
      final String firstColV = row.getString(0);
      // The header row under the marker is skipped, and a blank first cell ends the partition
      // names.
      if ("# col_name".equals(firstColV)) {
        continue;
      }

      if (StringUtils.isEmpty(firstColV)) {
        break;
      }

      partColNames.add(firstColV);
    }
    tblBuilder.partitionColumns(partColNames);
  }

  private static void handleTblInfo(ResultSet resultSet, Table.TableBuilder tblBuilder)
      throws DLIException {
    String provider = null;
    String serdeLib = null;
    String inputFormat = null;
    String outputFormat = null;
    // Rows are read as key/value pairs from the first two cells, and unrecognised keys are
    // ignored.
    while (resultSet.hasNext()) {
      final Row row = resultSet.read();
      final String firstColV = row.getString(0);
      final String secondColV = row.getString(1);
      switch (firstColV) {
        case "Owner":
          tblBuilder.owner(secondColV);
          break;
        case "Created Time":
          tblBuilder.createTime(SqlUtils.parseTimeStrToMills(secondColV));
          break;
        case "Last Access":
          tblBuilder.lastAccessTime(SqlUtils.parseTimeStrToMills(secondColV));
          break;
        case "Provider":
          provider = secondColV;
          // A non-hive provider names the data type directly; for hive the type is settled after
          // the loop, because the serde and format rows may come in any order.
          if (!"hive".equals(provider)) {
            tblBuilder.dataType(provider);
          }
          break;
        case "Serde Library":
          serdeLib = secondColV;
          break;
        case "InputFormat":
          inputFormat = secondColV;
          break;
        case "OutputFormat":
          outputFormat = secondColV;
          break;
        case "Location":
          tblBuilder.location(secondColV);
          break;
        case "Type":
          tblBuilder.tableType(TableType.fromName(secondColV));
          break;
        case "Table Properties":
          final Map<String, String> propMap = SqlUtils.toMap(secondColV);
          // dataSize defaults to 0 when absent, and non-numeric text throws NumberFormatException.
          tblBuilder.totalSize(Long.parseLong(propMap.getOrDefault("dataSize", "0")));
          break;
      }
    }
    // type
    if ("hive".equals(provider)) {
      tblBuilder.dataType(SqlUtils.getDataType(serdeLib, inputFormat, outputFormat));
    }
  }

  private static void updateCols(List<Column> columns, List<String> partColNames) {
    // partColNames is null when the table had no partition section. Example: columns id and region
    // with partition names [region] flag only region.
    if (partColNames != null && !partColNames.isEmpty()) {
      for (Column col : columns) {
        if (partColNames.contains(col.getName())) {
          col.setPartitionColumn(true);
        }
      }
    }
  }

  public List<String> listTables(String tblPattern) throws DLIException {
    ResultSet resultSet = dliClient.executeQuery(
        SqlUtils.genListTablesSql(databaseName, tblPattern));
    return SqlUtils.resultSetWithClose(resultSet, rs -> {
      List<String> tblNames = new ArrayList<>();
      while (rs.hasNext()) {
        final Row row = rs.read();
        final List<Object> record = row.getRecord();
        // A row holds either just the table name or three values with the name second; for
        // example, (sales, orders, false) gives orders.
        SqlUtils.validOrThrow(record.size(), v -> v == 3 || v == 1,
            "The expected num of data in each row is 3, but get " + record.size());
        tblNames.add(record.size() == 1 ? row.getString(0) : row.getString(1));
      }
      return tblNames;
    });
  }
}
