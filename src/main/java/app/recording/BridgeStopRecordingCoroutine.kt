/*
 * Tells a runtime bridge that recording stopped, as a suspend function run with a coroutine scope.
 */
package app.recording

import io.heap.core.api.plugin.contract.RuntimeBridge
import kotlinx.coroutines.CoroutineScope

internal class BridgeStopRecordingCoroutine(
    private val bridge: RuntimeBridge
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        bridge.onStopRecording()
    }
}
