/*
 * Answers a catalog listing without running any query: runInternal sets a one-column TABLE_CAT
 * schema, serves the single fixed row "dli" from an in-memory iterator and marks the operation
 * finished at once.
 */
package org.apache.kyuubi.engine.jdbc.operation

import org.apache.kyuubi.Logging
import org.apache.kyuubi.engine.jdbc.schema.{Column, Row, Schema}
import org.apache.kyuubi.operation.{ArrayFetchIterator, OperationState}
import org.apache.kyuubi.session.Session

class DliGetCatalogsOperation(session: Session) extends JdbcOperation(session) with Logging {

  override protected def runInternal(): Unit = {
    addTimeoutMonitor(0L)
    schema = Schema(List(Column(
      "TABLE_CAT",
      "VARCHAR",
      12,
      20,
      0,
      "catalog",
      20)))

    iter = new ArrayFetchIterator(Array(Row(List("dli"))))
    setState(OperationState.FINISHED)
  }
}
