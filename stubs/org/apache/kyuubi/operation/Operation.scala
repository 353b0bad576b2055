// Stand-in for Apache Kyuubi's org.apache.kyuubi.operation.{Operation, OperationHandle, OperationState}.
// Kyuubi hands result metadata and row sets to the client as Thrift structures; here they are the
// column names and the rows' values.
package org.apache.kyuubi.operation

import java.util.UUID

import org.apache.kyuubi.operation.log.OperationLog

trait Operation {
  def run(): Unit

  def getHandle: OperationHandle

  def getOperationLog: Option[OperationLog]

  def getResultSetMetadata: Seq[String]

  def getNextRowSet(rowSetSize: Int): Seq[Seq[Any]]
}

case class OperationHandle(identifier: UUID = UUID.randomUUID())

object OperationState extends Enumeration {
  type OperationState = Value
  val INITIALIZED, RUNNING, FINISHED, TIMEOUT, ERROR = Value
}
