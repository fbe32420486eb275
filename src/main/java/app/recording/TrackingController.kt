package app.recording

import activity.TrackedActivity
import builder.PageviewInfoBuilder
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.common.proto.CommonProtos.SessionInfo
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import lifecycle.ActivityTracker
import lifecycle.SessionState
import logging.Logger
import pageview.PageviewMeta
import pageview.PageviewRequest
import session.Session
import state.Environment
import state.Event
import storage.SessionRecord
import store.ConfigProvider
import store.ConfigStore
import store.PropertyStore
import store.Tracker

internal class TrackingController {

    private fun trackEventBlock(name: String, timestamp: Date): () -> Event? = track@{
        if (name.isEmpty()) {
            Logger.warn("Event name is empty. Ignoring call to Heap.track.")
            return@track null
        }
        // String.length counts UTF-16 code units, so a character outside the Basic Multilingual
        // Plane counts as two; a name of exactly 1024 units is still accepted.
        if (name.length > 1024) {
            Logger.warn("Event name is too long, exceeds 1024 UTF-16 code units. Ignoring call to Heap.track.")
            return@track null
        }
        // The event is created before the environment check, so createEvent runs even when the
        // block then returns null.
        val event = stateManager.createEvent(true, timestamp)
        // No event is returned while the current state equals the empty environment.
        if (stateManager.currentState == Environment.empty()) {
            Logger.warn("No current environment loaded. Event will not be tracked.")
            return@track null
        }
        event
    }

    private fun disposeBlock(session: Session): () -> Unit = {
        session.dispose()
    }

    private fun pageviewBlock(
        session: Session,
        environment: Environment,
        request: PageviewRequest,
        meta: PageviewMeta?,
        date: Date,
    ): suspend CoroutineScope.() -> Unit = {
        val info = PageviewInfoBuilder.build(
            environment,
            sourceRegistry,
            request,
            meta?.title,
            date,
        )
        session.addPageviewInfo(info)
    }

    /**
     * build runs only when the returned function is invoked, not when the factory is made.
     */
    private fun trackerFactory(builder: Tracker.Builder): () -> Tracker = {
        builder.build()
    }

    private fun configProviderFactory(builder: ConfigProvider.Builder): () -> ConfigProvider = {
        builder.build()
    }

    private fun propertyStoreFactory(builder: PropertyStore.Builder): () -> PropertyStore = {
        builder.build()
    }

    private fun configStoreFactory(builder: ConfigStore.Builder): () -> ConfigStore = {
        builder.build()
    }

    private fun userPropertiesBlock(
        properties: Map<String, String>,
        currentState: Environment,
    ): () -> Unit = {
        for ((key, value) in properties) {
            // Every property is stored under the environment and user of the state passed in when
            // the block was made; an empty map stores nothing.
            propertyStore.addUserProperty(
                currentState.environment.envId,
                currentState.environment.userId,
                key,
                value,
            )
        }
    }

    // Each callback runs to completion before the next one is started.
    private fun foregroundDispatchBlock(
        sources: List<Source>,
        bridges: Set<RuntimeBridge>,
        timestamp: Date,
    ): () -> Unit = {
        for (source in sources) {
            // runBlocking blocks the invoking thread; all sources are notified, in list order,
            // before any bridge, and bridges follow the set's iteration order.
            runBlocking { source.onApplicationForegrounded(timestamp) }
        }
        for (bridge in bridges) {
            runBlocking { bridge.onApplicationForegrounded(timestamp) }
        }
    }

    private fun backgroundDispatchBlock(
        sources: List<Source>,
        bridges: Set<RuntimeBridge>,
        timestamp: Date,
    ): () -> Unit = {
        for (source in sources) {
            runBlocking { source.onApplicationBackgrounded(timestamp) }
        }
        for (bridge in bridges) {
            runBlocking { bridge.onApplicationBackgrounded(timestamp) }
        }
    }

    private fun activityDispatchBlock(
        sources: List<Source>,
        bridges: Set<RuntimeBridge>,
        activity: TrackedActivity,
        timestamp: Date,
    ): () -> Unit = {
        for (source in sources) {
            runBlocking { source.onActivityForegrounded(activity, timestamp) }
        }
        for (bridge in bridges) {
            runBlocking { bridge.onActivityForegrounded(activity, timestamp) }
        }
    }

    private fun storeSessionBlock(record: SessionRecord): () -> Unit = {
        sessionStore.save(record)
    }

    private fun sourceSessionStart(
        source: Map.Entry<String, Source>,
        activeSession: SessionInfo,
        timestamp: Date,
    ): suspend CoroutineScope.() -> Unit = {
        source.value.onSessionStart(
            activeSession.id,
            timestamp,
            SessionState.isNewSession(),
        )
        Logger.debug("Source ${source.key} has completed all work related to session initialization.")
        val currentActivity = ActivityTracker.getCurrentActivity()
        if (currentActivity != null) {
            // The current activity is sent only after onSessionStart has returned, so the source
            // sees the session first; nothing is sent when no activity is current.
            source.value.onActivityForegrounded(currentActivity, timestamp)
        }
    }

    private fun bridgeSessionStart(
        bridge: RuntimeBridge,
        activeSession: SessionInfo,
        timestamp: Date,
    ): suspend CoroutineScope.() -> Unit = {
        bridge.onSessionStart(
            activeSession.id,
            timestamp,
            SessionState.isNewSession(),
        )
        val currentActivity = ActivityTracker.getCurrentActivity()
        if (currentActivity != null) {
            // As with sources, the activity follows onSessionStart and is skipped when none is
            // current.
            bridge.onActivityForegrounded(currentActivity, timestamp)
        }
    }
}
