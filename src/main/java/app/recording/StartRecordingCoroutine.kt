package app.recording

import app.activity.ActivityInfo as ForegroundActivity
import model.Outcomes as AppStateSource
import model.Environment as OptionsSource
import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date
import kotlinx.coroutines.CoroutineScope

/**
 * Same sequence as for a single source, sent to the runtime bridge: start recording, then replay
 * foreground state.
 */
internal class StartRecordingCoroutine1(
    private val bridge: RuntimeBridge,
    private val optionsSource: OptionsSource,
    private val appStateSource: AppStateSource,
    private val applicationForegrounded: Boolean,
    private val date: Date,
    private val foregroundActivity: ForegroundActivity?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        bridge.onStartRecording(optionsSource.options)
        // Backgrounded apps get only onStartRecording.
        if (appStateSource.isBackgrounded()) return
        if (applicationForegrounded) bridge.onApplicationForegrounded(date)
        // Activity foreground is sent only when an activity is present, and after application
        // foreground.
        if (foregroundActivity != null) bridge.onActivityForegrounded(foregroundActivity, date)
    }
}
