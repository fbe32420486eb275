/*
 * Derives the foreground state from a count of started activities and notifies listeners only when
 * the count moves between zero and one.
 */
package lifecycle

import api.AppStateListener
import io.heap.core.common.proto.TrackProtos
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Whether the app is in the foreground: it is while any of its activities is started.
 */
object AppVisibility {
    enum class State {
        VISIBILITY_STATE_APP_FOREGROUND,
        VISIBILITY_STATE_APP_BACKGROUND;

        fun toProto(): TrackProtos.AppVisibility = when (this) {
            VISIBILITY_STATE_APP_FOREGROUND -> TrackProtos.AppVisibility.APP_VISIBILITY_FOREGROUND
            VISIBILITY_STATE_APP_BACKGROUND -> TrackProtos.AppVisibility.APP_VISIBILITY_BACKGROUND
        }
    }

    private val listeners = CopyOnWriteArraySet<AppStateListener>()
    /**
     * Read and written only inside synchronized code on this object.
     */
    private var startedActivities = 0

    fun addListener(listener: AppStateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AppStateListener) {
        listeners.remove(listener)
    }

    @Synchronized
    fun currentState(): State =
        if (startedActivities > 0) State.VISIBILITY_STATE_APP_FOREGROUND else State.VISIBILITY_STATE_APP_BACKGROUND

    fun isForeground(): Boolean = currentState() == State.VISIBILITY_STATE_APP_FOREGROUND

    internal fun activityStarted() {
        // Example: when two activities start, the count goes 0 to 1, which notifies FOREGROUND,
        // then 1 to 2, which notifies nothing. Listeners are called outside the lock.
        if (synchronized(this) { ++startedActivities == 1 }) notify(State.VISIBILITY_STATE_APP_FOREGROUND)
    }

    internal fun activityStopped() {
        // The greater-than-zero check stops an unmatched stop from driving the count negative.
        // Only the step down to zero notifies BACKGROUND.
        if (synchronized(this) { startedActivities > 0 && --startedActivities == 0 }) notify(State.VISIBILITY_STATE_APP_BACKGROUND)
    }

    private fun notify(state: State) {
        listeners.forEach { it.onAppStateChanged(state) }
    }
}
