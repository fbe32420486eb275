/*
 * Tells the source held in one map entry's value that recording stopped; the key is not used.
 */
package app.recording

import io.heap.core.api.plugin.contract.Source
import kotlinx.coroutines.CoroutineScope

internal class SourceStopRecordingCoroutine(
    private val entry: Map.Entry<*, Source>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        entry.value.onStopRecording()
    }
}
