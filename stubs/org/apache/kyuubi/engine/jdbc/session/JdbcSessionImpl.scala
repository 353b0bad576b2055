// Stand-in for Apache Kyuubi's org.apache.kyuubi.engine.jdbc.session.JdbcSessionImpl: a session of the
// JDBC engine, holding the connection its connection provider opened.
package org.apache.kyuubi.engine.jdbc.session

import java.sql.Connection

import org.apache.kyuubi.config.KyuubiConf
import org.apache.kyuubi.engine.jdbc.connection.ConnectionProvider
import org.apache.kyuubi.session.Session

class JdbcSessionImpl(conf: KyuubiConf) extends Session {
  private[jdbc] var sessionConnection: Connection = _

  override def open(): Unit = sessionConnection = ConnectionProvider.create(conf)

  override def close(): Unit = if (sessionConnection != null) sessionConnection.close()
}
