// Stand-in for Apache Kyuubi's org.apache.kyuubi.engine.jdbc.dialect.{JdbcDialect, JdbcDialects}
// (the 1.8 contract): a dialect the JDBC engine finds with ServiceLoader by name, either the setting
// kyuubi.engine.jdbc.type or the word after "jdbc:" in the connection URL.
package org.apache.kyuubi.engine.jdbc.dialect

import java.sql.{Connection, Statement}
import java.util
import java.util.ServiceLoader

import scala.collection.JavaConverters._

import org.apache.kyuubi.config.KyuubiConf
import org.apache.kyuubi.operation.Operation
import org.apache.kyuubi.session.Session

abstract class JdbcDialect {
  def createStatement(connection: Connection, fetchSize: Int = 1000): Statement

  def getCatalogsOperation(session: Session): Operation

  def getSchemasOperation(session: Session): Operation

  def getTablesQuery(catalog: String, schema: String, tableName: String, tableTypes: util.List[String]): String

  def getTableTypesOperation(session: Session): Operation

  def getColumnsQuery(
      session: Session,
      catalogName: String,
      schemaName: String,
      tableName: String,
      columnName: String): String

  def getFunctionsOperation(session: Session): Operation

  def getPrimaryKeysOperation(session: Session): Operation

  def name(): String
}

object JdbcDialects {
  def get(conf: KyuubiConf): JdbcDialect = {
    val shortName = conf.getOption("kyuubi.engine.jdbc.type").getOrElse {
      val url = conf.getOption("kyuubi.engine.jdbc.connection.url").get
      // This stub does not check the URL's form: without a second colon, substring throws
      // StringIndexOutOfBoundsException, whereas Kyuubi asserts the form first.
      url.substring(5, url.indexOf(":", 5))
    }
    ServiceLoader.load(classOf[JdbcDialect]).asScala.find(_.name().equalsIgnoreCase(shortName))
      .getOrElse(throw new IllegalArgumentException(s"No JdbcDialect named $shortName"))
  }
}
