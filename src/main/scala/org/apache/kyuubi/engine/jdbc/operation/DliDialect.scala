package org.apache.kyuubi.engine.jdbc.operation

import java.sql.{Connection, Statement}
import java.util
import java.util.concurrent.atomic.AtomicBoolean

import com.huawei.dli.kyuubi.jdbc.DlikyuubiStatment
import com.huawei.dli.kyuubi.jdbc.cache.SchemaTableAsyncCache

import org.apache.kyuubi.engine.jdbc.dialect.JdbcDialect
import org.apache.kyuubi.operation.Operation
import org.apache.kyuubi.session.Session

/**
 * The dialect Kyuubi's JDBC engine loads for jdbc:dli:// URLs: statements go through the transformer
 * chain and the result cache, metadata calls through the Dli operations. The tables and columns
 * queries are the SQL the engine then runs as a statement; the table types argument is not used.
 */
class DliDialect extends JdbcDialect {

  override def createStatement(connection: Connection, fetchSize: Int): Statement = {
    DliDialect.startCache()
    new DlikyuubiStatment(connection.createStatement())
  }

  override def getCatalogsOperation(session: Session): Operation = new DliGetCatalogsOperation(session)

  override def getSchemasOperation(session: Session): Operation = new DliGetSchemasOperation(session)

  override def getTablesQuery(
      catalog: String,
      schema: String,
      tableName: String,
      tableTypes: util.List[String]): String = new DliGetTablesOperation(schema, tableName).operationSql()

  override def getTableTypesOperation(session: Session): Operation = new DliGetTableTypesOperation(session)

  override def getColumnsQuery(
      session: Session,
      catalogName: String,
      schemaName: String,
      tableName: String,
      columnName: String): String = new DliGetColumnsOperation(schemaName, tableName, columnName).operationSql()

  override def getFunctionsOperation(session: Session): Operation = new DliGetFunctionsOperation(session)

  override def getPrimaryKeysOperation(session: Session): Operation = new DliGetPrimaryKeysOperation(session)

  override def name(): String = "dli"
}

object DliDialect {
  private val cacheStarted = new AtomicBoolean(false)

  /** The cache warmer starts once per engine, on its first statement. */
  private def startCache(): Unit = if (cacheStarted.compareAndSet(false, true)) SchemaTableAsyncCache.cache()
}
