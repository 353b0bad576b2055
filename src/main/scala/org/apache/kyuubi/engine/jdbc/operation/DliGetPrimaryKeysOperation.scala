/*
 * Reports primary keys as absent: runInternal declares the six primary-key columns, then serves an
 * empty in-memory result and finishes immediately without issuing any query.
 */
package org.apache.kyuubi.engine.jdbc.operation

import org.apache.kyuubi.Logging
import org.apache.kyuubi.engine.jdbc.schema.{Column, Row, Schema}
import org.apache.kyuubi.operation.{ArrayFetchIterator, OperationState}
import org.apache.kyuubi.session.Session

class DliGetPrimaryKeysOperation(session: Session) extends JdbcOperation(session) with Logging {

  override protected def runInternal(): Unit = {
    addTimeoutMonitor(0L)
    schema = Schema(
      List(
        Column("TABLE_CAT", "VARCHAR", 12, 20, 0, "catalog", 20),
        Column("TABLE_SCHEM", "VARCHAR", 12, 20, 0, "schema", 20),
        Column("TABLE_NAME", "VARCHAR", 12, 20, 0, "name", 20),
        Column("COLUMN_NAME", "VARCHAR", 12, 20, 0, "name", 20),
        Column("KEY_SEQ", "VARCHAR", 12, 20, 0, "catalog", 20),
        Column("PK_NAME", "VARCHAR", 12, 20, 0, "name", 20))
    )

    // An empty array gives clients the column layout with zero rows.
    iter = new ArrayFetchIterator(Array[Row]())
    setState(OperationState.FINISHED)
  }
}
