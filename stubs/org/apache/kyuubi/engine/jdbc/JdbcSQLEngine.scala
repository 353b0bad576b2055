// Stand-in for Apache Kyuubi's org.apache.kyuubi.engine.jdbc.JdbcSQLEngine: the JDBC engine's
// process-wide settings, filled from the --conf pairs it is started with (see JdbcEngineHost).
package org.apache.kyuubi.engine.jdbc

import org.apache.kyuubi.config.KyuubiConf

object JdbcSQLEngine {
  val kyuubiConf: KyuubiConf = new KyuubiConf()
}
