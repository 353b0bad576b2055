// Stand-in for Apache Kyuubi's org.apache.kyuubi.engine.jdbc.operation.JdbcOperation: base of the JDBC
// engine's operations (result schema and rows, the dialect, error handling), and the row set the engine
// builds from them, each value encoded by its column's java.sql.Types code.
package org.apache.kyuubi.engine.jdbc.operation

import java.sql.Types

import scala.collection.mutable.ArrayBuffer

import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine
import org.apache.kyuubi.engine.jdbc.dialect.{JdbcDialect, JdbcDialects}
import org.apache.kyuubi.engine.jdbc.schema.{Column, Row, Schema}
import org.apache.kyuubi.operation.{AbstractOperation, OperationState}
import org.apache.kyuubi.session.Session

abstract class JdbcOperation(session: Session) extends AbstractOperation(session) {
  protected var schema: Schema = _
  protected var iter: Iterator[Row] = _
  protected lazy val dialect: JdbcDialect = JdbcDialects.get(JdbcSQLEngine.kyuubiConf)

  protected def onError(cancel: Boolean = false): PartialFunction[Throwable, Unit] = {
    case e: Throwable =>
      setState(OperationState.ERROR)
      throw e
  }

  override def getResultSetMetadata: Seq[String] = schema.columns.map(_.name)

  override def getNextRowSet(rowSetSize: Int): Seq[Seq[Any]] = {
    val rows = ArrayBuffer[Seq[Any]]()
    while (rows.size < rowSetSize && iter.hasNext) {
      val row = iter.next()
      rows += schema.columns.indices.map(i => encode(schema.columns(i), row.values(i)))
    }
    rows
  }

  private def encode(column: Column, value: Any): Any = if (value == null) null else column.sqlType match {
    case Types.TINYINT | Types.SMALLINT | Types.INTEGER => value.asInstanceOf[Integer].intValue()
    case Types.BIGINT => value.asInstanceOf[java.lang.Long].longValue()
    case _ => String.valueOf(value)
  }
}
