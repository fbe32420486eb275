/*
 * Holds the recording state in one volatile field. Every change builds a new environment from a
 * proto builder and then goes through update, which replaces the field and saves to the state
 * store. Each public change returns an Event that pairs the new state with Outcomes flags, which
 * the caller acts on. Most calls first check whether the session has expired, and an expired
 * session is replaced by a new one with its own first pageview.
 */
package state

import app.logger.Logger
import com.google.protobuf.Timestamp
import environment.EnvironmentStateStore
import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import lifecycle.AppVisibility
import model.Environment
import model.Event
import model.Outcomes
import services.InfoBuilder
import util.IdGenerator
import util.ProtoEncoders
import util.sanitized
import java.util.Date

/**
 * Keeps the recording state: the environment's user, identity, session and event properties. Each
 * change is saved to the state store and returned with what it asks to be sent.
 */
class EventFactory(
    private val stateStore: EnvironmentStateStore,
    private val infoBuilder: InfoBuilder,
) {
    @Volatile
    private var state: Environment = Environment.empty

    fun currentState(): Environment = state

    fun startRecording(envId: String, options: Options, timestamp: Date): Event {
        val previous = state
        val sameEnvironment = previous != Environment.empty && previous.environment.envId == envId
        // Same environment with equal options returns the state unchanged with empty Outcomes, so
        // a repeated call does not restart recording.
        if (sameEnvironment && previous.options == options) {
            Logger.info("Heap.startRecording was called for the environment that is already recording.")
            return Event(previous, Outcomes())
        }
        // For the same environment with different options, the in-memory environment is reused.
        // Otherwise the stored one is loaded, or a fresh state with a new user id is made when
        // nothing is stored.
        val stored = if (sameEnvironment) previous.environment else stateStore.load(envId)
        val builder = stored?.toBuilder() ?: EnvironmentState.newBuilder().setEnvId(envId).setUserId(IdGenerator.newId())
        // Taken before being overwritten, so versionChanged compares the previous and current
        // application info. When application capture is disabled, the current info is the default
        // instance.
        val lastApplicationInfo = stored?.takeIf { it.hasLastObservedVersion() }?.lastObservedVersion
        builder.lastObservedVersion = infoBuilder.applicationInfo()
        val newSession = refreshSession(builder, true, timestamp)
        // A new session brings its own first pageview. Otherwise the same environment keeps its
        // last pageview, and a different environment starts from the stored pageview.
        val lastPageview = if (sameEnvironment && !newSession) previous.lastPageview else builder.pageviewInfo
        // shouldSendIdentify is set only when a new user is made here. shouldStopRecording is set
        // whenever something was recording before, including the same environment with changed
        // options.
        return update(
            builder, lastPageview, options,
            Outcomes(
                shouldStartRecording = true,
                shouldStopRecording = previous != Environment.empty,
                shouldSendIdentify = stored == null,
                shouldStartSession = newSession,
                versionChanged = lastApplicationInfo != builder.lastObservedVersion,
                lastApplicationInfo = lastApplicationInfo,
                backgrounded = !AppVisibility.isForeground(),
            )
        )
    }

    fun stopRecording(deleteUser: Boolean): Event {
        val previous = state
        if (previous == Environment.empty) return Event(previous, Outcomes())
        // Cleared before the store delete, so later calls see no recording even if the delete
        // throws.
        state = Environment.empty
        if (deleteUser) stateStore.delete(previous.environment.envId)
        return Event(Environment.empty, Outcomes(shouldStopRecording = true, shouldFlush = true))
    }

    /**
     * Starts a new session when the active one has expired at timestamp; otherwise extend pushes
     * its expiry on.
     */
    fun refreshSession(extend: Boolean, timestamp: Date): Event {
        val current = state
        if (current == Environment.empty) return Event(current, Outcomes())
        val builder = current.environment.toBuilder()
        val newSession = refreshSession(builder, extend, timestamp)
        // When the session is still live and extend is false, nothing is saved and empty Outcomes
        // are returned.
        if (!newSession && !extend) return Event(current, Outcomes())
        val lastPageview = if (newSession) builder.pageviewInfo else current.lastPageview
        return update(builder, lastPageview, current.options, Outcomes(shouldStartSession = newSession))
    }

    fun updatePageview(
        sourceProperties: Map<*, *>,
        pageviewProperties: Map<*, *>,
        title: String?,
        componentName: String?,
        url: String?,
        sourceName: String,
        timestamp: Date,
    ): Event {
        val current = state
        if (current == Environment.empty) {
            Logger.info("Heap.trackPageview was called before Heap.startRecording and the pageview will not be recorded.")
            return Event(current, Outcomes())
        }
        val builder = current.environment.toBuilder()
        // If the session had expired, builder.pageviewInfo holds the new session's first pageview.
        // The pageview built below becomes only the last pageview.
        val newSession = refreshSession(builder, true, timestamp)
        val pageview = PageviewInfo.newBuilder()
            .setId(IdGenerator.newId())
            .setTime(timestampOf(timestamp))
            .setTitle(title.orEmpty())
            .setComponentName(componentName.orEmpty())
            .setUrl(url.orEmpty())
            .setSourceName(sourceName)
            .putAllProperties(pageviewProperties.sanitized())
            .putAllSourceProperties(sourceProperties.sanitized())
            .build()
        return update(builder, pageview, current.options, Outcomes(shouldStartSession = newSession, shouldStartPageview = true))
    }

    /**
     * An identity on an anonymous user is set on that user; a different identity than the one set
     * starts a new user.
     */
    fun identify(identity: String, timestamp: Date): Event {
        val current = state
        if (current == Environment.empty || identity.isEmpty()) {
            Logger.info("Heap.identify was called before Heap.startRecording or with an empty identity and will be ignored.")
            return Event(current, Outcomes())
        }
        val environment = current.environment
        // Same identity: only the session is refreshed, through the public refreshSession, which
        // also saves.
        if (environment.hasIdentity() && environment.identity == identity) return refreshSession(true, timestamp)
        val builder = environment.toBuilder().setIdentity(identity)
        // An anonymous user keeps its user id and session; the identity is reported with
        // shouldSendIdentity.
        if (!environment.hasIdentity()) {
            val newSession = refreshSession(builder, true, timestamp)
            val lastPageview = if (newSession) builder.pageviewInfo else current.lastPageview
            return update(builder, lastPageview, current.options, Outcomes(shouldSendIdentity = true, shouldStartSession = newSession))
        }
        // A different identity gets a new user id and always a new session, reported with
        // shouldSendIdentify.
        builder.userId = IdGenerator.newId()
        startSession(builder, timestamp)
        return update(builder, builder.pageviewInfo, current.options, Outcomes(shouldSendIdentify = true, shouldStartSession = true))
    }

    /** Starts a new anonymous user, when the current one has an identity. */
    fun resetIdentity(timestamp: Date): Event {
        val current = state
        if (current == Environment.empty || !current.environment.hasIdentity()) {
            Logger.info("Heap.resetIdentity was called with no identity set and will be ignored.")
            return Event(current, Outcomes())
        }
        // Clears the identity and switches to a new user id, always with a new session.
        val builder = current.environment.toBuilder().clearIdentity().setUserId(IdGenerator.newId())
        startSession(builder, timestamp)
        return update(builder, builder.pageviewInfo, current.options, Outcomes(shouldSendIdentify = true, shouldStartSession = true))
    }

    fun addEventProperties(properties: Map<String, String>) = changeProperties { it.putAllProperties(properties) }

    fun removeEventProperty(name: String) = changeProperties { it.removeProperties(name) }

    fun clearEventProperties() = changeProperties { it.clearProperties() }

    /**
     * Saves the change with empty Outcomes, so nothing is asked to be sent, and returns no Event.
     */
    private fun changeProperties(change: (EnvironmentState.Builder) -> Unit) {
        val current = state
        if (current == Environment.empty) {
            Logger.info("Event properties were changed before Heap.startRecording and the change will be ignored.")
            return
        }
        val builder = current.environment.toBuilder()
        change(builder)
        update(builder, current.lastPageview, current.options, Outcomes())
    }

    private fun refreshSession(builder: EnvironmentState.Builder, extend: Boolean, timestamp: Date): Boolean {
        // A session is expired when its expiry is strictly before timestamp; an unset expiry of 0
        // counts as expired. Example: with expiry 1,800,000, timestamp 1,800,001 starts a session.
        // Timestamp 1,000,000 with extend sets the expiry to max(1,800,000, 2,800,000) =
        // 2,800,000.
        if (builder.sessionExpirationMs < timestamp.time) {
            startSession(builder, timestamp)
            return true
        }
        if (extend) builder.sessionExpirationMs = maxOf(builder.sessionExpirationMs, timestamp.time + SESSION_EXPIRY_MS)
        return false
    }

    /** A new session, with its first pageview. */
    private fun startSession(builder: EnvironmentState.Builder, timestamp: Date) {
        // The session and its first pageview each get a new id, and both are stamped with
        // timestamp.
        builder.activeSession = SessionInfo.newBuilder().setId(IdGenerator.newId()).setTime(timestampOf(timestamp)).build()
        builder.pageviewInfo = PageviewInfo.newBuilder().setId(IdGenerator.newId()).setTime(timestampOf(timestamp)).build()
        builder.sessionExpirationMs = timestamp.time + SESSION_EXPIRY_MS
    }

    /**
     * The in-memory state is replaced first and then saved, and the returned Event carries that
     * new state.
     */
    private fun update(builder: EnvironmentState.Builder, lastPageview: PageviewInfo, options: Options, outcomes: Outcomes): Event {
        val environment = builder.build()
        state = Environment(environment, lastPageview, options)
        stateStore.save(environment)
        return Event(state, outcomes)
    }

    private fun timestampOf(date: Date): Timestamp = ProtoEncoders.toTimestamp(Timestamp.newBuilder(), date)

    /**
     * SESSION_EXPIRY_MS is added to the event time both when a session starts and when it is
     * extended.
     */
    companion object {
        /** A session ends after 30 minutes without events. */
        const val SESSION_EXPIRY_MS = 30 * 60 * 1000L
    }
}
