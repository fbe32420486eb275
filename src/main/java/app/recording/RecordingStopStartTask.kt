package app.recording

import app.activity.ActivityInfo as RecordingSources
import io.heap.core.api.plugin.contract.Source
import kotlinx.coroutines.runBlocking
import model.Event as StateProvider
import transform.TransformContext as PageviewData
import tracking.SourceInfo as RequestInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date
import app.logger.Logger as Log

internal class RecordingStopStartTask(
  private val stateProvider: StateProvider,
  private val pageviewData: PageviewData?,
  private val sources: Map<String, Source>,
  private val bridges: List<RuntimeBridge>,
  private val trackingController: TrackingController,
  private val date: Date,
  private val keepalive: Boolean,
  private val unauthInstallId: RecordingSources?,
  private val deviceInfo: RequestInfo?
) : () -> Unit {
  /**
   * Runs one recording transition from the state plan: stop, identify, start, session, pageview,
   * then cleanup, in that fixed order.
   */
  override fun invoke() {
    val plan = stateProvider.outcomes
    val snapshot = stateProvider.current
    val environment = snapshot.environment

    val envId = environment.activeSession
    val userId = environment.pageviewInfo
    val guestId = snapshot.lastPageview

    pageviewData?.let {
      trackingController.persistenceExecutor.execute(ConfigSend(trackingController, it))
    }

    // Each source and bridge is run to completion before the next one is handled.
    if (plan.shouldStopRecording && !plan.shouldStartRecording) {
      for (e in sources.entries) {
        // Each call is made once per source, so an empty map or bridge list just skips the step.
        runBlocking(block = StopRecordingCoroutine1(e))
        Log.log("Source " + e.key + " has completed all work related to stopRecording.")
      }
      for (bridge in bridges) {
        runBlocking(block = StopRecordingCoroutine2(bridge))
        Log.log("Bridge of type " + bridge.javaClass.simpleName + " has completed all work related to stopRecording.")
      }
    }

    // Identify and identity messages are queued after any stop finishes and before sources and
    // bridges are started.
    if (plan.shouldSendIdentify) {
      trackingController.persistenceExecutor.execute(IdentifySend(trackingController, environment, date))
    }
    if (plan.shouldSendIdentity) {
      trackingController.persistenceExecutor.execute(IdentitySend(trackingController, environment))
    }

    if (plan.shouldStartRecording) {
      for (entry in sources.entries) {
        runBlocking(block = RecordingUpdateCoroutine1(entry, snapshot, plan, keepalive, date, unauthInstallId))
        Log.log("Source " + entry.key + " has completed all work related to startRecording")
      }
      for (bridge in bridges) {
        runBlocking(block = StartRecordingCoroutine1(bridge, snapshot, plan, keepalive, date, unauthInstallId))
        Log.log("Bridge of type " + bridge.javaClass.simpleName + " has completed all work related to startRecording.")
      }
    }

    // Session work runs after start, so sources and bridges have the new state before receiving
    // session properties.
    if (plan.shouldStartSession) {
      pageviewData?.let {
        trackingController.persistenceExecutor.execute(SessionPageviewSend(trackingController, environment, envId, date, it, userId))
      }
      // Flushed both before and after the sources and bridges are told about the session.
      trackingController.persistenceExecutor.flush()

      // Each source and bridge receives the session info and date in turn.
      for (e in sources.entries) {
        runBlocking(block = trackingController.sourceSessionStart(e, envId, date))
      }
      for (bridge in bridges) {
        runBlocking(block = trackingController.bridgeSessionStart(bridge, envId, date))
      }
      trackingController.persistenceExecutor.flush()
    }
    // This flush runs even when no session starts; a new session has already flushed twice above.
    if (plan.shouldFlush) {
      trackingController.persistenceExecutor.flush()
    }

    // With no pageview data, the pageview and version-change messages are not queued.
    if (plan.shouldStartPageview) {
      pageviewData?.let {
        trackingController.persistenceExecutor.execute(PageviewSend(trackingController, environment, envId, date, it, guestId, deviceInfo))
      }
    }
    if (plan.versionChanged) {
      pageviewData?.let {
        trackingController.persistenceExecutor.execute(VersionChangeSend(trackingController, environment, envId, date, it, userId, plan))
      }
    }

    if (plan.shouldStartRecording) {
      trackingController.persistenceExecutor.execute(StaleSessionCleanup(trackingController, environment, envId, date))
    }

    // Runs only when a new session starts or identity is sent.
    if (plan.shouldStartSession || plan.shouldSendIdentity) {
      Sender.send(environment, date)
    }
  }
}
