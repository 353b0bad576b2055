/*
 * Answers a table-types request with a one-column schema and two fixed rows, MANAGED_TABLE and
 * EXTERNAL_TABLE, and marks the operation finished at once.
 */
package org.apache.kyuubi.engine.jdbc.operation

import org.apache.kyuubi.Logging
import org.apache.kyuubi.engine.jdbc.schema.{Column, Row, Schema}
import org.apache.kyuubi.operation.{ArrayFetchIterator, OperationState}
import org.apache.kyuubi.session.Session

class DliGetTableTypesOperation(session: Session) extends JdbcOperation(session) with Logging {

  /**
   * A fixed answer, built from constants without running any query.
   */
  override protected def runInternal(): Unit = {
    addTimeoutMonitor(0L)
    schema = Schema(List(Column(
      "TABLE_TYPE",
      "VARCHAR",
      12,
      20,
      0,
      "catalog",
      20)))

    // Each row holds exactly one value to match the single TABLE_TYPE column, and rows come back
    // in the order listed here.
    iter = new ArrayFetchIterator(Array(Row(List("MANAGED_TABLE")), Row(List("EXTERNAL_TABLE"))))
    setState(OperationState.FINISHED)
  }
}
