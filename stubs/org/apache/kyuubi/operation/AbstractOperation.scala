// Stand-in for Apache Kyuubi's org.apache.kyuubi.operation.AbstractOperation: state, handle and
// query-timeout monitor shared by the engine's operations.
package org.apache.kyuubi.operation

import java.util.concurrent.{Executors, ScheduledExecutorService, TimeUnit}

import org.apache.kyuubi.Logging
import org.apache.kyuubi.operation.OperationState.OperationState
import org.apache.kyuubi.operation.log.OperationLog
import org.apache.kyuubi.session.Session

abstract class AbstractOperation(session: Session) extends Operation with Logging {
  private val handle = OperationHandle()
  @volatile protected var state: OperationState = OperationState.INITIALIZED
  private var timeoutExecutor: ScheduledExecutorService = _

  protected def runInternal(): Unit

  override final def run(): Unit = {
    setState(OperationState.RUNNING)
    runInternal()
  }

  override def getHandle: OperationHandle = handle

  override def getOperationLog: Option[OperationLog] = None

  protected def setState(newState: OperationState): Unit = state = newState

  /** Times the operation out after queryTimeout seconds; 0 or less starts no monitor. */
  protected def addTimeoutMonitor(queryTimeout: Long): Unit = if (queryTimeout > 0) {
    // This stub uses an ordinary thread, whereas Kyuubi creates a daemon timeout thread.
    timeoutExecutor = Executors.newSingleThreadScheduledExecutor()
    timeoutExecutor.schedule(new Runnable {
      // On timeout this stub only sets the state, whereas Kyuubi's operation also cleans up.
      override def run(): Unit = setState(OperationState.TIMEOUT)
    }, queryTimeout, TimeUnit.SECONDS)
  }

  protected def shutdownTimeoutMonitor(): Unit = if (timeoutExecutor != null) timeoutExecutor.shutdownNow()
}
