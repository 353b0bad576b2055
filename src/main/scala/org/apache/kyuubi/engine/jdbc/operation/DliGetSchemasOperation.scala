/*
 * Lists databases for a schemas request. sql() supplies "show databases" passed through labelSql,
 * and operateRows reshapes the returned rows to fit the two-column schema set at construction.
 * Each kept row gets the catalog value "dli" appended, so a row holding only a name becomes (name,
 * "dli").
 */
package org.apache.kyuubi.engine.jdbc.operation

import com.huawei.dli.kyuubi.jdbc.DliKyuubiConst.labelSql
import org.apache.kyuubi.Logging
import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine.kyuubiConf
import org.apache.kyuubi.engine.jdbc.schema.{Column, Row, Schema}
import org.apache.kyuubi.session.Session

class DliGetSchemasOperation(session: Session)
  extends DliMetaJdbcGetOperationBase(session)
    with Logging {

  override protected def operateRows(rows: Array[Row]): Array[Row] = {
    // Null or empty input is logged and returned as is, so the filter and the appended catalog are
    // skipped.
    if (rows == null || rows.length == 0) {
      info("no result")
      rows
    } else {
      // A blank or unset option keeps every database; otherwise only names containing it are kept
      // (case-sensitive substring).
      val schemaName = kyuubiConf.getOption("kyuubi.engine.dli.schema.show.name").getOrElse("")
      rows.toSeq
        .filter(p => schemaName.trim.isEmpty || p.values.apply(0).toString.contains(schemaName))
        .map(p => Row(p.values :+ "dli"))
        .toArray
    }
  }

  override protected def sql(): String = labelSql("show databases", false, true)

  override protected def schemaType: String = "GET_SCHEMAS"

  schema = Schema(
    List(
      Column("TABLE_SCHEM", "VARCHAR", 12, 20, 0, "schema", 200),
      Column("TABLE_CATALOG", "VARCHAR", 12, 20, 0, "catalog", 2000))
  )
}
