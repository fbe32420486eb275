/*
 * Runs the library end to end as an app would. It starts recording against the collector on a
 * loopback port, tracks a pageview, an event and an interaction, identifies the user, sends the
 * app to the background and back, pushes stored data to the collector and stops. Each step prints
 * the ids or state it produced and nothing is asserted, so the console output is the result. The
 * last part renders three frames into a BitmapCache and prints which frames are kept.
 */
package example

import android.app.Activity
import android.graphics.Bitmap
import app.bitmap.cache.BitmapCache
import com.facebook.common.references.CloseableReference
import core.WorkerRegistry
import io.heap.core.Heap
import io.heap.core.Options
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import services.UploadCoordinatorService
import tracking.PageviewProperties
import java.net.InetAddress
import java.net.URI

/**
 * The README's example: an app's part, run under Robolectric against the collector stand-in on the
 * port that -Dcollector.port names (8089 unless given).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        // This must match the port the collector was started on. The collector's main uses the
        // same default of 8089.
        val port = System.getProperty("collector.port", "8089")
        val options = Options(baseUri = URI("http://${InetAddress.getLoopbackAddress().hostAddress}:$port/"))
        Heap.startRecording(RuntimeEnvironment.getApplication(), "example-env", options)
        println("Recording: environment ${Heap.getEnvironmentId()}, user ${Heap.getUserId()}, session ${Heap.getSessionId()}")

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val pageview = Heap.trackPageview(PageviewProperties(title = "Home", url = "example://home"))
        println("Tracked pageview ${pageview?.pageviewInfo?.id} in session ${pageview?.sessionId}")
        // pageview may be null, since trackPageview can return null. Passing it ties the event to
        // the tracked page.
        Heap.track("Add to cart", mapOf("item" to "tea", "quantity" to 2), pageview = pageview)
        Heap.trackInteraction(target = mapOf("tagName" to "Button", "id" to "checkout"), events = listOf("click"))
        println("Tracked an event and an interaction")
        Heap.identify("example-user")
        Heap.addUserProperties(mapOf("plan" to "free"))
        println("Identified as ${Heap.getIdentity()}, user ${Heap.getUserId()}")

        // Pausing and stopping the only activity sends the app to the background, and setting up a
        // new activity brings it back.
        activity.pause().stop()
        println("In the background")
        Robolectric.buildActivity(Activity::class.java).setup()
        println("Back in the foreground")

        // Uploads run while recording: hand over what is stored before stopping.
        WorkerRegistry.flushAll()
        // Asks for an upload of this environment's data now. The sleep gives the upload time to
        // reach the collector before recording stops.
        UploadCoordinatorService.requestUpload("example-env")
        Thread.sleep(2_000)
        Heap.stopRecording()
        println("Stopped: user ${Heap.getUserId()}")

        val cache = BitmapCache()
        for (frame in 1..3) {
            val handle = CloseableReference.of(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)) { println("Released a frame's bitmap") }
            // Each newly rendered frame replaces the one the cache held, so the previous bitmap's
            // release callback prints and only frame 3 is left.
            cache.onFrameRendered(frame, handle, 64)
            CloseableReference.closeSafely(handle)
            println("Rendered frame $frame")
        }
        println("Frame 3 cached: ${cache.contains(3)}, frame 2 cached: ${cache.contains(2)}")
        cache.getFallbackFrame(1)?.let { println("Fallback frame is ${it.get().width}x${it.get().height}"); CloseableReference.closeSafely(it) }
        cache.clear()
    }
}
