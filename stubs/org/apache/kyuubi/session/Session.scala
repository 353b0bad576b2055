// Stand-in for Apache Kyuubi's org.apache.kyuubi.session.Session: a client session the engine opens
// and closes; operations are created for it.
package org.apache.kyuubi.session

trait Session {
  def open(): Unit

  def close(): Unit
}
