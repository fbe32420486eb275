package model

import io.heap.core.common.proto.CommonProtos.ApplicationInfo

/**
 * A change of the recording state and what follows from it.
 */
data class Event(val current: Environment, val outcomes: Outcomes)

/**
 * What a state change asks to be sent and told.
 */
data class Outcomes(
    val shouldStartRecording: Boolean = false,
    val shouldStopRecording: Boolean = false,
    val shouldSendIdentify: Boolean = false,
    val shouldSendIdentity: Boolean = false,
    val shouldStartSession: Boolean = false,
    val shouldStartPageview: Boolean = false,
    val shouldFlush: Boolean = false,
    val versionChanged: Boolean = false,
    /** The application info seen before this start, null on a first start. */
    val lastApplicationInfo: ApplicationInfo? = null,
    private val backgrounded: Boolean = false,
) {
    /** Whether the app was in the background when the state changed. */
    fun isBackgrounded(): Boolean = backgrounded
}
