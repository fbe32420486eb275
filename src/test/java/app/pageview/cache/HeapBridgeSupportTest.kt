package app.pageview.cache

import app.logger.LogLevel
import app.logger.LogSink
import app.logger.Logger
import core.WorkerRegistry
import io.heap.core.Heap
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import state.EventFactory.Companion.SESSION_EXPIRY_MS
import testing.RecordingTestBase
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HeapBridgeSupportTest : RecordingTestBase() {
    /**
     * Built on first use, inside a test, from the application context.
     */
    private val bridge by lazy { HeapBridgeSupport(context) }
    /**
     * Taken when the test class is constructed, so restoreLogger can put back whatever sink was
     * active before captureLog replaced it.
     */
    private val defaultSink = Logger.currentSink()
    private val logged = CopyOnWriteArrayList<String>()

    /**
     * These lists are copy-on-write because invocations arrive from the tracking thread and the
     * source executor, not only from the test thread.
     */
    private val invocations = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()

    /** Answers each invocation at once; reissuePageview by tracking the page again. */
    private val delegate = object : HeapBridgeSupport.InvocationSender {
        override fun sendInvocation(method: String, arguments: Map<String, Any?>?, callbackName: String?) {
            invocations += method to arguments
            // For reissuePageview the answer is the key of a newly tracked pageview titled
            // Reissued, and later events are expected to point at that pageview.
            val answer = if (method == "reissuePageview") {
                (bridge.dispatchMethod("trackPageview", mapOf("title" to "Reissued")) as Map<*, *>)["pageviewKey"]
            } else {
                null
            }
            // Invocations without a callback name expect no answer. Those with one are resolved at
            // once with no error, so nothing waits for a timeout.
            if (callbackName != null) bridge.resolveCallback(callbackName, answer, null)
        }
    }

    /**
     * From here on, every message logged anywhere goes into logged until restoreLogger runs.
     */
    private fun captureLog() = Logger.setSink(object : LogSink {
        override fun log(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?) {
            logged += message
        }
    })

    @After
    fun restoreLogger() {
        Logger.setSink(defaultSink)
        // The level is reset as well because everyMethodReachesTheLibrary sets it to debug through
        // the bridge.
        Logger.setLevel(LogLevel.INFO)
    }

    /**
     * Returns whatever the bridged method returns and throws whatever it throws.
     */
    private fun call(method: String, arguments: Map<String, Any?> = emptyMap()) = bridge.dispatchMethod(method, arguments)

    @Test
    fun everyMethodReachesTheLibrary() {
        // Options are passed in their bridge map form, the same form the delegate later receives
        // with didStartRecording.
        call("startRecording", mapOf("environmentId" to ENV, "options" to options.toBridgeMap()))
        assertEquals(ENV, call("environmentId"))
        call("identify", mapOf("identity" to "dana"))
        assertEquals("dana", call("identity"))
        assertEquals(Heap.getUserId(), call("userId"))
        assertEquals(Heap.getSessionId(), call("sessionId"))
        assertEquals(Heap.getSessionId(), call("fetchSessionId"))
        call("addEventProperties", mapOf("properties" to mapOf("a" to 1, "b" to 2)))
        call("removeEventProperty", mapOf("name" to "b"))
        call("addUserProperties", mapOf("properties" to mapOf("tier" to "gold")))

        // The pageview comes back as a map. Its pageviewKey is what the later track and
        // trackInteraction calls pass to name it, and deadKeys comes back unchanged as
        // removedKeys.
        val page = call("trackPageview", mapOf("title" to "Cart", "deadKeys" to listOf("gone"))) as Map<*, *>
        assertEquals(Heap.getSessionId(), page["sessionId"])
        assertEquals(listOf("gone"), page["removedKeys"])
        call("track", mapOf("event" to "Pay", "properties" to mapOf("total" to 3), "pageviewKey" to page["pageviewKey"]))
        call("trackInteraction", mapOf("selector" to "#pay", "events" to listOf("click"), "pageviewKey" to page["pageviewKey"]))
        call("clearEventProperties")
        call("track", mapOf("event" to "Cleared"))
        // Uploads run in the background, so wait until both custom events, the interaction and the
        // user properties have reached the collector.
        eventually { customEvents().size == 2 && collector.messages.any { it.event.hasInteraction() } && collector.userProperties.isNotEmpty() }
        val pageview = collector.messages.single { it.hasPageviewMessage() && it.pageview.title == "Cart" }.pageview
        assertEquals(pageview.id, event("Pay").pageview.id)
        // b was removed before Pay was tracked, and values arrive as strings, so only a with "1"
        // remains.
        assertEquals(mapOf("a" to "1"), event("Pay").propertiesMap)
        // Cleared was tracked after clearEventProperties, so it carries no event properties.
        assertEquals(emptyMap<String, String>(), event("Cleared").propertiesMap)
        assertEquals(pageview.id, collector.messages.single { it.event.hasInteraction() }.pageview.id)

        call("heapLogger_setLogLevel", mapOf("logLevel" to "debug"))
        assertEquals("debug", call("heapLogger_logLevel"))
        captureLog()
        call("heapLogger_log", mapOf("logLevel" to "warn", "message" to "from the bridge"))
        assertTrue("from the bridge" in logged)

        val userId = Heap.getUserId()
        call("resetIdentity")
        assertNull(call("identity"))
        // resetIdentity also switches to a new user id.
        assertNotEquals(userId, call("userId"))
        call("stopRecording", mapOf("deleteUser" to true))
        // After stopRecording, the bridge reports no environment.
        assertNull(call("environmentId"))
    }

    @Test
    fun badCallsThrowAndAreLogged() {
        captureLog()
        val message = "HeapBridgeSupport.identify received an invalid identity and will not complete the bridged method call."
        // An identity that is not a string is rejected with InvalidArgumentException, and the log
        // line checked below is written.
        assertThrows(InvalidArgumentException::class.java) { call("identify", mapOf("identity" to 7)) }
        // A track call without an event name is rejected.
        assertThrows(InvalidArgumentException::class.java) { call("track", mapOf("properties" to emptyMap<String, Any>())) }
        // loud is not a log level the bridge accepts.
        assertThrows(InvalidArgumentException::class.java) { call("heapLogger_log", mapOf("logLevel" to "loud", "message" to "x")) }
        assertThrows(UnknownMethodException::class.java) { call("fly") }
        assertTrue(message in logged)
        // With no delegate set, both attach calls return false instead of throwing.
        assertFalse(call("attachRuntimeBridge") as Boolean)
        assertFalse(call("attachLogChannel") as Boolean)
    }

    @Test
    fun theDelegateHearsTheLifecycleAndReissuesPageviews() {
        val start = Date()
        // javascriptEpochTimestamp passes the time of the call as epoch milliseconds, which lets
        // the test move time forward without waiting.
        call("startRecording", mapOf("environmentId" to ENV, "options" to options.toBridgeMap(), "javascriptEpochTimestamp" to start.time))
        bridge.setDelegate(delegate)
        // Attaching succeeds here because a delegate has been set, unlike in
        // badCallsThrowAndAreLogged.
        assertTrue(call("attachRuntimeBridge") as Boolean)
        val page = call("trackPageview", mapOf("title" to "Feed", "javascriptEpochTimestamp" to start.time)) as Map<*, *>

        // In a later session the bridged pageview is reissued through the delegate.
        val later = start.time + 2 * SESSION_EXPIRY_MS
        // Two session expiries after start, the old session is over, so naming the old pageview
        // makes the library ask the delegate to reissue it in the new session.
        call("track", mapOf("event" to "Scroll", "pageviewKey" to page["pageviewKey"], "javascriptEpochTimestamp" to later))
        eventually { customEvents().isNotEmpty() }
        val reissued = collector.messages.single { it.hasPageviewMessage() && it.pageview.title == "Reissued" }
        assertEquals(reissued.pageview.id, event("Scroll").pageview.id)
        // The delegate was given the key of the pageview tracked before the session ended.
        assertEquals(page["pageviewKey"], invocations.single { it.first == "reissuePageview" }.second!!["pageviewKey"])

        call("stopRecording")
        // Flushing the workers lets the queued lifecycle notifications reach the delegate before
        // the list is read.
        WorkerRegistry.flushAll()
        // Reissuing runs on the tracking thread, the lifecycle on the source executor.
        assertEquals(
            listOf("didStartRecording", "sessionDidStart", "sessionDidStart", "didStopRecording"),
            invocations.map { it.first }.filter { it != "reissuePageview" }
        )
        // The delegate receives the same options map that startRecording was given.
        assertEquals(options.toBridgeMap(), invocations.first { it.first == "didStartRecording" }.second!!["options"])
    }

    @Test
    fun anUnansweredInvocationFailsAfterItsTimeout() {
        captureLog()
        bridge.setDelegate(object : HeapBridgeSupport.InvocationSender {
            // This delegate never resolves the callback, so the bridge has to give up on its own.
            override fun sendInvocation(method: String, arguments: Map<String, Any?>?, callbackName: String?) = Unit
        })
        val started = System.currentTimeMillis()
        runBlocking { bridge.onApplicationBackgrounded(Date()) }
        // The backgrounding call returns only after at least five seconds, and the failure is
        // logged rather than thrown.
        assertTrue(System.currentTimeMillis() - started >= 5_000)
        assertTrue("Runtime bridge threw an error while handling application backgrounding." in logged)
    }

    @Test
    fun theLogChannelCarriesLogLinesToTheDelegate() {
        bridge.setDelegate(delegate)
        assertTrue(call("attachLogChannel") as Boolean)
        // A second attach of the log channel is refused.
        assertFalse(call("attachLogChannel") as Boolean)
        Logger.warn("disk full")
        // The log line reaches the delegate as a map of the level's name and the message.
        assertEquals(mapOf("logLevel" to "warn", "message" to "disk full"), invocations.last().second)
    }
}
