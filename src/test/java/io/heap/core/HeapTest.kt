package io.heap.core

import collector.Collector
import core.WorkerRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import state.EventFactory.Companion.SESSION_EXPIRY_MS
import testing.RecordingTestBase
import tracking.PageviewProperties

import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HeapTest : RecordingTestBase() {

    @Test
    fun startRecordingStartsAUserAndASessionAndUploadsThem() {
        // Calls made before startRecording are dropped: there is no user yet, and the event never
        // reaches the collector, as the empty customEvents check below confirms.
        Heap.track("Before start")
        assertNull(Heap.getUserId())

        Heap.startRecording(context, ENV, options)
        val userId = Heap.getUserId()
        val sessionId = Heap.getSessionId()
        assertEquals(ENV, Heap.getEnvironmentId())
        assertNotNull(sessionId)

        // A first start uploads the user and two messages in the new session. The checks below
        // show one is a pageview and a version change message is also present.
        eventually { collector.users.any { it.userId == userId } && collector.messages.count { it.session.id == sessionId } == 2 }
        assertTrue(collector.messages.any { it.hasPageviewMessage() })
        // A first start has no earlier version to change from.
        val versionChange = collector.messages.single { it.event.hasVersionChange() }.event.versionChange
        assertTrue(!versionChange.hasPreviousVersion() && versionChange.hasCurrentVersion())
        // Starting recording by itself stores no custom events.
        assertTrue(customEvents().isEmpty())
    }

    @Test
    fun stopRecordingDropsLaterCallsAndDeleteUserForgetsTheUser() {
        Heap.startRecording(context, ENV, options)
        val userId = Heap.getUserId()
        Heap.stopRecording()
        // This track is dropped because recording has stopped.
        Heap.track("After stop")
        assertNull(Heap.getUserId())
        assertNull(Heap.getSessionId())

        // Flush so the work queued by stopRecording finishes before the next start.
        WorkerRegistry.flushAll()
        Heap.startRecording(context, ENV, options)
        // A plain stop keeps the user, so the next start reuses the same id.
        assertEquals(userId, Heap.getUserId())
        Heap.stopRecording(deleteUser = true)
        WorkerRegistry.flushAll()
        Heap.startRecording(context, ENV, options)
        // deleteUser = true forgets the user, so the next start creates a new one.
        assertNotEquals(userId, Heap.getUserId())
        Heap.track("Tracked")
        eventually { customEvents().isNotEmpty() }
        // Only Tracked arrives, since "After stop" was dropped.
        assertEquals(listOf("Tracked"), customEvents().map { it.event.custom.name })
    }

    @Test
    fun trackStoresTheEventWithItsPropertiesAndTheEventProperties() {
        Heap.startRecording(context, ENV, options)
        Heap.addEventProperties(mapOf("plan" to "pro", "drop" to "me"))
        Heap.removeEventProperty("drop")
        // Of the four tracks, the empty name and the 1025-character name are dropped while the
        // 1024-character name is kept, which is why two custom events are awaited.
        Heap.track("", mapOf("empty" to "name"))
        Heap.track("x".repeat(1025))
        // The null value is dropped and 12 is stored as the string "12".
        Heap.track("Checkout", mapOf("total" to 12, "coupon" to null))
        Heap.clearEventProperties()
        Heap.track("y".repeat(1024))

        eventually { customEvents().size == 2 }
        val checkout = event("Checkout")
        assertEquals(mapOf("total" to "12"), checkout.event.custom.propertiesMap)
        // Event properties are stored apart from the event's own properties, and drop was removed
        // before Checkout was tracked.
        assertEquals(mapOf("plan" to "pro"), checkout.propertiesMap)
        assertEquals(Heap.getUserId(), checkout.userId)
        assertEquals(Heap.getSessionId(), checkout.session.id)
        // This event was tracked after clearEventProperties, so it carries no event properties.
        assertEquals(emptyMap<String, String>(), event("y".repeat(1024)).propertiesMap)
    }

    @Test
    fun trackPageviewReturnsThePageviewThatLaterEventsName() {
        Heap.startRecording(context, ENV, options)
        // The properties and title go into the pageview message, as checked below.
        val pageview = Heap.trackPageview(PageviewProperties(pageviewProperties = mapOf("section" to "news"), title = "Home"))!!
        assertEquals(Heap.getSessionId(), pageview.sessionId)
        // Passing the returned pageview makes Read carry that pageview's id.
        Heap.track("Read", pageview = pageview)

        eventually { customEvents().isNotEmpty() }
        val message = collector.messages.single { it.hasPageviewMessage() && it.pageview.id == pageview.pageviewInfo.id }
        assertEquals("Home", message.pageview.title)
        assertEquals(mapOf("section" to "news"), message.pageview.propertiesMap)
        assertEquals(pageview.pageviewInfo.id, event("Read").pageview.id)
    }

    @Test
    fun trackInteractionStoresAnInteractionForATargetOrASelector() {
        Heap.startRecording(context, ENV, options)
        Heap.trackInteraction(
            target = mapOf("tagName" to "Button", "id" to "buy", "nodes" to listOf("Root", "Button")),
            events = listOf("click"),
            callbackName = "onBuy",
        )
        // With a selector instead of a target, the selector becomes the only node, as checked
        // below.
        Heap.trackInteraction(selector = "#search", events = listOf("change"))

        eventually { collector.messages.count { it.event.hasInteraction() } == 2 }
        val (button, search) = collector.messages.filter { it.event.hasInteraction() }.map { it.event.interaction }
        // The event name is stored upper-cased as the kind, so click becomes CLICK.
        assertEquals("CLICK", button.kind)
        assertEquals("Button", button.tagName)
        assertEquals("buy", button.id)
        assertEquals(listOf("Root", "Button"), button.nodesList)
        // The callback name is kept as a source property of the interaction.
        assertEquals(mapOf("callbackName" to "onBuy"), button.sourcePropertiesMap)
        assertEquals("CHANGE", search.kind)
        assertEquals(listOf("#search"), search.nodesList)
    }

    @Test
    fun identifyAndResetIdentityChangeTheUser() {
        Heap.startRecording(context, ENV, options)
        val anonymous = Heap.getUserId()
        Heap.identify("alice")
        assertEquals("alice", Heap.getIdentity())
        // Identifying an anonymous user keeps that user's id.
        assertEquals(anonymous, Heap.getUserId())
        eventually { collector.users.any { it.userId == anonymous && it.identity == "alice" } }

        Heap.identify("bob")
        // Identifying again with a different identity switches to a new user id.
        val bob = Heap.getUserId()
        assertNotEquals(anonymous, bob)
        Heap.resetIdentity()
        assertNull(Heap.getIdentity())
        val reset = Heap.getUserId()
        // resetIdentity switches to another new user, which is uploaded without an identity.
        assertNotEquals(bob, reset)
        eventually {
            collector.users.any { it.userId == bob && it.identity == "bob" } &&
                collector.users.any { it.userId == reset && !it.hasIdentity() }
        }
    }

    @Test
    fun addUserPropertiesUploadsThemForTheUser() {
        Heap.startRecording(context, ENV, options)
        Heap.addUserProperties(mapOf("tier" to "gold", "age" to 40))
        val userId = Heap.getUserId()
        // The number 40 arrives as the string "40", like other property values.
        eventually {
            collector.userProperties.filter { it.userId == userId }.flatMap { it.propertiesMap.entries }
                .associate { it.key to it.value } == mapOf("tier" to "gold", "age" to "40")
        }
    }

    @Test
    fun theSessionExpiresAfterInactivityAndFetchSessionIdStartsANewOne() {
        val start = Date()
        Heap.startRecording(context, ENV, options, start)
        val first = Heap.getSessionId(start)
        // Activity pushes the expiry on.
        Heap.track("Active", date = Date(start.time + SESSION_EXPIRY_MS / 2))
        // Worked example with E as the expiry: the track at start + E/2 pushes expiry to about
        // start + 3E/2, so start + E + 1 is still in the first session.
        assertEquals(first, Heap.getSessionId(Date(start.time + SESSION_EXPIRY_MS + 1)))

        val later = Date(start.time + 2 * SESSION_EXPIRY_MS)
        // At start + 2E, with no activity since start + E/2, the session has lapsed, and
        // getSessionId returns null instead of starting a new one.
        assertNull(Heap.getSessionId(later))
        // fetchSessionId, unlike getSessionId, starts a new session when the old one has lapsed.
        val second = Heap.fetchSessionId(later)
        assertNotEquals(first, second)
        assertEquals(second, Heap.getSessionId(later))
    }

    @Test
    fun failedUploadsAreKeptAndDataOlderThanSixDaysIsPruned() {
        // Opens a collector on a free port and closes it at once, leaving a port nothing listens
        // on, so every upload to it fails.
        val closedPort = Collector(0).use { it.port }
        val now = Date()
        // Seven days back is older than the six-day limit.
        Heap.startRecording(context, ENV, optionsFor(closedPort), Date(now.time - 7 * 24 * 3600 * 1000L))
        Heap.track("Stale", date = Date(now.time - 7 * 24 * 3600 * 1000L))
        Heap.stopRecording()
        WorkerRegistry.flushAll()

        // A new session prunes what is older than six days; the upload of what is left fails.
        Heap.startRecording(context, ENV, optionsFor(closedPort), now)
        Heap.track("Kept", date = now)
        Heap.stopRecording()
        WorkerRegistry.flushAll()

        // Only this start points at the live collector, so what arrives is what survived pruning
        // and the failed uploads: Kept, but not Stale.
        Heap.startRecording(context, ENV, options, now)
        eventually { customEvents().isNotEmpty() }
        assertEquals(listOf("Kept"), customEvents().map { it.event.custom.name })
    }

    @Test
    fun theEnvironmentStateIsKeptAcrossLaunches() {
        val start = Date()
        Heap.startRecording(context, ENV, options, start)
        Heap.identify("carol")
        Heap.addEventProperties(mapOf("theme" to "dark"))
        val userId = Heap.getUserId()

        // Stops recording and clears the facade, as a new process would.
        newLaunch()
        // Changes the app's version name, so the next start records a version change to 2.0.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "2.0"
        // Starting two expiries later puts this launch in a new session.
        Heap.startRecording(context, ENV, options, Date(start.time + 2 * SESSION_EXPIRY_MS))
        // The user and identity are restored from stored state.
        assertEquals(userId, Heap.getUserId())
        assertEquals("carol", Heap.getIdentity())
        Heap.track("Second launch")

        eventually { customEvents().isNotEmpty() }
        // Event properties also survive the new launch.
        assertEquals(mapOf("theme" to "dark"), event("Second launch").propertiesMap)
        val change = collector.messages.last { it.event.hasVersionChange() }.event.versionChange
        assertEquals("2.0", change.currentVersion.version)
        assertTrue(change.hasPreviousVersion() && change.previousVersion.version != "2.0")
    }
}
