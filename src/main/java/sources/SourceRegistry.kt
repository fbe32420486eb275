package sources

import app.activity.ActivityInfo
import app.logger.Logger
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import kotlinx.coroutines.runBlocking
import lifecycle.ActivityTracker
import lifecycle.AppVisibility
import model.Environment
import tracking.Pageview
import tracking.SourceInfo
import util.SerialExecutor
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The sources, by name, and the runtime bridges. One added while recording is brought up to date
 * and one removed while recording is stopped, on the source executor.
 */
class SourceRegistry(private val sourceCallbacksExecutor: SerialExecutor) {
    /**
     * Keyed by name, so there is at most one source per name.
     */
    private val sources = ConcurrentHashMap<String, Source>()
    private val runtimeBridges = CopyOnWriteArraySet<RuntimeBridge>()

    /**
     * Snapshots; later adds and removes do not show in them.
     */
    fun currentSources(): Map<String, Source> = sources.toMap()

    fun currentRuntimeBridges(): Set<RuntimeBridge> = runtimeBridges.toSet()

    fun addSource(source: Source, timestamp: Date, state: Environment) {
        val replaced = sources.put(source.name, source)
        // A different source under the same name is stopped before the new one is brought up to
        // date. Both go to the serial executor in that order.
        if (replaced != null && replaced != source) whileRecording(state) { replaced.onStopRecording() }
        // Adding an equal source again replays nothing.
        if (replaced != source) bringUpToDate(state, timestamp, source::onStartRecording, source::onApplicationForegrounded,
            source::onActivityForegrounded, source::onSessionStart)
    }

    fun removeSource(name: String, state: Environment) {
        // An unknown name is ignored.
        val removed = sources.remove(name) ?: return
        whileRecording(state) { removed.onStopRecording() }
    }

    fun addRuntimeBridge(bridge: RuntimeBridge, timestamp: Date, state: Environment) {
        // A bridge that is already present is not replayed a second time.
        if (!runtimeBridges.add(bridge)) return
        bringUpToDate(state, timestamp, bridge::onStartRecording, bridge::onApplicationForegrounded,
            bridge::onActivityForegrounded, bridge::onSessionStart)
    }

    fun removeRuntimeBridge(bridge: RuntimeBridge, state: Environment) {
        if (runtimeBridges.remove(bridge)) whileRecording(state) { bridge.onStopRecording() }
    }

    /**
     * A pageview of the current session is passed as it is; one of an earlier session is reissued
     * by the first runtime bridge that knows it.
     */
    suspend fun resolvePageview(state: Environment, pageview: Pageview?, attachedSource: SourceInfo?, timestamp: Date): Pageview? {
        if (pageview == null) return null
        val sessionId = state.environment.activeSession.id
        if (pageview.sessionId == sessionId) return pageview
        // Bridges are tried in the order they were added; the first non-null result wins.
        for (bridge in runtimeBridges) {
            bridge.reissuePageview(pageview, sessionId, timestamp)?.let { return it }
        }
        Logger.debug("The pageview from ${attachedSource?.name ?: "the caller"} belongs to an earlier session and was not reissued.")
        // Null when no bridge reissues the pageview, so the caller gets no pageview.
        return null
    }

    /**
     * Replays the recording's start, the foreground and activity, and the session to a part added
     * while recording, as they are when it is added.
     */
    private fun bringUpToDate(
        state: Environment,
        timestamp: Date,
        onStartRecording: suspend (Options) -> Unit,
        onApplicationForegrounded: suspend (Date) -> Unit,
        onActivityForegrounded: suspend (ActivityInfo, Date) -> Unit,
        onSessionStart: suspend (String, Date, Boolean) -> Unit,
    ) {
        // Read when the part is added, not when the executor runs the block.
        val foregrounded = AppVisibility.isForeground()
        val activity = ActivityTracker.currentActivity()
        whileRecording(state) {
            // The order is start, foreground, activity, then session; the session start is told
            // whether the app was in the foreground.
            onStartRecording(state.options)
            if (foregrounded) onApplicationForegrounded(timestamp)
            activity?.let { onActivityForegrounded(it, timestamp) }
            onSessionStart(state.environment.activeSession.id, timestamp, foregrounded)
        }
    }

    private fun whileRecording(state: Environment, block: suspend () -> Unit) {
        // state is the snapshot passed in, and nothing is queued when it is empty. runBlocking
        // makes each block finish before the executor takes the next one.
        if (state != Environment.empty) sourceCallbacksExecutor.execute { runBlocking { block() } }
    }
}
