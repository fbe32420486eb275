/*
 * Coordinates recording: each public call takes a fair lock, asks the EventFactory for an updated
 * environment snapshot plus outcome flags, and turns those outcomes into tasks on serial
 * executors. buildEvent runs the synchronous transform pipeline on a new TransformContext, then
 * dispatchUpdate copies the registered sources and runtime bridges and queues a
 * RecordingStopStartTask on the source executor. Tasks are queued while the lock is held, so they
 * reach that executor in the same order as the state changes behind them. Messages, interaction
 * commits and lifecycle callbacks also run on the source executor, while user-property writes go
 * to the persistence executor. Calls that find the state equal to Environment.empty are dropped.
 */
package app.recording

import app.activity.ActivityInfo
import api.AppStateListener
import api.CoreApi
import com.google.protobuf.Timestamp
import integration.ExternalIntegration
import interaction.InteractionBuilder
import interaction.InteractionType
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.TrackProtos.Event
import io.heap.core.common.proto.TrackProtos.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import lifecycle.ActivityTracker
import lifecycle.AppVisibility
import app.logger.Logger
import model.Environment
import model.Event as TrackedEvent
import pipeline.TransformCallbacks
import pipeline.TransformPipelineHandle
import services.ConfigStore
import services.DataUploaderService
import services.InfoBuilder
import services.PropertyStore
import environment.EnvironmentStateStore
import services.Tracker
import services.UploadCoordinatorService
import sources.SourceRegistry
import state.EventFactory
import tracking.Pageview
import tracking.PageviewProperties
import tracking.SourceInfo
import transform.TransformContext
import transform.TransformPipeline
import util.IdGenerator
import util.SerialExecutor
import util.ProtoEncoders.toTimestamp
import util.sanitized
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Providers are passed in instead of services, so each service is only built on first use. The two
 * SerialExecutor defaults give one queue for source callbacks and dispatch tasks, and a separate
 * queue for persistence writes.
 */
class TrackingController(
    stateStoreServiceProvider: EnvironmentStateStore.Provider,
    dataStorePruneServiceProvider: Tracker.Provider,
    dataStoreSdkOperationsProvider: PropertyStore.Provider,
    dataStoreUploaderOperationsProvider: ConfigStore.Provider,
    infoBuilderProvider: InfoBuilder.Provider,
    private val dataUploaderServiceProvider: DataUploaderService.Provider,
    uploadCoordinatorServiceProvider: UploadCoordinatorService.Provider,
    private val syncTransformPipeline: TransformPipeline,
    internal val asyncTransformPipeline: TransformPipeline,
    private val contentsquareExternalIntegrationProvider: ExternalIntegration,
    private val sourceCallbacksExecutor: SerialExecutor = SerialExecutor(),
    internal val persistenceExecutor: SerialExecutor = SerialExecutor()
) : CoreApi, TransformPipelineHandle {
    /**
     * Each lazy service is created by its provider on first access. With the default synchronized
     * lazy mode, create runs once even when threads race.
     */
    private val stateStoreService: EnvironmentStateStore by lazy { stateStoreServiceProvider.create() }
    internal val infoBuilder: InfoBuilder by lazy { infoBuilderProvider.create() }
    private val uploadCoordinatorService: UploadCoordinatorService by lazy { uploadCoordinatorServiceProvider.create() }
    /**
     * All environment state is read and changed through stateManager.
     */
    val stateManager: EventFactory by lazy { EventFactory(stateStoreService, infoBuilder) }
    val sourceRegistry: SourceRegistry by lazy { SourceRegistry(sourceCallbacksExecutor) }

    /**
     * Returned by getTransformCallbacks; it overrides nothing, so it keeps whatever default bodies
     * TransformCallbacks declares.
     */
    private val noopCallback = object : TransformCallbacks {}

    /**
     * The time and the copies of sources and bridges are taken on the calling thread before
     * queuing. The queued callback therefore reports when the change was seen and which sources
     * existed then, even if the executor runs it later.
     */
    private val appStateListener = object : AppStateListener {
        override fun onAppStateChanged(state: AppVisibility.State) {
            val runtimeTimestamp = Date()
            // Only the Source values are kept; the names are dropped.
            val currentSources = sourceRegistry.currentSources().map { (_, source) ->
                source
            }
            val currentRuntimeBridges = sourceRegistry.currentRuntimeBridges()

            // Only the foreground and background states are dispatched; any other state is logged
            // and ignored.
            when (state) {
                AppVisibility.State.VISIBILITY_STATE_APP_FOREGROUND -> sourceCallbacksExecutor.execute {
                    // The dispatch block builder returns a lambda, and the trailing () invokes it
                    // inside the executor task.
                    foregroundDispatchBlock(currentSources, currentRuntimeBridges, runtimeTimestamp)()
                }
                AppVisibility.State.VISIBILITY_STATE_APP_BACKGROUND -> sourceCallbacksExecutor.execute {
                    backgroundDispatchBlock(currentSources, currentRuntimeBridges, runtimeTimestamp)()
                }
                else -> Logger.debug("SDK encountered an unknown app state.")
            }
        }
    }

    /**
     * Uses the same snapshot-then-queue steps as appStateListener, once for each activity change.
     */
    private val activityListener = object : ActivityTracker.Listener {
        override fun onActivityChanged(activity: ActivityInfo) {
            val currentSources = sourceRegistry.currentSources().map { (_, source) ->
                source
            }
            val currentRuntimeBridges = sourceRegistry.currentRuntimeBridges()
            val runtimeTimestamp = Date()

            sourceCallbacksExecutor.execute {
                activityDispatchBlock(currentSources, currentRuntimeBridges, activity, runtimeTimestamp)()
            }
        }
    }

    internal val dataStorePruneService: Tracker by lazy { dataStorePruneServiceProvider.create() }
    internal val dataStoreSdkOperations: PropertyStore by lazy { dataStoreSdkOperationsProvider.create() }
    private val dataStoreUploaderOperations: ConfigStore by lazy { dataStoreUploaderOperationsProvider.create() }
    /**
     * Fair mode hands the lock to the longest-waiting thread, so calls queue their tasks in about
     * the order they arrived. Because the lock is reentrant, a block that calls back into another
     * locked method on the same thread does not deadlock.
     */
    private val lock = ReentrantLock(true) // fair

    /**
     * Returns the block's result while the lock is held. withLock releases the lock even if the
     * block throws. The return inside it is allowed because withLock is inline.
     */
    private fun <T> runLocked(block: () -> T): T {
        lock.withLock {
            return block()
        }
    }

    override fun getTransformCallbacks(): TransformCallbacks {
        return noopCallback
    }

    /**
     * Reads the session without refreshing it. Example: an expiration of 1000 ms with a timestamp
     * of 1500 ms returns null instead of starting a session. An empty id also maps to null.
     */
    override fun getSessionId(timestamp: Date): String? = runLocked {
        val sessionExpiration = stateManager.currentState().environment.sessionExpirationMs
        if (sessionExpiration < timestamp.time) {
            Logger.info(
                "Heap.getSessionId was called after the session expired and will return null. To get a valid session in this scenario, use fetchSessionId instead."
            )
            return@runLocked null
        }

        stateManager.currentState().environment.activeSession.id.takeIf { it.isNotEmpty() }
    }

    override fun identify(identity: String, timestamp: Date) {
        runLocked {
            val eventUpdate = stateManager.identify(identity, timestamp)
            // When a session starts, buildEvent runs the transforms before dispatching. Otherwise
            // the update is dispatched with no TransformContext.
            if (eventUpdate.outcomes.shouldStartSession) {
                buildEvent(eventUpdate, timestamp)
            } else {
                dispatchUpdate(eventUpdate, timestamp, null)
            }
        }
    }

    /**
     * Unlike most calls, this one and addSource, removeSource and addRuntimeBridge read the state
     * without taking the lock.
     */
    override fun removeRuntimeBridge(bridge: RuntimeBridge) {
        sourceRegistry.removeRuntimeBridge(bridge, stateManager.currentState())
    }

    override fun clearEventProperties() {
        runLocked {
            stateManager.clearEventProperties()
        }
    }

    override fun trackPageview(
        properties: PageviewProperties,
        timestamp: Date,
        attachedSource: SourceInfo?,
        bridge: RuntimeBridge?,
        mostRecentScreen: Any?
    ): Pageview? {
        // The pageview's event is built inside the lock so its dispatch is queued before updates
        // from later calls. The Pageview itself is assembled afterwards from the returned
        // snapshot.
        val updateWithLatestSessionInfo = runLocked {
            // A missing source is recorded under the name "(unnamed source)".
            val eventUpdate = stateManager.updatePageview(
                properties.sourceProperties,
                properties.pageviewProperties,
                properties.title,
                properties.componentName,
                properties.url,
                attachedSource?.name ?: "(unnamed source)",
                timestamp
            )

            // The external integration is told about a new session before any pageview event is
            // built for it.
            if (eventUpdate.outcomes.shouldStartSession) {
                contentsquareExternalIntegrationProvider.onNewSession()
            }
            if (eventUpdate.outcomes.shouldStartPageview) {
                buildEvent(eventUpdate, timestamp, attachedSource)
            }
            return@runLocked eventUpdate
        }

        // This returns null when no pageview was created.
        if (!updateWithLatestSessionInfo.outcomes.shouldStartPageview) {
            return null
        }

        // Session and pageview come from the snapshot the locked block returned, not from a fresh
        // currentState read. They therefore match this update even if another call changes the
        // state after the lock is released.
        val latestSessionInfo = updateWithLatestSessionInfo.current.environment.activeSession
        val latestPageview = updateWithLatestSessionInfo.current.lastPageview
        val sourceInfo = attachedSource?.libraryInfo

        val pageview = Pageview(
            latestSessionInfo,
            latestPageview,
            sourceInfo,
            bridge,
            properties,
            mostRecentScreen
        )

        // The log uses the plain word "source" when no source is attached.
        val sourceHint = attachedSource?.name ?: "source"
        Logger.info("Tracked pageview from $sourceHint.")
        Logger.debug("Pageview = $pageview")
        return pageview
    }

    /**
     * If no environment is loaded, nothing is written. Otherwise the properties are sanitized into
     * a String map, and the writes are queued on the persistence executor.
     */
    override fun addUserProperties(properties: Map<*, *>) {
        runLocked {
            if (stateManager.currentState() == Environment.empty) {
                Logger.info("No current environment loaded. User properties will not be added.")
                return@runLocked
            }

            val userProperties = properties.sanitized()
            // The environment is read once under the lock and handed to the block, which uses its
            // env and user ids when the executor runs it.
            val currentEnvironment = stateManager.currentState()

            persistenceExecutor.execute(userPropertiesBlock(userProperties, currentEnvironment))
        }
    }

    /**
     * An empty string maps to null here and in getUserId and getEnvironmentId, so callers cannot
     * tell an unset value from an empty one.
     */
    override fun getIdentity(): String? = runLocked {
        val identity = stateManager.currentState().environment.identity
        identity.takeIf { it.isNotEmpty() }
    }

    override fun getUserId(): String? = runLocked {
        val userId = stateManager.currentState().environment.userId
        userId.takeIf { it.isNotEmpty() }
    }

    override fun getEnvironmentId(): String? = runLocked {
        val environmentId = stateManager.currentState().environment.envId
        environmentId.takeIf { it.isNotEmpty() }
    }

    override fun startRecording(envId: String, options: Options, timestamp: Date) {
        val eventUpdate = runLocked {
            val initalizedEvent = stateManager.startRecording(envId, options, timestamp)

            // OptionsApplier is queued before the session or state dispatch below, so it is
            // submitted to the source executor first.
            if (initalizedEvent.outcomes.shouldStartRecording) {
                // OptionsApplier gets the options and this controller. It is queued only when the
                // outcomes say recording starts.
                sourceCallbacksExecutor.execute(OptionsApplier(options, this))
            }

            if (initalizedEvent.outcomes.shouldStartSession) {
                buildEvent(initalizedEvent, timestamp)
            } else {
                dispatchUpdate(initalizedEvent, timestamp, null)
            }

            return@runLocked initalizedEvent
        }

        // The upload coordinator starts outside the lock, with a new data uploader built for
        // options.baseUri, the uploader config store and stateManager.
        if (eventUpdate.outcomes.shouldStartRecording) {
            uploadCoordinatorService.start(
                envId,
                dataUploaderServiceProvider.create(infoBuilder, options.baseUri),
                dataStoreUploaderOperations,
                stateManager
            )
        }

        // Both listeners are added whatever the outcomes were; stopRecording removes them.
        AppVisibility.addListener(appStateListener)
        ActivityTracker.addListener(activityListener)
    }

    override fun resetIdentity(timestamp: Date) {
        runLocked {
            val eventUpdate = stateManager.resetIdentity(timestamp)
            if (eventUpdate.outcomes.shouldStartSession) {
                buildEvent(eventUpdate, timestamp)
            } else {
                dispatchUpdate(eventUpdate, timestamp, null)
            }
        }
    }

    override fun track(
        event: String,
        properties: Map<*, *>,
        timestamp: Date,
        attachedSource: SourceInfo?,
        sourceResult: Pageview?
    ) {
        // Properties are sanitized before any lock is taken.
        val standardizedProperties = properties.sanitized()
        // trackEventBlock returns null for an empty name, a name that is too long, or a missing
        // environment. In those cases track returns without queuing anything.
        val updateResults = runLocked(trackEventBlock(event, timestamp)) ?: return

        val environment = updateResults.current.environment
        val sessionInfo = environment.activeSession
        val sourceLibrary = attachedSource?.libraryInfo

        // runBlocking makes the calling thread wait for the registry to resolve a pageview, which
        // may be null. The lock is not held during this wait.
        val transformedPageview = runBlocking {
            sourceRegistry.resolvePageview(updateResults.current, sourceResult, attachedSource, timestamp)
        }

        runLocked {
            // This runs under the lock so that the state update is queued ahead of the event's
            // message.
            val transformContext = buildEvent(updateResults, timestamp)
            // If the resolved pageview has pageviewInfo, it is used; otherwise the snapshot's last
            // pageview is used. MessageBuilder runs on the source executor after the dispatch task
            // that buildEvent just queued.
            sourceCallbacksExecutor.execute(
                MessageBuilder(
                    this,
                    environment,
                    timestamp,
                    sourceLibrary,
                    transformedPageview?.pageviewInfo ?: updateResults.current.lastPageview,
                    event,
                    standardizedProperties,
                    sessionInfo,
                    transformContext
                )
            )
        }
    }

    /**
     * Unlike getSessionId, this first refreshes the session at timestamp through getStateAt. An
     * expired session can therefore be replaced, and the returned id is the one in the refreshed
     * state.
     */
    override fun fetchSessionId(timestamp: Date): String? {
        val sessionIdWhenLoaded = getStateAt(timestamp).environment.activeSession.id
        return sessionIdWhenLoaded.takeIf { it.isNotEmpty() }
    }

    override fun addEventProperties(properties: Map<*, *>) {
        runLocked {
            stateManager.addEventProperties(properties.sanitized())
        }
    }

    override fun trackInteraction(
        responseClass: InteractionType?,
        tagName: String?,
        nodes: List<String>,
        id: String?,
        timestamp: Date,
        attachedSource: SourceInfo?,
        sourceResult: Pageview?,
        attributeNames: List<String>?,
        sourceProperties: Map<*, *>
    ) {
        // Returns early when startInteractionEvent gives null, which happens when no environment
        // is loaded.
        val interaction = startInteractionEvent(
            timestamp,
            attachedSource,
            sourceResult
        ) ?: return

        interaction.setResponseClass(responseClass)
        interaction.setTagName(tagName)
        interaction.setNodes(nodes)
        interaction.setId(id)
        interaction.setAttributeNames(attributeNames)
        interaction.setSourceProperties(sourceProperties.sanitized())

        // commit is queued on the source executor, so it runs after the dispatch task that
        // buildEvent queued inside startInteractionEvent.
        sourceCallbacksExecutor.execute { interaction.commit() }
    }

    override fun addSource(source: Source, timestamp: Date) {
        sourceRegistry.addSource(source, timestamp, stateManager.currentState())
    }

    override fun removeSource(name: String) {
        sourceRegistry.removeSource(name, stateManager.currentState())
    }

    /**
     * The shutdown update is dispatched with the current time and no transform context. Both
     * listeners are then detached outside the lock.
     */
    override fun stopRecording(isShuttingDown: Boolean) {
        runLocked {
            val shutdownEvent = stateManager.stopRecording(isShuttingDown)
            dispatchUpdate(shutdownEvent, Date(), null)
        }

        AppVisibility.removeListener(appStateListener)
        ActivityTracker.removeListener(activityListener)
    }

    override fun removeEventProperty(name: String) {
        runLocked {
            stateManager.removeEventProperty(name)
        }
    }

    override fun addRuntimeBridge(bridge: RuntimeBridge, timestamp: Date) {
        sourceRegistry.addRuntimeBridge(bridge, timestamp, stateManager.currentState())
    }

    /**
     * refreshSession is passed false here, whereas track and the interaction path pass true. If a
     * session starts, it still goes through buildEvent so sources are told about it.
     */
    private fun getStateAt(atTimestamp: Date): Environment {
        return runLocked {
            val eventWithoutUpdates = stateManager.refreshSession(false, atTimestamp)
            if (eventWithoutUpdates.outcomes.shouldStartSession) {
                buildEvent(eventWithoutUpdates, atTimestamp)
            }
            return@runLocked eventWithoutUpdates.current
        }
    }

    /**
     * Builds the TransformContext from the update's env id, user id and session id and runs the
     * sync pipeline on it in the caller's thread. It then dispatches the update and returns the
     * same context for the caller to attach to messages or interactions.
     */
    fun buildEvent(updateResults: TrackedEvent, timestamp: Date, attachedSource: SourceInfo? = null): TransformContext {
        val environment = updateResults.current.environment
        val transformedEvent = TransformContext(
            environment.envId,
            environment.userId,
            environment.activeSession.id,
            timestamp
        )

        syncTransformPipeline.process(transformedEvent)
        dispatchUpdate(updateResults, timestamp, transformedEvent, attachedSource)

        return transformedEvent
    }

    /**
     * toMap and toList copy the registry's current sources and bridges at call time, so the queued
     * task works on those lists.
     */
    fun dispatchUpdate(
        updateResults: TrackedEvent,
        timestamp: Date,
        transformedEvent: TransformContext?,
        attachedSource: SourceInfo? = null
    ) {
        dispatchUpdateWithSources(
            updateResults = updateResults,
            timestamp = timestamp,
            currentSources = sourceRegistry.currentSources().toMap(),
            currentRuntimeBridges = sourceRegistry.currentRuntimeBridges().toList(),
            transformedEvent = transformedEvent,
            attachedSource = attachedSource
        )
    }

    /**
     * The default values for foregroundActivity and applicationForegrounded are evaluated when
     * this method is called. The task therefore carries the activity and visibility at dispatch
     * time, not the ones at run time.
     */
    fun dispatchUpdateWithSources(
        updateResults: TrackedEvent,
        timestamp: Date,
        currentSources: Map<String, Source>,
        currentRuntimeBridges: List<RuntimeBridge>,
        transformedEvent: TransformContext?,
        attachedSource: SourceInfo? = null,
        foregroundActivity: ActivityInfo? = ActivityTracker.currentActivity(),
        applicationForegrounded: Boolean = AppVisibility.isForeground()
    ) {
        sourceCallbacksExecutor.execute(
            RecordingStopStartTask(
                updateResults,
                transformedEvent,
                currentSources,
                currentRuntimeBridges,
                this,
                timestamp,
                applicationForegrounded,
                foregroundActivity,
                attachedSource
            )
        )
    }

    /**
     * Under the lock, this refreshes the session and builds the transform context. Outside the
     * lock, it fills a protobuf Message builder from the snapshot and wraps it in an
     * InteractionBuilder. The caller must set fields and commit. It returns null when no
     * environment is loaded.
     */
    fun startInteractionEvent(
        timestamp: Date,
        attachedSource: SourceInfo?,
        sourceResult: Pageview?
    ): InteractionBuilder? {
        // This is set inside the runLocked lambda, because that lambda returns the event update
        // rather than the context.
        var uncommitedEventData: TransformContext? = null
        val uncommitedEvent = runLocked {
            if (stateManager.currentState() == Environment.empty) {
                if (attachedSource == null) {
                    Logger.info("Heap.uncommitedInteractionEvent was called before Heap.startRecording and the event will not be recorded.")
                } else {
                    Logger.info(
                        "Heap.uncommitedInteractionEvent was called before Heap.startRecording and the event will not be recorded. " +
                                "It is possible that the {${attachedSource.name}} library was not properly configured."
                    )
                }
                return@runLocked null
            }

            // Passing true matches track's refresh, and attachedSource goes to buildEvent so the
            // dispatch task knows which source triggered it.
            val eventUpdate = stateManager.refreshSession(true, timestamp)
            uncommitedEventData = buildEvent(eventUpdate, timestamp, attachedSource)
            return@runLocked eventUpdate
        } ?: return null

        val stateSnapshot = uncommitedEvent.current

        val environment = stateSnapshot.environment
        val mostRecentSessionInfo = environment.activeSession
        val interactionLibraryInfo = attachedSource?.libraryInfo

        // The message gets a new id plus the env, user, time, application, device, library and
        // session fields. Event is left empty at this point.
        val message = Message.newBuilder().apply {
            setId(IdGenerator.newId())

            setEnvId(environment.envId)
            setUserId(environment.userId)
            // Identity is only set when the environment reports one.
            if (environment.hasIdentity()) {
                setIdentity(environment.identity)
            }

            // toTimestamp converts the Date into a protobuf Timestamp.
            setTime(toTimestamp(Timestamp.newBuilder(), timestamp))

            setApplication(infoBuilder.applicationInfo())
            setDevice(infoBuilder.deviceInfo())

            setLibrary(infoBuilder.libraryInfo())
            if (interactionLibraryInfo != null) {
                setSourceLibrary(interactionLibraryInfo)
            }

            setSession(mostRecentSessionInfo)
            // The current event properties are sanitized before they are copied in.
            putAllProperties(environment.propertiesMap.sanitized())

            setEvent(Event.newBuilder().build())
        }

        val transformedEvent = uncommitedEventData ?: return null

        val interaction = InteractionBuilder(
            message,
            dataStoreSdkOperations,
            sourceCallbacksExecutor,
            persistenceExecutor,
            transformedEvent
        )

        // The visibility is read when the interaction is created, not when it is committed.
        interaction.setVisibility(AppVisibility.currentState().toProto())

        // This blocks the caller until the registry resolves the pageview for the snapshot, as in
        // track.
        runBlocking {
            interaction.setPageview(
                sourceRegistry.resolvePageview(stateSnapshot, sourceResult, attachedSource, timestamp)
            )
        }

        return interaction
    }

    /**
     * Runs inside runLocked. Example: a name of 1025 UTF-16 code units is rejected and one of 1024
     * is accepted.
     */
    private fun trackEventBlock(name: String, timestamp: Date): () -> TrackedEvent? = track@{
        if (name.isEmpty()) {
            Logger.warn("Event name is empty. Ignoring call to Heap.track.")
            return@track null
        }
        if (name.length > 1024) {
            Logger.warn("Event name is too long, exceeds 1024 UTF-16 code units. Ignoring call to Heap.track.")
            return@track null
        }
        // The event is created before the environment check, so refreshSession runs even when the
        // block then returns null.
        val event = stateManager.refreshSession(true, timestamp)
        if (stateManager.currentState() == Environment.empty) {
            Logger.warn("No current environment loaded. Event will not be tracked.")
            return@track null
        }
        // The refreshed update is returned as is; properties are not handled here.
        event
    }

    private fun userPropertiesBlock(
        properties: Map<String, String>,
        currentState: Environment,
    ): () -> Unit = {
        for ((key, value) in properties) {
            // Each entry is written separately with the captured env and user ids; an empty map
            // writes nothing.
            dataStoreSdkOperations.addUserProperty(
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
            // runBlocking holds the executor thread while each suspend call runs, so later tasks
            // on the queue wait. All sources are called before any bridge.
            runBlocking { source.onApplicationForegrounded(timestamp) }
        }
        for (bridge in bridges) {
            runBlocking { bridge.onApplicationForegrounded(timestamp) }
        }
    }

    /**
     * Same order and blocking as foregroundDispatchBlock, calling onApplicationBackgrounded.
     */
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

    /**
     * Every source and then every bridge gets the captured activity and time.
     */
    private fun activityDispatchBlock(
        sources: List<Source>,
        bridges: Set<RuntimeBridge>,
        activity: ActivityInfo,
        timestamp: Date,
    ): () -> Unit = {
        for (source in sources) {
            runBlocking { source.onActivityForegrounded(activity, timestamp) }
        }
        for (bridge in bridges) {
            runBlocking { bridge.onActivityForegrounded(activity, timestamp) }
        }
    }

    /**
     * Returns a suspend block for a caller to launch. After onSessionStart, it passes the current
     * activity, if any, to onActivityForegrounded so the source sees it in the new session.
     * Visibility and activity are read when the block runs, not when it is created.
     */
    internal fun sourceSessionStart(
        source: Map.Entry<String, Source>,
        activeSession: SessionInfo,
        timestamp: Date,
    ): suspend CoroutineScope.() -> Unit = {
        source.value.onSessionStart(
            activeSession.id,
            timestamp,
            AppVisibility.isForeground(),
        )
        Logger.debug("Source ${source.key} has completed all work related to session initialization.")
        val currentActivity = ActivityTracker.currentActivity()
        if (currentActivity != null) {
            source.value.onActivityForegrounded(currentActivity, timestamp)
        }
    }

    /**
     * Same steps as sourceSessionStart for a runtime bridge, without the completion log.
     */
    internal fun bridgeSessionStart(
        bridge: RuntimeBridge,
        activeSession: SessionInfo,
        timestamp: Date,
    ): suspend CoroutineScope.() -> Unit = {
        bridge.onSessionStart(
            activeSession.id,
            timestamp,
            AppVisibility.isForeground(),
        )
        val currentActivity = ActivityTracker.currentActivity()
        if (currentActivity != null) {
            bridge.onActivityForegrounded(currentActivity, timestamp)
        }
    }
}
