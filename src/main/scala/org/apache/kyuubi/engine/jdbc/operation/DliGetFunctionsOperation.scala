/*
 * Lists functions by running the labelled show functions statement through the base class, then
 * reshaping each result row to fit the six-column GET_FUNCTIONS schema, which is assigned when the
 * operation is constructed.
 */
package org.apache.kyuubi.engine.jdbc.operation

import com.huawei.dli.kyuubi.jdbc.DliKyuubiConst.labelSql
import org.apache.kyuubi.Logging
import org.apache.kyuubi.engine.jdbc.schema.{Column, Row, Schema}
import org.apache.kyuubi.session.Session

class DliGetFunctionsOperation(session: Session)
  extends DliMetaJdbcGetOperationBase(session)
    with Logging {

  /**
   * Each row gets two empty strings in front for catalog and schema, and an empty remark, 2 and a
   * fixed class name after, so a one-value row becomes six values. Null or empty input is returned
   * unchanged.
   */
  override protected def operateRows(rows: Array[Row]): Array[Row] = {
    if (rows == null || rows.length == 0) {
      rows
    } else {
      rows.toSeq.map(p =>
        Row(List("", "") ++ p.values ++ List("", 2, "com.huawei.dli.FunctionFakeClass"))
      ).toArray
    }
  }

  override protected def sql(): String = labelSql("show functions", false, true)

  override protected def schemaType: String = "GET_FUNCTIONS"

  schema = Schema(
    List(
      Column("FUNCTION_CAT", "VARCHAR", 12, 20, 0, "catalog", 2000),
      Column("FUNCTION_SCHEM", "VARCHAR", 12, 20, 0, "schema", 200),
      Column("FUNCTION_NAME", "VARCHAR", 12, 20, 0, "name", 200),
      Column("REMARKS", "VARCHAR", 12, 20, 0, "comment", 200),
      Column("FUNCTION_TYPE", "INT", 4, 20, 0, "type", 200),
      Column("SPECIFIC_NAME", "VARCHAR", 12, 20, 0, "type", 200))
  )
}
