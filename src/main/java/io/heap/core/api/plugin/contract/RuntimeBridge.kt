package io.heap.core.api.plugin.contract

import app.activity.ActivityInfo
import io.heap.core.Options
import tracking.Pageview
import java.util.Date

/**
 * A bridge to another runtime, told of the recording's lifecycle and asked to reissue pageviews of
 * earlier sessions.
 */
interface RuntimeBridge {
    /**
     * Suspending, so these callbacks are made from coroutines such as
     * BridgeStartRecordingCoroutine.
     */
    suspend fun onStartRecording(options: Options)

    suspend fun onStopRecording()

    suspend fun onSessionStart(sessionId: String, date: Date, foregrounded: Boolean)

    suspend fun onApplicationForegrounded(date: Date)

    suspend fun onApplicationBackgrounded(date: Date)

    suspend fun onActivityForegrounded(activity: ActivityInfo, date: Date)

    /**
     * Given a pageview and the session to reissue it in. The result may be null.
     */
    suspend fun reissuePageview(pageview: Pageview, sessionId: String, date: Date): Pageview?
}
