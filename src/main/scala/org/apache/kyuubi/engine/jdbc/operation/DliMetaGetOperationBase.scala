/*
 * Base for metadata lookups that run a subclass-supplied SQL statement over a new DLI connection
 * opened for dbName. The rows that come back are then narrowed by a name pattern. query executes
 * adaptQuerySql and passes the result through filter, which matches against filterKey.
 */
package org.apache.kyuubi.engine.jdbc.operation

import java.util.regex.Pattern

import com.huawei.dli.kyuubi.jdbc.utils.{DliClientUtils, DliConnectionUtils}

import org.apache.kyuubi.Logging
import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine
import org.apache.kyuubi.engine.jdbc.schema.Row

abstract class DliMetaGetOperationBase(dbName: String, tableName: String) extends Logging {

  protected def adaptQuerySql(): String

  def operationSql(): String = {
    ""
  }

  protected def schemaType: String

  protected def filterKey(): String = ""

  /**
   * Case-insensitive substring match on the name, where "%" and "*" stand for any characters: key
   * "ord" keeps "Orders" and "sales_order". Rows of two or more values are (database, table, ...).
   */
  protected def filter(rows: Array[Row]): Array[Row] = {
    if (rows == null || rows.length == 0) {
      return rows
    }
    val key = filterKey()
    // A null or empty key, or a bare "%", keeps every row.
    if (key == null || key.isEmpty || key.equals("%")) {
      return rows
    }
    // Each piece between wildcards is regex-quoted, so "a%b" matches a literal "a", then anything,
    // then "b". find() leaves the match unanchored.
    val pattern = Pattern.compile(key.split("[%*]").map(Pattern.quote).mkString(".*"), Pattern.CASE_INSENSITIVE)
    // Rows with null or empty values are dropped.
    rows.filter(p => p.values != null && p.values.size > 0 && pattern.matcher(p.values
      .apply(if (p.values.size > 1) 1 else 0).toString).find())
  }

  protected def useDefaultDB(): Boolean = true

  protected def query(): Array[Row] = {
    import scala.collection.JavaConverters._
    val connection = DliConnectionUtils.newConnection(JdbcSQLEngine.kyuubiConf, dbName, null)
    filter(DliClientUtils.executeQuery(adaptQuerySql(), connection).asScala.toArray)
  }
}
