/*
 * Declares the plug-in event source contract: a name plus suspend callbacks for recording start
 * and stop, session start, the app moving to the foreground or background, and foreground activity
 * changes.
 */
package io.heap.core.api.plugin.contract

import app.activity.ActivityInfo
import io.heap.core.Options
import java.util.Date

/**
 * A plug-in source of events, told of the recording's lifecycle.
 */
interface Source {
    val name: String

    suspend fun onStartRecording(options: Options)

    suspend fun onStopRecording()

    suspend fun onSessionStart(sessionId: String, date: Date, foregrounded: Boolean)

    suspend fun onApplicationForegrounded(date: Date)

    suspend fun onApplicationBackgrounded(date: Date)

    suspend fun onActivityForegrounded(activity: ActivityInfo, date: Date)
}
