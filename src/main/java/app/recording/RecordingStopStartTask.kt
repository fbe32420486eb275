package app.recording

import E9.g_2
import state.StateProvider
import pageview.PageviewData
import sources.RecordingSources
import config.RequestInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date
import logging.Log

internal class RecordingStopStartTask(
  private val stateProvider: StateProvider,
  private val pageviewData: PageviewData?,
  private val sources: Map<String, *>,
  private val bridges: List<RuntimeBridge>,
  private val trackingController: TrackingController,
  private val date: Date,
  private val keepalive: Boolean,
  private val unauthInstallId: RecordingSources,
  private val deviceInfo: RequestInfo?
) : () -> Unit {
  /**
   * Runs one recording transition from the state plan: stop, identify, start, session, pageview,
   * then cleanup, in that fixed order.
   */
  override fun invoke() {
    val plan = stateProvider.plan
    val snapshot = stateProvider.snapshot
    val environment = snapshot.environment

    val envId = environment.sessionInfo
    val userId = environment.pageviewInfo
    val guestId = snapshot.pageviewInfo

    pageviewData?.let {
      trackingController.dispatcher.post(ConfigSend(trackingController, it))
    }

    // Each source and bridge is run to completion before the next one is handled.
    if (plan.shouldStopRecording && !plan.shouldStartRecording) {
      for (e in sources.entries) {
        // Each call is made once per source, so an empty map or bridge list just skips the step.
        g_2.f(null, StopRecordingCoroutine(e, null), 1, null)
        Log.log("Source " + e.key + " has completed all work related to stopRecording.")
      }
      for (bridge in bridges) {
        g_2.f(null, BridgeStopRecordingCoroutine(bridge, null), 1, null)
        Log.log("Bridge of type " + bridge.javaClass.simpleName + " has completed all work related to stopRecording.")
      }
    }

    // Identify and identity messages are queued after any stop finishes and before sources and
    // bridges are started.
    if (plan.shouldSendIdentify) {
      trackingController.dispatcher.post(IdentifySend(trackingController, environment, date))
    }
    if (plan.shouldSendIdentity) {
      trackingController.dispatcher.post(IdentitySend(trackingController, environment))
    }

    if (plan.shouldStartRecording) {
      for (entry in sources.entries) {
        g_2.f(null, RecordingUpdateCoroutine(entry, snapshot, plan, keepalive, date, unauthInstallId, null), 1, null)
        Log.log("Source " + entry.key + " has completed all work related to startRecording")
      }
      for (bridge in bridges) {
        g_2.f(null, StartRecordingCoroutine(bridge, snapshot, plan, keepalive, date, unauthInstallId, null), 1, null)
        Log.log("Bridge of type " + bridge.javaClass.simpleName + " has completed all work related to startRecording.")
      }
    }

    // Session work runs after start, so sources and bridges have the new state before receiving
    // session properties.
    if (plan.shouldStartSession) {
      pageviewData?.let {
        trackingController.dispatcher.post(SessionPageviewSend(trackingController, environment, envId, date, it, userId))
      }
      // Flushed both before and after the sources and bridges are told about the session.
      trackingController.sessions.flush()

      // Each source and bridge receives the session info and date in turn.
      for (e in sources.entries) {
        g_2.f(null, PropertySend(e, envId, date, null), 1, null)
      }
      for (bridge in bridges) {
        g_2.f(null, BridgeSend(bridge, envId, date, null), 1, null)
      }
      trackingController.sessions.flush()
    }
    // This flush runs even when no session starts; a new session has already flushed twice above.
    if (plan.shouldFlush) {
      trackingController.sessions.flush()
    }

    // With no pageview data, the pageview and version-change messages are not queued.
    if (plan.shouldStartPageview) {
      pageviewData?.let {
        trackingController.dispatcher.post(PageviewSend(trackingController, environment, envId, date, it, guestId, deviceInfo))
      }
    }
    if (plan.versionChanged) {
      pageviewData?.let {
        trackingController.dispatcher.post(VersionChangeSend(trackingController, environment, envId, date, it, userId, plan))
      }
    }

    if (plan.shouldStartRecording) {
      trackingController.dispatcher.post(StaleSessionCleanup(trackingController, environment, envId, date))
    }

    // Runs only when a new session starts or identity is sent.
    if (plan.shouldStartSession || plan.shouldSendIdentity) {
      Sender.send(environment, date)
    }
  }
}
