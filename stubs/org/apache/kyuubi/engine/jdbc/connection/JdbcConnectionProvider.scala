// Stand-in for Apache Kyuubi's org.apache.kyuubi.engine.jdbc.connection.{JdbcConnectionProvider,
// ConnectionProvider}: the JDBC engine opens a session's connection through the provider found with
// ServiceLoader, by kyuubi.engine.jdbc.connection.provider when set, else by the driver class it handles.
package org.apache.kyuubi.engine.jdbc.connection

import java.sql.Connection
import java.util.ServiceLoader

import scala.collection.JavaConverters._

import org.apache.kyuubi.config.KyuubiConf

abstract class JdbcConnectionProvider {
  def name(): String

  def canHandle(providerClass: String): Boolean

  def getConnection(kyuubiConf: KyuubiConf): Connection
}

object ConnectionProvider {
  def create(kyuubiConf: KyuubiConf): Connection = {
    val driverClass = kyuubiConf.getOption("kyuubi.engine.jdbc.driver.class").get
    val providerName = kyuubiConf.getOption("kyuubi.engine.jdbc.connection.provider")
    ServiceLoader.load(classOf[JdbcConnectionProvider]).asScala
      .find(p => providerName.fold(p.canHandle(driverClass))(_.equalsIgnoreCase(p.name())))
      .getOrElse(throw new IllegalArgumentException(s"No JdbcConnectionProvider for $driverClass"))
      .getConnection(kyuubiConf)
  }
}
