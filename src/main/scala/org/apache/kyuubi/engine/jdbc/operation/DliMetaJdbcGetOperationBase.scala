/*
 * Base for metadata operations that run a subclass's sql() on the session's JDBC connection and
 * serve the rows from an in-memory iterator. runInternal registers a timeout monitor, then
 * executes synchronously. Result rows pass through operateRows before being stored in iter, and
 * the state becomes FINISHED on success. Exceptions go to onError, and the monitor is shut down
 * afterwards in every case.
 */
package org.apache.kyuubi.engine.jdbc.operation

import java.sql.Statement

import org.apache.kyuubi.Logging
import org.apache.kyuubi.engine.jdbc.schema.Row
import org.apache.kyuubi.engine.jdbc.session.JdbcSessionImpl
import org.apache.kyuubi.engine.jdbc.util.ResultSetWrapper
import org.apache.kyuubi.operation.{ArrayFetchIterator, OperationState}
import org.apache.kyuubi.operation.log.OperationLog
import org.apache.kyuubi.session.Session

abstract class DliMetaJdbcGetOperationBase(session: Session) extends JdbcOperation(session)
  with Logging {

  private val operationLog: OperationLog = OperationLog.createOperationLog(session, getHandle)
  override def getOperationLog: Option[OperationLog] = Option(operationLog)

  override protected def runInternal(): Unit = {
    // The monitor is registered before execution so that executeStatement's finally block has one
    // to shut down.
    addTimeoutMonitor(0)
    executeStatement()
  }

  protected def sql(): String

  protected def schemaType: String

  protected def operateRows(rows: Array[Row]): Array[Row] = rows

  private def executeStatement(): Unit = {
    var jdbcStatement: Statement = null
    try {
      // The cast requires a JdbcSessionImpl session. Any other session type throws
      // ClassCastException here, which the catch below handles.
      jdbcStatement = dialect.createStatement(session
        .asInstanceOf[JdbcSessionImpl].sessionConnection)
      val hasResult = jdbcStatement.execute(sql())
      if (hasResult) {
        val resultSetWrapper = new ResultSetWrapper(jdbcStatement)
        val rows = operateRows(resultSetWrapper.toArray)
        info(s"obj result with size: ${rows.size}")
        iter = new ArrayFetchIterator(rows)
      } else {
        info("obj result with no")
        // A statement with no result set yields no rows.
        iter = new ArrayFetchIterator(Array[Row]())
      }
      setState(OperationState.FINISHED)
    } catch {
      // onError supplies the handler for any exception thrown above.
      onError(true)
    } finally {
      if (jdbcStatement != null) {
        // Under JDBC rules, closeOnCompletion closes the statement once its dependent result sets
        // are closed, rather than closing it immediately.
        jdbcStatement.closeOnCompletion()
      }
      shutdownTimeoutMonitor()
    }
  }
}
