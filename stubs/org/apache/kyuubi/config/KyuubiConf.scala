// Stand-in for Apache Kyuubi's org.apache.kyuubi.config.KyuubiConf: the engine's key/value settings
// (set from the --conf pairs the server passes, read with getOption).
package org.apache.kyuubi.config

import java.util.concurrent.ConcurrentHashMap

class KyuubiConf {
  private val settings = new ConcurrentHashMap[String, String]()

  def set(key: String, value: String): KyuubiConf = {
    settings.put(key, value)
    this
  }

  def unset(key: String): KyuubiConf = {
    settings.remove(key)
    this
  }

  def getOption(key: String): Option[String] = Option(settings.get(key))
}
