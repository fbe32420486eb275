/*
 * Turns the loosely typed argument maps of bridged calls into the library's types: strings, lists,
 * options, log levels, pageview details and the calling library. Every typed read goes through
 * read, which treats an absent key or a null value as missing and a value of another type as
 * invalid. Each public getter then decides whether a missing value gives a default, gives null, or
 * fails. The warning is written through the PipelineLogger before the exception is thrown. A muted
 * logger still lets the call fail.
 */
package app.pageview.cache

import app.logger.LogLevel
import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import tracking.Pageview
import tracking.PageviewProperties
import tracking.SourceInfo
import java.net.URI
import java.util.Date

/**
 * Reads the arguments of a bridged call. A required argument that is missing, or any argument of
 * the wrong type, logs the given message and throws InvalidArgumentException.
 */
internal object BridgeArguments {
    /**
     * Unlike getOptionalString, a missing or null value fails here, not only a value that is not a
     * string.
     */
    fun getString(arguments: Map<String, Any?>?, key: String, invalidArgumentMessage: String, pipelineLogger: PipelineLogger): String =
        read<String>(arguments, key, invalidArgumentMessage, pipelineLogger) ?: invalid(invalidArgumentMessage, pipelineLogger)

    fun getOptionalString(arguments: Map<String, Any?>?, key: String, invalidArgumentMessage: String, pipelineLogger: PipelineLogger): String? =
        read<String>(arguments, key, invalidArgumentMessage, pipelineLogger)

    /** A missing map is an empty one. */
    fun getMap(arguments: Map<String, Any?>?, key: String, invalidArgumentMessage: String, pipelineLogger: PipelineLogger): Map<*, *> =
        read<Map<*, *>>(arguments, key, invalidArgumentMessage, pipelineLogger) ?: emptyMap<String, Any>()

    /** A missing list is an empty one. */
    fun getList(arguments: Map<String, Any?>?, key: String, invalidArgumentMessage: String, pipelineLogger: PipelineLogger): List<String> =
        stringsOf(read<List<*>>(arguments, key, invalidArgumentMessage, pipelineLogger) ?: emptyList<String>(), invalidArgumentMessage, pipelineLogger)

    /**
     * This never fails. It reads with a safe cast instead of through read, so a missing key or a
     * non-Boolean value gives the default.
     */
    fun getBoolean(arguments: Map<String, Any?>?, key: String, default: Boolean): Boolean = arguments?.get(key) as? Boolean ?: default

    /** The call's time in ms since the epoch, or now when none is given. */
    fun getDate(arguments: Map<String, Any?>?, method: String, pipelineLogger: PipelineLogger): Date =
        read<Number>(arguments, "javascriptEpochTimestamp", message(method, "an invalid timestamp"), pipelineLogger)
            ?.let { Date(it.toLong()) } ?: Date()

    /** The library that made the call: "sourceLibrary" holds its "name" and "version". */
    fun getTrackContext(arguments: Map<String, Any?>?, method: String, pipelineLogger: PipelineLogger): SourceInfo? {
        val invalidArgumentMessage = message(method, "an invalid source library")
        // With no sourceLibrary the call simply has no track context. A value that is not a map
        // fails.
        val library = read<Map<*, *>>(arguments, "sourceLibrary", invalidArgumentMessage, pipelineLogger) ?: return null
        // Once the map is present, both name and version must be strings. One message covers the
        // map and both of its entries.
        val name = library["name"] as? String ?: invalid(invalidArgumentMessage, pipelineLogger)
        val version = library["version"] as? String ?: invalid(invalidArgumentMessage, pipelineLogger)
        // The name goes into the SourceInfo and also into the LibraryInfo proto built with the
        // version.
        return SourceInfo(name, LibraryInfo.newBuilder().setName(name).setVersion(version).build())
    }

    /** The cached pageview that "pageviewKey" names. */
    fun getPageview(arguments: Map<String, Any?>?, method: String, pageviewLookup: PageviewCache, pipelineLogger: PipelineLogger): Pageview? =
        read<String>(arguments, "pageviewKey", message(method, "an invalid pageview key"), pipelineLogger)?.let { pageviewLookup.get(it) }

    /**
     * Every field here is optional: a missing map becomes empty and a missing string becomes null.
     * A value of the wrong type still fails the call.
     */
    fun getPageviewDetails(arguments: Map<String, Any?>?, method: String, pipelineLogger: PipelineLogger): PageviewProperties {
        val invalidArgumentMessage = message(method, "invalid pageview details")
        return PageviewProperties(
            sourceProperties = getMap(arguments, "sourceProperties", invalidArgumentMessage, pipelineLogger),
            pageviewProperties = getMap(arguments, "properties", invalidArgumentMessage, pipelineLogger),
            title = getOptionalString(arguments, "title", invalidArgumentMessage, pipelineLogger),
            componentName = getOptionalString(arguments, "componentName", invalidArgumentMessage, pipelineLogger),
            url = getOptionalString(arguments, "url", invalidArgumentMessage, pipelineLogger),
        )
    }

    /** The element "target" and the "selector"; either may be missing. */
    fun getTarget(arguments: Map<String, Any?>?, method: String, pipelineLogger: PipelineLogger): Pair<Map<String, Any?>?, String?> {
        val invalidArgumentMessage = message(method, "an invalid target")
        val target = read<Map<*, *>>(arguments, "target", invalidArgumentMessage, pipelineLogger)
        // Target keys are converted with toString. Both parts may be null, and choosing between a
        // target and a selector is left to the caller.
        return Pair(target?.mapKeys { it.key.toString() }, read<String>(arguments, "selector", invalidArgumentMessage, pipelineLogger))
    }

    /** The interaction's event names, e.g. "click". */
    fun getIdList(arguments: Map<String, Any?>?, method: String, pipelineLogger: PipelineLogger): List<String> {
        val invalidArgumentMessage = message(method, "an invalid list of events")
        // Unlike getList, a missing events list fails instead of becoming empty.
        val events = read<List<*>>(arguments, "events", invalidArgumentMessage, pipelineLogger) ?: invalid(invalidArgumentMessage, pipelineLogger)
        return stringsOf(events, invalidArgumentMessage, pipelineLogger)
    }

    /** The "options" map, as Options.toBridgeMap writes it; missing entries take their defaults. */
    fun getOptions(arguments: Map<String, Any?>?, pipelineLogger: PipelineLogger): Options {
        val invalidArgumentMessage = message("startRecording", "invalid options")
        // With no options map, all defaults apply.
        val options = read<Map<*, *>>(arguments, "options", invalidArgumentMessage, pipelineLogger) ?: return Options()
        val values = options.mapKeys { it.key.toString() }
        val baseUri = read<String>(values, "baseUri", invalidArgumentMessage, pipelineLogger)
        return Options(
            baseUri = baseUri?.let { runCatching { URI(it) }.getOrNull() ?: invalid(invalidArgumentMessage, pipelineLogger) } ?: Options().baseUri,
            disableDeviceCapture = read<Boolean>(values, "disableDeviceCapture", invalidArgumentMessage, pipelineLogger) ?: false,
            disableApplicationCapture = read<Boolean>(values, "disableApplicationCapture", invalidArgumentMessage, pipelineLogger) ?: false,
        )
    }

    /** "logLevel", by the names that heapLogger_logLevel answers. */
    fun getLogLevel(arguments: Map<String, Any?>?, method: String, pipelineLogger: PipelineLogger): LogLevel {
        val invalidArgumentMessage = message(method, "an invalid log level")
        val name = read<String>(arguments, "logLevel", invalidArgumentMessage, pipelineLogger)
        // Matching ignores case, so "debug" and "DEBUG" both give DEBUG. A missing logLevel also
        // fails, because equals with a null name matches no constant.
        return LogLevel.values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: invalid(invalidArgumentMessage, pipelineLogger)
    }

    /**
     * Reified so that the as? cast tests the real type. For List<*> and Map<*, *>, only the
     * container is checked; element types are checked later by stringsOf or not at all.
     */
    private inline fun <reified T> read(arguments: Map<String, Any?>?, key: String, invalidArgumentMessage: String, pipelineLogger: PipelineLogger): T? {
        // An absent key and a key mapped to null are both treated as missing and give null, not a
        // failure.
        val value = arguments?.get(key) ?: return null
        return value as? T ?: invalid(invalidArgumentMessage, pipelineLogger)
    }

    /**
     * The list is mapped in order and fails at the first element that is not a string. Example:
     * ["click", 3] fails on the 3.
     */
    private fun stringsOf(values: List<*>, invalidArgumentMessage: String, pipelineLogger: PipelineLogger): List<String> =
        values.map { it as? String ?: invalid(invalidArgumentMessage, pipelineLogger) }

    /**
     * Example: message("track", "an invalid timestamp") gives "HeapBridgeSupport.track received an
     * invalid timestamp and will not complete the bridged method call."
     */
    private fun message(method: String, what: String) =
        "HeapBridgeSupport.$method received $what and will not complete the bridged method call."

    /**
     * Returns Nothing, so it can end an elvis chain of any type. The warning is logged before the
     * throw, so it is recorded even if the caller catches the exception.
     */
    private fun invalid(invalidArgumentMessage: String, pipelineLogger: PipelineLogger): Nothing {
        pipelineLogger.warn(invalidArgumentMessage)
        throw InvalidArgumentException(invalidArgumentMessage)
    }
}
