// Stand-in for Apache Kyuubi's org.apache.kyuubi.Logging (Kyuubi is not served by the registry here):
// the logging mix-in, with the one member the plug-in calls, over slf4j.
package org.apache.kyuubi

import org.slf4j.{Logger, LoggerFactory}

trait Logging {
  @transient private lazy val logger: Logger = LoggerFactory.getLogger(getClass.getName.stripSuffix("$"))

  def info(message: => Any): Unit = if (logger.isInfoEnabled) logger.info(String.valueOf(message))
}
