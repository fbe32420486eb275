package app.recording

import app.activity.ActivityInfo as ForegroundActivity
import model.Outcomes as AppStateSource
import model.Environment as OptionsSource
import io.heap.core.api.plugin.contract.Source as RecordingSource
import java.util.Date
import kotlinx.coroutines.CoroutineScope

/**
 * Starts recording on one source, then replays the current foreground state so the source begins
 * in sync.
 */
internal class RecordingUpdateCoroutine1(
    private val entry: Map.Entry<*, RecordingSource>,
    private val optionsSource: OptionsSource,
    private val appStateSource: AppStateSource,
    private val applicationForegrounded: Boolean,
    private val date: Date,
    private val foregroundActivity: ForegroundActivity?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        entry.value.onStartRecording(optionsSource.options)
        // While backgrounded, only the start is sent; foreground callbacks are skipped.
        if (appStateSource.isBackgrounded()) return
        // Application foreground comes before activity foreground, matching the order the app
        // reaches them.
        if (applicationForegrounded) entry.value.onApplicationForegrounded(date)
        if (foregroundActivity != null) entry.value.onActivityForegrounded(foregroundActivity, date)
    }
}
