/*
 * Notifies a runtime bridge that recording started, then replays the current foreground state to
 * it. Every event is stamped with the one captured date.
 */
package app.recording

import app.activity.ActivityInfo
import model.Outcomes
import model.Environment
import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date
import kotlinx.coroutines.CoroutineScope

internal class BridgeStartRecordingCoroutine(
    private val bridge: RuntimeBridge,
    private val environment: Environment,
    private val outcomes: Outcomes,
    private val applicationForegrounded: Boolean,
    private val date: Date,
    private val foregroundActivity: ActivityInfo?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        bridge.onStartRecording(environment.options)
        // When outcomes report backgrounded, the bridge gets only onStartRecording. Otherwise the
        // application foreground comes before the activity foreground, and each is gated on its
        // own argument.
        if (outcomes.isBackgrounded()) return
        if (applicationForegrounded) bridge.onApplicationForegrounded(date)
        if (foregroundActivity != null) bridge.onActivityForegrounded(foregroundActivity, date)
    }
}
