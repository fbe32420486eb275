package app.recording

import io.heap.core.api.plugin.contract.Source as RecordingSource
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that tells a single recording source to stop recording.
 */
internal class StopRecordingCoroutine1(
    private val entry: Map.Entry<*, RecordingSource>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        entry.value.onStopRecording()
    }
}
