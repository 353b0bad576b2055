/*
 * Builds a column listing for one table. query() runs the labelled show-columns statement from
 * adaptQuerySql, with filterKey yielding columnName or an empty string. operationSql turns each
 * returned row into a literal row of a VALUES table shaped like the JDBC getColumns result, and
 * returns that SQL text rather than the rows.
 */
package org.apache.kyuubi.engine.jdbc.operation

import java.sql.Types

import com.huawei.dli.jdbc.model.DliException
import com.huawei.dli.kyuubi.jdbc.DliKyuubiConst.{labelSql, showColumnsSql}
import com.huawei.dli.kyuubi.jdbc.mode.EnumBIType
import org.apache.kyuubi.Logging
import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine.kyuubiConf

class DliGetColumnsOperation(
    dbName: String,
    tableName: String,
    columnName: String)
  extends DliMetaGetOperationBase(dbName, tableName)
    with Logging {
  override protected def adaptQuerySql(): String = labelSql(showColumnsSql(dbName, tableName), false, true)

  override protected def filterKey(): String = {
    // An unset kyuubi.engine.dli.bi.type is read as an empty string before it reaches
    // EnumBIType.of.
    val biType = EnumBIType.of(kyuubiConf.getOption("kyuubi.engine.dli.bi.type").getOrElse(""))
    biType match {
      // no column filtering for Yong Hong BI
      case EnumBIType.YONG_HONG => {
        ""
      }
      case _ => columnName
    }
  }

  override def operationSql(): String = {

    // Checked before query(), so a missing database fails with DliException before any statement
    // runs; tableName is not checked here.
    if (dbName == null || dbName.isEmpty) {
      throw new DliException("The dbName can't be empty when get columns")
    }

    val rows = query()
    val columns = Seq("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
      "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS",
      "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
      "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE",
      "IS_AUTO_INCREMENT")

    // An empty result also throws, which keeps the VALUES clause built below from ever being
    // empty.
    if (rows == null || rows.length == 0) {
      throw new DliException("Can't find column in table: " + dbName + "." + tableName)
    }
    var index = 0
    // Each row's first value is taken as the column name. Every column is reported as STRING
    // (Types.VARCHAR) and nullable, and index gives ORDINAL_POSITION from 1; rows a, b give 1, 2.
    val values = rows.map(p => {
      index += 1
      "(null," +
        " " + quoteLiteral(dbName) + ", " +
        quoteLiteral(tableName) + "," +
        " " + quoteLiteral(p.values.apply(0).toString) + "," +
        " " + Types.VARCHAR + "," + //STRING
        " 'STRING', " +
        Int.MaxValue + "," +
        Int.MaxValue + ", " +
        Int.MaxValue + ", " +
        Int.MaxValue + "," + 1 + "," + "'fake comment'," +
        "null," + Types.VARCHAR + "," + 1 + "," +
        Int.MaxValue + "," + index + "," + "'YES'," +
        "null," + "null," + "null," + Types.VARCHAR + "," + "'NO'" + ")"
    }).mkString(",")
    // The 23 names appear twice, as the select list and as the alias list of derived table t, so
    // each position in a VALUES row lands in the JDBC column with the same index.
    labelSql("select " + columns.mkString(",") + " " +
      "from (" + "values " + values + ")" +
      " t(" + columns.mkString(",") + ")", false, true)

  }

  /**
   * Backslashes are escaped before quotes, so the backslash added for a quote is not doubled
   * again; O'Brien becomes 'O\'Brien'. String.valueOf turns a null value into the text null.
   */
  private def quoteLiteral(value: String): String =
    "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'"

  override protected def schemaType: String = "GET_COLUMNS"
}
