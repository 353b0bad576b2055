package org.apache.kyuubi.engine.jdbc.operation

import java.sql.Connection

import com.huawei.dli.kyuubi.jdbc.utils.DliConnectionUtils

import org.apache.kyuubi.config.KyuubiConf
import org.apache.kyuubi.engine.jdbc.connection.JdbcConnectionProvider

/**
 * Opens the engine's connections to DLI with the DLI JDBC driver, from the kyuubi.engine.dli.* settings.
 */
class DliConnectionProvider extends JdbcConnectionProvider {
  private val driverClass = "com.huawei.dli.jdbc.DliDriver"

  override def name(): String = "DliConnectionProvider"

  override def canHandle(providerClass: String): Boolean = driverClass.equalsIgnoreCase(providerClass)

  override def getConnection(kyuubiConf: KyuubiConf): Connection = DliConnectionUtils.newConnection(kyuubiConf)
}
