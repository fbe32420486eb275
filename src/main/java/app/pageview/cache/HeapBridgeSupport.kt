/*
 * Connects a host runtime, reached through an InvocationSender delegate, to the static Heap SDK in
 * both directions. Inbound calls arrive in dispatchMethod as a method name plus an argument map,
 * are validated through BridgeArguments and forwarded to Heap. Outbound, the same instance acts as
 * a RuntimeBridge and a LogSink, sending SDK lifecycle events and log lines to the delegate;
 * lifecycle events suspend in invokeDelegate until resolveCallback delivers the reply through the
 * callback registry. pageCache links the keys handed out by trackPageview to SDK pageviews, so
 * later calls and reissuePageview can resolve them. setDelegate must run before
 * attachRuntimeBridge or attachLogChannel, which otherwise return false.
 */
package app.pageview.cache

import android.content.Context
import app.activity.ActivityInfo
import app.logger.LogLevel
import app.logger.LogSink
import app.logger.Logger
import tracking.Pageview
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date
import java.util.UUID
import kotlin.coroutines.suspendCoroutine

/**
 * Implements both RuntimeBridge and LogSink so one instance can be registered with Heap and
 * installed as the Logger sink.
 */
internal class HeapBridgeSupport(private val context: Context) : RuntimeBridge, LogSink {
  /**
   * Set once attachLogChannel has installed this instance as the Logger sink.
   */
  private var loggerAttached: Boolean = false
  /**
   * The sink that was active just before attachLogChannel replaced it with this instance.
   */
  private var previousLogger: LogSink? = null
  /**
   * Diagnostics about the bridge itself; attachLogChannel disables it.
   */
  private val pipelineLogger = PipelineLogger()
  /**
   * Maps generated pageview keys to the pageviews returned by Heap.trackPageview.
   */
  private val pageCache = PageviewCache()
  /**
   * Null until setDelegate runs; while null, log output is dropped and invokeDelegate fails.
   */
  private var delegate: InvocationSender? = null
  /**
   * Holds pending replies to outbound invocations, keyed by the callback name sent with each
   * invocation.
   */
  private val callbacks = CallbackRegistry()
  /**
   * Passed to every callback registration made by invokeDelegate.
   */
  private var timeoutMillis = 5_000L

  /**
   * Routes on the exact method string. Argument readers may throw InvalidArgumentException, and
   * unrecognised names throw UnknownMethodException. Mutating calls return null, the getters
   * return the SDK value, and trackPageview returns a map.
   */
  @Throws(InvalidArgumentException::class, UnknownMethodException::class)
  fun dispatchMethod(method: String, arguments: Map<String, Any?>): Any? {
    return when (method) {
      "track" -> track(arguments)
      "trackPageview" -> trackPageview(arguments)
      "trackInteraction" -> trackInteraction(arguments)
      "addUserProperties" -> addUserProperties(arguments)
      "identify" -> identify(arguments)
      "addEventProperties" -> addEventProperties(arguments)
      "removeEventProperty" -> removeEventProperty(arguments)
      "clearEventProperties" -> clearEventProperties()
      "environmentId" -> environmentId
      "sessionId" -> sessionId
      "userId" -> userId
      "identity" -> identity
      "fetchSessionId" -> fetchSessionId()
      "resetIdentity" -> resetIdentity()
      "startRecording" -> startRecording(arguments)
      "stopRecording" -> stopRecording(arguments)
      "heapLogger_log" -> LogBridge.log(arguments, pipelineLogger)
      "heapLogger_logLevel" -> LogBridge.levelName()
      "heapLogger_setLogLevel" -> LogBridge.setLogLevel(arguments, pipelineLogger)
      "attachRuntimeBridge" -> {
        // Every RuntimeBridge callback is sent through the delegate, so without one nothing is
        // registered and false is returned.
        if (delegate == null) {
          false
        } else {
          Heap.addRuntimeBridge(this)
          true
        }
      }
      "attachLogChannel" -> {
        val isDelegated = delegate != null
        // A second attach while this instance is already the sink returns false, so previousLogger
        // is not overwritten with this instance.
        val isAlreadyAttached = Logger.currentSink() == this
        if (isDelegated && !isAlreadyAttached) {
          // These two messages are logged before the bridge logger is turned off, so they are the
          // last bridge diagnostics from the attach.
          pipelineLogger.info(
            "Attaching HeapLogger to HeapBridgeSupport. Messages will appear in the target framework."
          )
          pipelineLogger.debug(
            "Disabling log messages about HeapBridgeSupport to prevent recursive logging."
          )
          pipelineLogger.isEnabled = false
          loggerAttached = true
          // Read before setSink, so it holds the old sink rather than this instance.
          previousLogger = Logger.currentSink()
          Logger.setSink(this)
          // This goes through the new sink, so it reaches the delegate as a heapLogger_log
          // invocation.
          Logger.info("Heap logger has been attached to the console.")
          true
        } else {
          false
        }
      }
      else -> {
        pipelineLogger.debug("HeapBridgeSupport received an unknown method invocation: $method.")
        throw UnknownMethodException()
      }
    }
  }

  /**
   * Called by the host with the callback name it received in sendInvocation; the value and error
   * are handed to the registry unchanged, which resumes the coroutine waiting in invokeDelegate.
   */
  fun resolveCallback(callbackId: String, value: Any?, error: String?) {
    callbacks.resolve(callbackId = callbackId, value = value, error = error)
  }

  /**
   * Passing null detaches the host: later log lines are dropped and lifecycle callbacks fail
   * inside invokeDelegate.
   */
  fun setDelegate(delegate: InvocationSender?) {
    this.delegate = delegate
  }

  /**
   * The event name is required. The pageview is resolved from pageCache using a key the runtime
   * earlier received from trackPageview.
   */
  private fun track(arguments: Map<String, Any?>?): Any? {
    Heap.track(
      event = BridgeArguments.getString(
        arguments = arguments,
        key = "event",
        invalidArgumentMessage =
          "HeapBridgeSupport.track received an invalid event name will not complete the bridged method call.",
        pipelineLogger = pipelineLogger,
      ),
      properties = BridgeArguments.getMap(
        arguments = arguments,
        key = "properties",
        invalidArgumentMessage =
          "HeapBridgeSupport.track received invalid properties and will not complete the bridged method call.",
        pipelineLogger = pipelineLogger,
      ),
      date = BridgeArguments.getDate(
        arguments = arguments,
        method = "track",
        pipelineLogger = pipelineLogger,
      ),
      trackContext = BridgeArguments.getTrackContext(
        arguments = arguments,
        method = "track",
        pipelineLogger = pipelineLogger,
      ),
      pageview = BridgeArguments.getPageview(
        arguments = arguments,
        method = "track",
        pageviewLookup = pageCache,
        pipelineLogger = pipelineLogger,
      ),
    )
    return null
  }

  private fun trackPageview(arguments: Map<String, Any?>?): Map<String, Any?> {
    // The same key is sent to Heap as requestId and used as the cache key, so both sides refer to
    // the pageview by one identifier.
    val key = UUID.randomUUID().toString()
    val details = BridgeArguments.getPageviewDetails(
      arguments = arguments,
      method = "trackPageview",
      pipelineLogger = pipelineLogger,
    )
    val date = BridgeArguments.getDate(
      arguments = arguments,
      method = "trackPageview",
      pipelineLogger = pipelineLogger,
    )
    val trackContext = BridgeArguments.getTrackContext(
      arguments = arguments,
      method = "track",
      pipelineLogger = pipelineLogger,
    )
    // Keys the runtime no longer holds; their cache entries are evicted before the new pageview is
    // tracked.
    val deadKeys = BridgeArguments.getList(
      arguments = arguments,
      key = "deadKeys",
      invalidArgumentMessage =
        "HeapBridgeSupport.trackPageview received an invalid list of dead keys and will not complete the bridged method call.",
      pipelineLogger = pipelineLogger,
    )
    val removedKeys = pageCache.removeKeys(deadKeys)
    // When Heap returns no pageview, nothing is cached and only the dead-key evictions are
    // reported.
    val request = Heap.trackPageview(
      pageviewDetails = details,
      date = date,
      trackContext = trackContext,
      requestId = key,
    ) ?: return mapOf("removedKeys" to removedKeys)
    // Keys returned by put are reported as removed alongside the dead keys: with dead keys ["a"]
    // and put returning ["b"], removedKeys is ["a", "b"].
    val cacheKeys = pageCache.put(request, key)
    return mapOf("pageviewKey" to key, "sessionId" to request.sessionId, "removedKeys" to removedKeys + cacheKeys)
  }

  /**
   * The target is a pair: first is an element, second a selector string.
   */
  private fun trackInteraction(arguments: Map<String, Any?>?): Any? {
    val target = BridgeArguments.getTarget(
      arguments = arguments,
      method = "trackInteraction",
      pipelineLogger = pipelineLogger,
    )
    val events = BridgeArguments.getIdList(
      arguments = arguments,
      method = "trackInteraction",
      pipelineLogger = pipelineLogger,
    )
    val callbackName = BridgeArguments.getOptionalString(
      arguments = arguments,
      key = "callbackName",
      invalidArgumentMessage =
        "HeapBridgeSupport.trackInteraction received an invalid callback name and will not complete the bridged method call.",
      pipelineLogger = pipelineLogger,
    )
    val date = BridgeArguments.getDate(
      arguments = arguments,
      method = "trackInteraction",
      pipelineLogger = pipelineLogger,
    )
    val trackContext = BridgeArguments.getTrackContext(
      arguments = arguments,
      method = "trackInteraction",
      pipelineLogger = pipelineLogger,
    )
    val pageview = BridgeArguments.getPageview(
      arguments = arguments,
      method = "trackInteraction",
      pageviewLookup = pageCache,
      pipelineLogger = pipelineLogger,
    )
    val sourceProperties = BridgeArguments.getMap(
      arguments = arguments,
      key = "sourceProperties",
      invalidArgumentMessage =
        "HeapBridgeSupport.trackInteraction received invalid source properties and will not complete the bridged method call",
      pipelineLogger = pipelineLogger,
    )
    val targetElement = target.first
    // An element wins when present. Otherwise the selector is read with !!, so getTarget must
    // supply a non-null second whenever first is null.
    if (targetElement != null) {
      Heap.trackInteraction(
        target = targetElement,
        events = events,
        callbackName = callbackName,
        date = date,
        trackContext = trackContext,
        pageview = pageview,
        sourceProperties = sourceProperties,
      )
    } else {
      Heap.trackInteraction(
        selector = target.second!!,
        events = events,
        callbackName = callbackName,
        date = date,
        trackContext = trackContext,
        pageview = pageview,
        sourceProperties = sourceProperties,
      )
    }
    return null
  }

  /**
   * Forwards the required properties map to Heap; returns null like the other mutating calls.
   */
  private fun addUserProperties(arguments: Map<String, Any?>?): Any? {
    Heap.addUserProperties(
      properties = BridgeArguments.getMap(
        arguments = arguments,
        key = "properties",
        invalidArgumentMessage =
          "HeapBridgeSupport.addUserProperties received invalid properties and will not complete the bridged method call.",
        pipelineLogger = pipelineLogger,
      ),
    )
    return null
  }

  /**
   * A missing or invalid identity fails in BridgeArguments before Heap is called.
   */
  private fun identify(arguments: Map<String, Any?>?): Any? {
    Heap.identify(
      identity = BridgeArguments.getString(
        arguments = arguments,
        key = "identity",
        invalidArgumentMessage =
          "HeapBridgeSupport.identify received an invalid identity and will not complete the bridged method call.",
        pipelineLogger = pipelineLogger,
      ),
    )
    return null
  }

  private fun addEventProperties(arguments: Map<String, Any?>?): Any? {
    Heap.addEventProperties(
      properties = BridgeArguments.getMap(
        arguments = arguments,
        key = "properties",
        invalidArgumentMessage =
          "HeapBridgeSupport.addEventProperties received invalid properties and will not complete the bridged method call.",
        pipelineLogger = pipelineLogger,
      ),
    )
    return null
  }

  /**
   * Removes a single property by its required name.
   */
  private fun removeEventProperty(arguments: Map<String, Any?>?): Any? {
    Heap.removeEventProperty(
      name = BridgeArguments.getString(
        arguments = arguments,
        key = "name",
        invalidArgumentMessage =
          "HeapBridgeSupport.removeEventProperty received an invalid property name and will not complete the bridged method call.",
        pipelineLogger = pipelineLogger,
      ),
    )
    return null
  }

  private fun clearEventProperties(): Any? {
    Heap.clearEventProperties()
    return null
  }

  /**
   * Uses the Context supplied at construction; environmentId is required.
   */
  private fun startRecording(arguments: Map<String, Any?>?): Any? {
    Heap.startRecording(
      context = context,
      environmentId = BridgeArguments.getString(
        arguments = arguments,
        key = "environmentId",
        invalidArgumentMessage =
          "HeapBridgeSupport.startRecording received an invalid environmentId and will not complete the bridged method call.",
        pipelineLogger = pipelineLogger,
      ),
      options = BridgeArguments.getOptions(
        arguments = arguments,
        pipelineLogger = pipelineLogger,
      ),
    )
    return null
  }

  /**
   * A missing deleteUser argument is treated as false.
   */
  private fun stopRecording(arguments: Map<String, Any?>?): Any? {
    Heap.stopRecording(
      deleteUser = BridgeArguments.getBoolean(
        arguments = arguments,
        key = "deleteUser",
        default = false,
      ),
    )
    return null
  }

  private fun resetIdentity(): Any? {
    Heap.resetIdentity()
    return null
  }

  /**
   * These getters read Heap on every call; nothing is cached here.
   */
  private val identity: Any?
    get() = Heap.getIdentity()

  private val environmentId: Any?
    get() = Heap.getEnvironmentId()

  private val sessionId: Any?
    get() = Heap.getSessionId()

  private fun fetchSessionId(): Any? = Heap.fetchSessionId()

  private val userId: Any?
    get() = Heap.getUserId()

  /**
   * Suspends until the registry runs the lambda, which resumes the coroutine with the Result. The
   * delegate is read once into a local, so a concurrent setDelegate cannot change it between the
   * null check and the send.
   */
  private suspend fun invokeDelegate(method: String, arguments: Map<String, Any?>?): Any? {
    return suspendCoroutine { continuation ->
      val delegate = delegate
      if (delegate != null) {
        delegate.sendInvocation(
          method = method,
          arguments = arguments,
          callbackName = callbacks.register(timeoutMillis = timeoutMillis) { result: Result<Any?> ->
            continuation.resumeWith(result)
          },
        )
      } else {
        // The failure makes the suspended call throw in its caller; each RuntimeBridge override
        // catches it and logs it.
        continuation.resumeWith(Result.failure(Throwable("No delegate")))
      }
    }
  }

  /**
   * A null callbackName means no reply is expected, as with log output.
   */
  interface InvocationSender {
    fun sendInvocation(method: String, arguments: Map<String, Any?>?, callbackName: String?)
  }

  private object LogBridge {
    /**
     * The default argument reads the current level, so heapLogger_logLevel needs no arguments.
     */
    fun levelName(logLevel: LogLevel = Logger.currentLevel()): String {
      return when (logLevel) {
        LogLevel.ERROR -> "error"
        LogLevel.WARN -> "warn"
        LogLevel.INFO -> "info"
        LogLevel.DEBUG -> "debug"
        LogLevel.TRACE -> "trace"
        LogLevel.NONE -> "none"
      }
    }

    /**
     * The level and message are required and the source is optional; level NONE is accepted but
     * nothing is logged.
     */
    fun log(arguments: Map<String, Any?>, pipelineLogger: PipelineLogger): Any? {
      val level = BridgeArguments.getLogLevel(
        arguments = arguments,
        method = "heapLogger_log",
        pipelineLogger = pipelineLogger,
      )
      val message = BridgeArguments.getString(
        arguments = arguments,
        key = "message",
        invalidArgumentMessage =
          "HeapBridgeSupport.heapLogger_log received an invalid message and will not complete the bridged method call.",
        pipelineLogger = pipelineLogger,
      )
      val tag = BridgeArguments.getOptionalString(
        arguments = arguments,
        key = "source",
        invalidArgumentMessage =
          "HeapBridgeSupport.heapLogger_log received an invalid message and will not complete the bridged method call.",
        pipelineLogger = pipelineLogger,
      )
      when (level) {
        LogLevel.ERROR -> Logger.error(message, tag)
        LogLevel.WARN -> Logger.warn(message, tag)
        LogLevel.INFO -> Logger.info(message, tag)
        LogLevel.DEBUG -> Logger.debug(message, tag)
        LogLevel.TRACE -> Logger.trace(message, tag)
        LogLevel.NONE -> Unit
      }
      return null
    }

    /**
     * Changes the process-wide Logger level, so it affects every sink, including this one.
     */
    fun setLogLevel(arguments: Map<String, Any?>, pipelineLogger: PipelineLogger): Any? {
      val level = BridgeArguments.getLogLevel(
        arguments = arguments,
        method = "heapLogger_log",
        pipelineLogger = pipelineLogger,
      )
      Logger.setLevel(level)
      return null
    }
  }

  /**
   * A throwable is appended after a blank line: message "x" with a throwable becomes "x", two
   * newlines, then the throwable's string form. The invocation carries no callback name, so
   * nothing waits for a reply, and the source key is left out when it is null.
   */
  override fun log(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?) {
    val printableMessage = if (throwable != null) "$message\n\n$throwable" else message
    delegate?.sendInvocation(
      "heapLogger_log",
      buildMap {
        put("logLevel", LogBridge.levelName(logLevel))
        put("message", printableMessage)
        if (source != null) put("source", source)
      },
      null,
    )
  }

  /**
   * Date.time gives milliseconds since the epoch. Errors, including a missing delegate, are logged
   * and never rethrown into the SDK.
   */
  override suspend fun onApplicationBackgrounded(date: Date) {
    try {
      invokeDelegate(
        method = "applicationDidEnterBackground",
        arguments = mapOf("javascriptEpochTimestamp" to date.time),
      )
    } catch (throwable: Throwable) {
      pipelineLogger.error("Runtime bridge threw an error while handling application backgrounding.", null, throwable)
    }
  }

  override suspend fun onApplicationForegrounded(date: Date) {
    try {
      invokeDelegate(
        method = "applicationDidEnterForeground",
        arguments = mapOf("javascriptEpochTimestamp" to date.time),
      )
    } catch (throwable: Throwable) {
      pipelineLogger.error("Runtime bridge threw an error while handling application foregrounding.", null, throwable)
    }
  }

  override suspend fun onActivityForegrounded(activity: ActivityInfo, date: Date) {
    // Not forwarded to the runtime bridge.
  }

  /**
   * Forwards the session id and whether the app was foregrounded at the time, and waits for the
   * host's reply.
   */
  override suspend fun onSessionStart(sessionId: String, date: Date, foregrounded: Boolean) {
    try {
      invokeDelegate(
        method = "sessionDidStart",
        arguments = mapOf(
          "sessionId" to sessionId,
          "javascriptEpochTimestamp" to date.time,
          "foregrounded" to foregrounded,
        ),
      )
    } catch (throwable: Throwable) {
      pipelineLogger.error("Runtime bridge threw an error while handling session start.", null, throwable)
    }
  }

  /**
   * Options are converted with toBridgeMap before being sent.
   */
  override suspend fun onStartRecording(options: Options) {
    try {
      invokeDelegate(
        method = "didStartRecording",
        arguments = mapOf("options" to options.toBridgeMap()),
      )
    } catch (throwable: Throwable) {
      pipelineLogger.error("Runtime bridge threw an error while handling start recording.", null, throwable)
    }
  }

  /**
   * Sent with an empty argument map; it still waits for the host's reply.
   */
  override suspend fun onStopRecording() {
    try {
      invokeDelegate(
        method = "didStopRecording",
        arguments = emptyMap(),
      )
    } catch (throwable: Throwable) {
      pipelineLogger.error("Runtime bridge threw an error while handling stop recording.", null, throwable)
    }
  }

  /**
   * Maps a pageview back to its cache key, asks the runtime to reissue it, and resolves the
   * returned key through the cache. The result is null if the pageview is not cached, if the reply
   * is not a String, or if the call throws.
   */
  override suspend fun reissuePageview(pageview: Pageview, sessionId: String, date: Date): Pageview? {
    return try {
      val key = pageCache.findKey(pageview = pageview) ?: return null
      val pageviewKey = invokeDelegate(
        method = "reissuePageview",
        arguments = mapOf("pageviewKey" to key, "sessionId" to sessionId, "javascriptEpochTimestamp" to date.time),
      ) as? String ?: return null
      // A key the cache does not know is logged as a warning and yields null rather than an error.
      pageCache.get(pageviewKey = pageviewKey).also {
        if (it == null) {
          pipelineLogger.warn(
            "Runtime bridge returned an unknown pageview key from reissuePageview.",
          )
        }
      }
    } catch (throwable: Throwable) {
      pipelineLogger.error(
        "Runtime bridge threw an error while attempting to reissue a pageview.",
        null,
        throwable,
      )
      null
    }
  }
}
