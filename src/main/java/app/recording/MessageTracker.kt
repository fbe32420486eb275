/*
 * Stores one track message and then logs it. The builder is inserted through the data store under
 * the environment's env and user ids, the session id and the event date, together with the
 * transform context. The log text comes from a CustomEventLogger wrapping the same builder.
 */
package app.recording

import transform.TransformContext
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Message
import java.util.Date
import app.logger.Logger

internal class MessageTracker(
  private val trackingController: TrackingController,
  private val environment: EnvironmentState,
  private val sessionInfo: SessionInfo,
  private val date: Date,
  private val message: Message.Builder,
  private val transformContext: TransformContext
) : () -> Unit {
  override fun invoke() {
    trackingController.dataStoreSdkOperations.insertMessage(
      environment.envId,
      environment.userId,
      sessionInfo.id,
      date,
      message,
      transformContext
    )
    // Logging happens only after insertMessage returns, so a failing insert throws before anything
    // is logged.
    Logger.logLazily(messageProvider = CustomEventLogger(message))
  }
}
