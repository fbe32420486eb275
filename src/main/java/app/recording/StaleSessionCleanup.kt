/*
 * Removes the stored entries for one env, user and session that the prune service reports as stale
 * against a cutoff derived from the given date.
 */
package app.recording

import app.util.addMillis
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.CommonProtos
import java.util.Date

internal class StaleSessionCleanup(
    private val controller: TrackingController,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val activeSession: CommonProtos.SessionInfo,
    private val date: Date
) : () -> Unit {
    public override fun invoke() {
        // -518400000 ms is six days before the given date
        val staleEntries = controller.dataStorePruneService.findStale(
            environment.envId,
            environment.userId,
            activeSession.id,
            addMillis(date, -518400000L),
            addMillis(date, -518400000L)
        )
        // Each found key is removed one at a time and the values are ignored. An empty result
        // removes nothing.
        for ((key, _) in staleEntries) {
            controller.dataStorePruneService.remove(key)
        }
    }
}
