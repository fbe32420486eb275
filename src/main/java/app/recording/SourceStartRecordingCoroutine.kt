/*
 * Runs the same start sequence as the bridge version, but for the one source held in a map entry's
 * value; the key is ignored.
 */
package app.recording

import app.activity.ActivityInfo
import model.Outcomes
import model.Environment
import io.heap.core.api.plugin.contract.Source
import java.util.Date
import kotlinx.coroutines.CoroutineScope

internal class SourceStartRecordingCoroutine(
    private val entry: Map.Entry<*, Source>,
    private val environment: Environment,
    private val outcomes: Outcomes,
    private val applicationForegrounded: Boolean,
    private val date: Date,
    private val foregroundActivity: ActivityInfo?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        entry.value.onStartRecording(environment.options)
        // When outcomes report backgrounded, the source gets only onStartRecording. Otherwise the
        // application foreground and then the activity foreground follow, each gated on its own
        // argument.
        if (outcomes.isBackgrounded()) return
        if (applicationForegrounded) entry.value.onApplicationForegrounded(date)
        if (foregroundActivity != null) entry.value.onActivityForegrounded(foregroundActivity, date)
    }
}
