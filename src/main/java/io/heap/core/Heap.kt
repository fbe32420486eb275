/*
 * Forwards each public call to a single TrackingController, which the first startRecording builds
 * from the application context. Creation happens under the object's monitor, and the field is
 * volatile, so concurrent first calls build only one controller. Every later startRecording reuses
 * that controller with its own arguments. All other methods reach the controller through
 * controller(), so before it exists they do nothing and getters return null. Building also
 * registers the activity tracker for lifecycle callbacks and registers two serial executors with
 * the worker registry.
 */
package io.heap.core

import android.app.Application
import android.content.Context
import app.logger.Logger
import app.recording.TrackingController
import app.state.storage.FileEnvironmentStateStore
import core.WorkerRegistry
import interaction.InteractionType
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import lifecycle.ActivityTracker
import partner.PartnerSdk
import services.DataUploaderService
import services.InfoBuilder
import services.SqliteDataStore
import services.UploadCoordinatorService
import tracking.Pageview
import tracking.PageviewProperties
import tracking.SourceInfo
import transform.TransformPipeline
import util.SerialExecutor
import java.util.Date

/**
 * The library's entry point. The first startRecording sets the library up; calls before it are
 * dropped with a log.
 */
object Heap {
    /**
     * Volatile, so a controller assigned inside the synchronized block is seen by methods that
     * read it without the lock.
     */
    @Volatile
    private var controller: TrackingController? = null

    fun startRecording(context: Context, environmentId: String, options: Options = Options(), date: Date = Date()) {
        val controller = synchronized(this) {
            // The check and the assignment share the lock, so two threads racing through the first
            // call cannot build two controllers. The application context is used so that the
            // controller holds no activity.
            controller ?: build(context.applicationContext).also { controller = it }
        }
        // Called outside the lock, and on every call, not only the first.
        controller.startRecording(environmentId, options, date)
    }

    fun stopRecording(deleteUser: Boolean = false) {
        controller("stopRecording")?.stopRecording(deleteUser)
    }

    fun track(
        event: String,
        properties: Map<*, *> = emptyMap<String, Any>(),
        date: Date = Date(),
        trackContext: SourceInfo? = null,
        pageview: Pageview? = null,
    ) {
        controller("track")?.track(event, properties, date, trackContext, pageview)
    }

    fun trackPageview(
        pageviewDetails: PageviewProperties,
        date: Date = Date(),
        trackContext: SourceInfo? = null,
        bridge: RuntimeBridge? = null,
        requestId: Any? = null,
    ): Pageview? = controller("trackPageview")?.trackPageview(pageviewDetails, date, trackContext, bridge, requestId)

    /**
     * An interaction with an element, described by its "tagName", "id", "nodes" and "attributes";
     * the callback's name goes with the source properties.
     */
    fun trackInteraction(
        target: Map<String, Any?>,
        events: List<String>,
        callbackName: String? = null,
        date: Date = Date(),
        trackContext: SourceInfo? = null,
        pageview: Pageview? = null,
        sourceProperties: Map<*, *> = emptyMap<String, Any>(),
    ) {
        // Example: events ["focus", "click"] give CLICK, since "focus" names no type. A tagName or
        // id that is not a string becomes null, and nodes that are not a list become an empty
        // list. Only the keys of "attributes" are kept, as strings.
        controller("trackInteraction")?.trackInteraction(
            InteractionType.from(events),
            target["tagName"] as? String,
            (target["nodes"] as? List<*>)?.map { it.toString() }.orEmpty(),
            target["id"] as? String,
            date,
            trackContext,
            pageview,
            (target["attributes"] as? Map<*, *>)?.keys?.map { it.toString() },
            withCallbackName(sourceProperties, callbackName),
        )
    }

    /** An interaction with what a selector names. */
    fun trackInteraction(
        selector: String,
        events: List<String>,
        callbackName: String? = null,
        date: Date = Date(),
        trackContext: SourceInfo? = null,
        pageview: Pageview? = null,
        sourceProperties: Map<*, *> = emptyMap<String, Any>(),
    ) {
        // The selector becomes the only node, and the tag name, id and attribute names are all
        // null.
        controller("trackInteraction")?.trackInteraction(
            InteractionType.from(events), null, listOf(selector), null, date, trackContext, pageview, null,
            withCallbackName(sourceProperties, callbackName),
        )
    }

    fun identify(identity: String, date: Date = Date()) {
        controller("identify")?.identify(identity, date)
    }

    fun resetIdentity(date: Date = Date()) {
        controller("resetIdentity")?.resetIdentity(date)
    }

    fun addUserProperties(properties: Map<*, *>) {
        controller("addUserProperties")?.addUserProperties(properties)
    }

    fun addEventProperties(properties: Map<*, *>) {
        controller("addEventProperties")?.addEventProperties(properties)
    }

    fun removeEventProperty(name: String) {
        controller("removeEventProperty")?.removeEventProperty(name)
    }

    fun clearEventProperties() {
        controller("clearEventProperties")?.clearEventProperties()
    }

    fun getEnvironmentId(): String? = controller("getEnvironmentId")?.getEnvironmentId()

    fun getUserId(): String? = controller("getUserId")?.getUserId()

    fun getIdentity(): String? = controller("getIdentity")?.getIdentity()

    fun getSessionId(date: Date = Date()): String? = controller("getSessionId")?.getSessionId(date)

    fun fetchSessionId(date: Date = Date()): String? = controller("fetchSessionId")?.fetchSessionId(date)

    fun addSource(source: Source, date: Date = Date()) {
        controller("addSource")?.addSource(source, date)
    }

    fun removeSource(name: String) {
        controller("removeSource")?.removeSource(name)
    }

    fun addRuntimeBridge(bridge: RuntimeBridge, date: Date = Date()) {
        controller("addRuntimeBridge")?.addRuntimeBridge(bridge, date)
    }

    fun removeRuntimeBridge(bridge: RuntimeBridge) {
        controller("removeRuntimeBridge")?.removeRuntimeBridge(bridge)
    }

    /**
     * Reads the volatile field once into a local, so the null check and the returned value always
     * agree.
     */
    private fun controller(method: String): TrackingController? {
        val controller = controller
        if (controller == null) Logger.info("Heap.$method was called before Heap.startRecording and will be ignored.")
        return controller
    }

    /**
     * Example: {"a" to 1} with callbackName "onTap" gives {"a" to 1, "callbackName" to "onTap"}.
     * The plus replaces any callbackName already present.
     */
    private fun withCallbackName(sourceProperties: Map<*, *>, callbackName: String?): Map<*, *> =
        if (callbackName == null) sourceProperties else sourceProperties + ("callbackName" to callbackName)

    private fun build(context: Context): TrackingController {
        (context as Application).registerActivityLifecycleCallbacks(ActivityTracker)
        // Lazy, so SQLite is opened on first use. The three providers that follow all return this
        // same instance.
        val dataStore by lazy { SqliteDataStore(context) }
        // Two separate TransformPipeline instances and two SerialExecutors go to the controller.
        // Each executor is registered so that WorkerRegistry.flushAll calls flush on it.
        return TrackingController(
            FileEnvironmentStateStore.LazyStoreProvider(context),
            { dataStore },
            { dataStore },
            { dataStore },
            { InfoBuilder(context) },
            ::DataUploaderService,
            ::UploadCoordinatorService,
            TransformPipeline(),
            TransformPipeline(),
            PartnerSdk,
            SerialExecutor().also(WorkerRegistry::register),
            SerialExecutor().also(WorkerRegistry::register),
        )
    }
}
