/*
 * Carries out the outcomes of one state update in a fixed order: config message, stop recording,
 * identify and identity messages, start recording, session start, flushes, pageview and
 * version-change messages, stale-session cleanup, then Sender.send. Message work is queued on the
 * tracking controller's persistence executor. Source and bridge callbacks run on the calling
 * thread through runBlocking, one after another. The environment, active session and pageviews are
 * read once from the snapshot and shared by every step.
 */
package app.recording

import app.activity.ActivityInfo
import io.heap.core.api.plugin.contract.Source
import kotlinx.coroutines.runBlocking
import model.Event
import transform.TransformContext
import tracking.SourceInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date
import app.logger.Logger

internal class RecordingStopStartTask(
  private val stateUpdate: Event,
  private val transformContext: TransformContext?,
  private val sources: Map<String, Source>,
  private val bridges: List<RuntimeBridge>,
  private val trackingController: TrackingController,
  private val date: Date,
  private val applicationForegrounded: Boolean,
  private val foregroundActivity: ActivityInfo?,
  private val attachedSource: SourceInfo?
) : () -> Unit {
  override fun invoke() {
    val plan = stateUpdate.outcomes
    val snapshot = stateUpdate.current
    val environment = snapshot.environment

    val activeSession = environment.activeSession
    val sessionPageview = environment.pageviewInfo
    val lastPageview = snapshot.lastPageview

    // The config message is queued before any other message, and only when a transform context
    // exists.
    transformContext?.let {
      trackingController.persistenceExecutor.execute(ConfigSend(trackingController, it))
    }

    // Each source and bridge is run to completion before the next one is handled.
    if (plan.shouldStopRecording && !plan.shouldStartRecording) {
      // Stopping is skipped when the plan also starts recording, so a restart runs only the start
      // callbacks. For example, stop=true and start=true gives no stop calls.
      for (e in sources.entries) {
        runBlocking(block = SourceStopRecordingCoroutine(e))
        Logger.log("Source " + e.key + " has completed all work related to stopRecording.")
      }
      for (bridge in bridges) {
        runBlocking(block = BridgeStopRecordingCoroutine(bridge))
        Logger.log("Bridge of type " + bridge.javaClass.simpleName + " has completed all work related to stopRecording.")
      }
    }

    // Both are queued ahead of the session, pageview and version-change messages below, and each
    // depends only on its own flag.
    if (plan.shouldSendIdentify) {
      trackingController.persistenceExecutor.execute(IdentifySend(trackingController, environment, date))
    }
    if (plan.shouldSendIdentity) {
      trackingController.persistenceExecutor.execute(IdentitySend(trackingController, environment))
    }

    if (plan.shouldStartRecording) {
      for (entry in sources.entries) {
        runBlocking(block = SourceStartRecordingCoroutine(entry, snapshot, plan, applicationForegrounded, date, foregroundActivity))
        Logger.log("Source " + entry.key + " has completed all work related to startRecording")
      }
      for (bridge in bridges) {
        runBlocking(block = BridgeStartRecordingCoroutine(bridge, snapshot, plan, applicationForegrounded, date, foregroundActivity))
        Logger.log("Bridge of type " + bridge.javaClass.simpleName + " has completed all work related to startRecording.")
      }
    }

    // Without a transform context, no session pageview is queued, but the flushes and
    // session-start callbacks still run.
    if (plan.shouldStartSession) {
      transformContext?.let {
        trackingController.persistenceExecutor.execute(SessionPageviewSend(trackingController, environment, activeSession, date, it, sessionPageview))
      }
      // Flushed both before and after the sources and bridges are told about the session.
      trackingController.persistenceExecutor.flush()

      for (e in sources.entries) {
        runBlocking(block = trackingController.sourceSessionStart(e, activeSession, date))
      }
      for (bridge in bridges) {
        runBlocking(block = trackingController.bridgeSessionStart(bridge, activeSession, date))
      }
      trackingController.persistenceExecutor.flush()
    }
    // This flush is separate from the session flushes, so a plan that both starts a session and
    // asks to flush flushes three times.
    if (plan.shouldFlush) {
      trackingController.persistenceExecutor.flush()
    }

    // With no transform context, the pageview and version-change messages are not queued.
    if (plan.shouldStartPageview) {
      transformContext?.let {
        // A new pageview uses the snapshot's last pageview and the attached source. The
        // version-change message below uses the environment's pageview instead.
        trackingController.persistenceExecutor.execute(PageviewSend(trackingController, environment, activeSession, date, it, lastPageview, attachedSource))
      }
    }
    if (plan.versionChanged) {
      transformContext?.let {
        trackingController.persistenceExecutor.execute(VersionChangeSend(trackingController, environment, activeSession, date, it, sessionPageview, plan))
      }
    }

    // Cleanup is queued after the pageview and version-change messages, which is why start
    // recording is tested a second time here.
    if (plan.shouldStartRecording) {
      trackingController.persistenceExecutor.execute(StaleSessionCleanup(trackingController, environment, activeSession, date))
    }

    // Sender.send is called directly on this thread, not through the executor, and only after
    // every message above has been queued.
    if (plan.shouldStartSession || plan.shouldSendIdentity) {
      Sender.send(environment, date)
    }
  }
}
