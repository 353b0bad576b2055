/*
 * Builds the SQL that answers a get-tables metadata request for DLI, and requires a non-empty
 * dbName or throws DliException. When a schema table name is configured, the result is a query
 * against that table. Otherwise the operation runs show-tables queries itself and inlines the
 * returned names as a VALUES literal. Those queries go through the base class's query and filter
 * for one database, or through every database when dbName is "%". A configured limit truncates the
 * rows kept for each database.
 */
package org.apache.kyuubi.engine.jdbc.operation

import java.util.Locale
import java.util.concurrent.TimeUnit

import com.huawei.dli.jdbc.model.DliException
import com.huawei.dli.kyuubi.jdbc.DliKyuubiConst
import com.huawei.dli.kyuubi.jdbc.sqlexcutor.{ShowDBSql, ShowTablesSql}
import org.apache.commons.lang3.time.DateFormatUtils

import org.apache.kyuubi.Logging
import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine
import org.apache.kyuubi.engine.jdbc.schema.Row

class DliGetTablesOperation(
    var dbName: String,
    tableName: String,
    forceExecute: Boolean = false)
  extends DliMetaGetOperationBase(dbName, tableName) with Logging {

  protected def adaptQuerySql(): String = {
    DliKyuubiConst.labelSql(DliKyuubiConst.showTablesSql(dbName, tableName), false, true)
  }

  override protected def filterKey(): String = {
    tableName
  }

  override protected def schemaType: String = "GET_TABLES"

  override protected def query(): Array[Row] = {
    // A null or empty dbName throws. "%" lists every database, and any other name is queried,
    // pattern-filtered by the base class and then sliced.
    if (dbName != null && !dbName.isEmpty) {
      if ("%".equals(dbName)) {
        queryAllDBTables()
      } else {
        slice(super.query()).toArray
      }
    } else {
      throw new DliException("The dbName can't be empty when get tables")
    }
  }

  override def operationSql(): String = {
    if (dbName != null && !dbName.isEmpty) {
      // A non-blank schema table name selects the schemaSql path, which runs no show-tables query
      // here. A blank or absent name falls back to querying and inlining the rows.
      val tblName = JdbcSQLEngine.kyuubiConf.getOption("kyuubi.engine.dli.schema.table.name")
      if (tblName.isDefined && !tblName.get.trim.isEmpty) {
        schemaSql()
      } else {
        val rows = this.query()
        operationSql(rows)
      }
    } else {
      throw new DliException("The dbName can't be empty when get tables")
    }
  }

  def operationSql(rows: Seq[Row]): String = {
    operationSql(rows, false)
  }

  def operationSql(rows: Seq[Row], needSlice: Boolean): String = {
    val sliceRows = if (needSlice) {
      this.slice(rows)
    } else {
      rows
    }
    val columns = Seq("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
      "TABLE_TYPE")
    // A null or empty row set still yields a runnable four-column query, with one placeholder row.
    if (sliceRows == null || sliceRows.size == 0) {
      return s"select ${columns.mkString(",")} from (values ('', 'FakeDB', 'FakeTable'," +
        s"'TABLE')) t(${columns.mkString(",")})"
    }
    // The first row's width decides the layout for all rows. Rows of two or more values are read
    // as (database, table), as queryAllDBTables builds them, so ("db1","t1") gives
    // ('','db1','t1','TABLE'). A single value is taken as a table name, with dbName as
    // TABLE_SCHEM.
    val values = if (sliceRows.apply(0).values.size > 1) {
      sliceRows.map(p => s"('','${quoteLiteral(p.values.apply(0).toString)}'," +
        s"'${quoteLiteral(p.values.apply(1).toString)}','TABLE')")
        .mkString(",")
    } else {
      sliceRows.map(p => s"('','${quoteLiteral(dbName)}'," +
        s"'${quoteLiteral(p.values.apply(0).toString)}','TABLE')")
        .mkString(",")
    }
    DliKyuubiConst.labelSql(s"select ${columns.mkString(",")} " +
      s"from (values $values) t(${columns.mkString(",")})", forceExecute, true)
  }

  private def queryAllDBTables(): Array[Row] = {
    import scala.collection.JavaConverters._
    val showDBSql = new ShowDBSql(DliKyuubiConst.labelSql("show databases", false, true), true)
    val dbs = showDBSql.execute().asScala
    if (dbs.isEmpty) {
      Array.empty
    } else {
      dbs.map(db => {
        val showTablesSql = new ShowTablesSql(DliKyuubiConst.labelSql(
          DliKyuubiConst.showTablesSql(db, null), false, true))
        val oneDBTables = showTablesSql.execute().asScala
          .map(table => new Row(List(table.getDbName, table.getTableName)))
        // The limit applies to each database, not to the total: a limit of 10 over three databases
        // can return up to 30 rows.
        this.slice(oneDBTables)
      }).flatMap(p => p).toArray
    }
  }

  // Truncates the rows to the configured show-tables limit, if one is set.
  private def slice(rows: Seq[Row]): Seq[Row] = {
    val limit = JdbcSQLEngine.kyuubiConf.getOption("kyuubi.engine.dli.show.tables.limit.num")
    // The limit must parse as an Int, or toInt throws NumberFormatException. A non-positive limit,
    // or one not below the row count, returns the rows unchanged. A limit of 5 over 8 rows keeps
    // the first 5.
    if (limit.isDefined && limit.get.toInt > 0 && limit.get.toInt < rows.size) {
      rows.slice(0, limit.get.toInt)
    } else {
      rows
    }
  }

  private def schemaSql(): String = {
    val tblName = JdbcSQLEngine.kyuubiConf
      .getOption("kyuubi.engine.dli.schema.table.name").getOrElse("")
    val ptName = JdbcSQLEngine.kyuubiConf
      .getOption("kyuubi.engine.dli.schema.table.partition.name").getOrElse("")
    val ptFormat = JdbcSQLEngine.kyuubiConf
      .getOption("kyuubi.engine.dli.schema.table.partition.format").getOrElse("")
    // The partition value is the current time minus one day, formatted with the configured
    // pattern.
    val ptValue = DateFormatUtils.format(System.currentTimeMillis()
      - TimeUnit.DAYS.toMillis(1), ptFormat)
    var sql = s"select '' as TABLE_CAT, project_name as TABLE_SCHEM, " +
      s"table_name as TABLE_NAME, 'TABLE' as TABLE_TYPE from $tblName where  " +
      s"$ptName = '$ptValue' and TYPE = 'TABLE'"
    // "%" leaves out the project condition. Any other name is compared case-insensitively by
    // lower-casing both sides.
    if (!"%".equals(dbName)) {
      sql += s" and lower(project_name) = '${quoteLiteral(dbName.toLowerCase(Locale.ENGLISH))}'"
    }
    DliKyuubiConst.labelSql(sql, forceExecute, true)
  }

  private def quoteLiteral(value: String): String = {
    // Doubles backslashes and single quotes so a value can sit inside a single-quoted SQL literal:
    // it's becomes it''s.
    value.replace("\\", "\\\\").replace("'", "''")
  }
}
