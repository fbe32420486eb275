package app.recording

import config.FilterConfig
import config.RequestInfo
import lifecycle.PageviewStarter
import state.StateProvider
import java.util.Date

/**
 * Starts the pageview for the current state snapshot and returns the starter's result.
 */
internal suspend fun SuspendStateTask(
  stateProvider: StateProvider,
  trackingController: TrackingController,
  filterConfig: FilterConfig,
  requestInfo: RequestInfo?,
  date: Date
): Any? {
  // Reads the snapshot once so the pageview starts from a single consistent state.
  val snapshot = stateProvider.snapshot
  val sessionContext = trackingController.sessionContext
  // With no request info, the starter receives a null request id.
  val requestId = requestInfo?.id
  return PageviewStarter.start(snapshot, sessionContext, filterConfig, requestId, date);
}
