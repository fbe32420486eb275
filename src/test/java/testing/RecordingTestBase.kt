package testing

import android.app.Application
import collector.Collector
import core.WorkerRegistry
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.common.proto.TrackProtos.Message
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import services.UploadCoordinatorService
import java.net.InetAddress
import java.net.URI

/**
 * Runs the library through its facade against the collector stand-in on a free loopback port.
 */
abstract class RecordingTestBase {
    protected lateinit var collector: Collector

    protected val context: Application
        get() = RuntimeEnvironment.getApplication()

    protected val options: Options
        get() = optionsFor(collector.port)

    @Before
    fun startCollector() {
        // Port 0 lets the system pick a free port, and options reads the bound port back from
        // collector.port.
        collector = Collector(0)
    }

    @After
    fun stopEverything() {
        // The library is stopped before the collector closes, and the facade is reset for the next
        // test.
        newLaunch()
        collector.close()
    }

    protected fun optionsFor(port: Int) = Options(baseUri = URI("http://${InetAddress.getLoopbackAddress().hostAddress}:$port/"))

    /**
     * As on a new launch of the app: recording ends with the old process and the facade is set up
     * anew by the next startRecording.
     */
    protected fun newLaunch() {
        Heap.stopRecording()
        WorkerRegistry.flushAll()
        // The private controller field is cleared on the Heap singleton by reflection.
        Heap::class.java.getDeclaredField("controller").apply { isAccessible = true }.set(Heap, null)
    }

    /** Waits until the condition holds, asking for uploads meanwhile. */
    protected fun eventually(condition: () -> Boolean) {
        // Gives up after ten seconds, checking every 50 ms.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for the collector." }
            // Each pass asks again for an upload for ENV, so data recorded after an earlier
            // request is sent too.
            UploadCoordinatorService.requestUpload(ENV)
            Thread.sleep(50)
        }
    }

    protected fun customEvents(): List<Message> = collector.messages.filter { it.event.hasCustom() }

    /**
     * single throws unless exactly one custom event has this name, so a duplicate fails the test.
     */
    protected fun event(name: String): Message = customEvents().single { it.event.custom.name == name }

    companion object {
        const val ENV = "env-1"
    }
}
