/*
 * Declares the recording operations: starting and stopping, tracking events, pageviews and
 * interactions, setting and resetting identity, user and event properties, reading ids, and adding
 * or removing sources and runtime bridges. Most calls carry their own time as a Date. The tracking
 * calls can also carry the source library that made them and the pageview they belong to.
 */
package api

import interaction.InteractionType
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import tracking.Pageview
import tracking.PageviewProperties
import tracking.SourceInfo
import java.util.Date

/**
 * The operations of the library, as the facade hands them on.
 */
interface CoreApi {
    fun startRecording(envId: String, options: Options, timestamp: Date)

    fun stopRecording(isShuttingDown: Boolean)

    fun track(event: String, properties: Map<*, *>, timestamp: Date, attachedSource: SourceInfo?, sourceResult: Pageview?)

    /**
     * The returned Pageview is of the type that track and trackInteraction accept as sourceResult;
     * it may be null.
     */
    fun trackPageview(
        properties: PageviewProperties,
        timestamp: Date,
        attachedSource: SourceInfo?,
        bridge: RuntimeBridge?,
        mostRecentScreen: Any?
    ): Pageview?

    fun trackInteraction(
        responseClass: InteractionType?,
        tagName: String?,
        nodes: List<String>,
        id: String?,
        timestamp: Date,
        attachedSource: SourceInfo?,
        sourceResult: Pageview?,
        attributeNames: List<String>?,
        sourceProperties: Map<*, *>
    )

    fun identify(identity: String, timestamp: Date)

    fun resetIdentity(timestamp: Date)

    fun addUserProperties(properties: Map<*, *>)

    fun addEventProperties(properties: Map<*, *>)

    fun removeEventProperty(name: String)

    fun clearEventProperties()

    fun getEnvironmentId(): String?

    fun getUserId(): String?

    fun getIdentity(): String?

    fun getSessionId(timestamp: Date): String?

    fun fetchSessionId(timestamp: Date): String?

    fun addSource(source: Source, timestamp: Date)

    fun removeSource(name: String)

    fun addRuntimeBridge(bridge: RuntimeBridge, timestamp: Date)

    /**
     * A source is removed by its name, but a runtime bridge is removed by passing the bridge
     * object itself.
     */
    fun removeRuntimeBridge(bridge: RuntimeBridge)
}
