// Stand-in for Apache Kyuubi's org.apache.kyuubi.operation.log.OperationLog: the per-operation log the
// engine offers to clients. Nothing here writes to it; it is created for an operation and handed back.
package org.apache.kyuubi.operation.log

import org.apache.kyuubi.operation.OperationHandle
import org.apache.kyuubi.session.Session

class OperationLog(session: Session, handle: OperationHandle)

object OperationLog {
  def createOperationLog(session: Session, opHandle: OperationHandle): OperationLog =
    new OperationLog(session, opHandle)
}
