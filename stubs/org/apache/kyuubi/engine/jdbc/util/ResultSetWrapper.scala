// Stand-in for Apache Kyuubi's org.apache.kyuubi.engine.jdbc.util.ResultSetWrapper: reads a statement's
// result set into engine rows.
package org.apache.kyuubi.engine.jdbc.util

import java.sql.{ResultSet, ResultSetMetaData, Statement}

import scala.collection.mutable.ArrayBuffer

import org.apache.kyuubi.engine.jdbc.schema.Row

/**
 * Reads the statement's result set once; toArray drains its remaining rows as getObject values.
 */
class ResultSetWrapper(statement: Statement) {
  private lazy val resultSet: ResultSet = statement.getResultSet

  def getMetadata(): ResultSetMetaData = resultSet.getMetaData

  def toArray(): Array[Row] = {
    val columnCount = resultSet.getMetaData.getColumnCount
    val rows = ArrayBuffer[Row]()
    while (resultSet.next()) {
      rows += Row((1 to columnCount).map(i => resultSet.getObject(i)).toList)
    }
    rows.toArray
  }
}
