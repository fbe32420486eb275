/*
 * Checks that a Source and a RuntimeBridge added through Heap hear each step of the recording
 * lifecycle, in the same order, until they are removed. Both test doubles extend Recorder, whose
 * suspend callbacks only append a label to a thread-safe list, so both lists can be compared with
 * one expected sequence.
 */
package sources

import android.app.Activity
import app.activity.ActivityInfo
import core.WorkerRegistry
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import state.EventFactory.Companion.SESSION_EXPIRY_MS
import testing.RecordingTestBase
import tracking.Pageview
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SourcesTest : RecordingTestBase() {

    /**
     * Open so that both the source and the bridge double can extend it.
     */
    private open class Recorder {
        val calls = CopyOnWriteArrayList<String>()

        suspend fun onStartRecording(options: Options) { calls += "start" }

        suspend fun onStopRecording() { calls += "stop" }

        suspend fun onSessionStart(sessionId: String, date: Date, foregrounded: Boolean) { calls += "session" }

        suspend fun onApplicationForegrounded(date: Date) { calls += "foreground" }

        suspend fun onApplicationBackgrounded(date: Date) { calls += "background" }

        suspend fun onActivityForegrounded(activity: ActivityInfo, date: Date) { calls += "activity" }
    }

    private class RecordingSource(override val name: String) : Recorder(), Source

    private class RecordingBridge : Recorder(), RuntimeBridge {
        override suspend fun reissuePageview(pageview: Pageview, sessionId: String, date: Date): Pageview? = null
    }

    @Test
    fun sourcesAndBridgesHearTheRecordingLifecycleUntilRemoved() {
        val start = Date()
        Heap.startRecording(context, ENV, options, start)
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val source = RecordingSource("autocapture")
        val bridge = RecordingBridge()
        Heap.addSource(source)
        Heap.addRuntimeBridge(bridge)

        first.pause().stop()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        Heap.stopRecording()
        // Restarting two expiries later begins a new session, which is why session appears in the
        // second block.
        Heap.startRecording(context, ENV, options, Date(start.time + 2 * SESSION_EXPIRY_MS))
        // Removal itself sends stop, and the background that follows when second is paused is no
        // longer heard.
        Heap.removeSource(source.name)
        Heap.removeRuntimeBridge(bridge)
        second.pause().stop()
        // Flush so calls queued on worker threads are recorded before the lists are read.
        WorkerRegistry.flushAll()

        val expected = listOf(
            "start", "foreground", "activity", "session", // brought up to date when added
            "background", "foreground", "activity", // the app goes and comes back with another activity
            "stop",
            "start", "foreground", "activity", "session", "activity", // a new session on the restart
            "stop", // removed
        )
        assertEquals(expected, source.calls)
        assertEquals(expected, bridge.calls)
    }
}
