/*
 * Creates a user for the environment's env id and user id through the controller's data store,
 * using the captured date.
 */
package app.recording

import io.heap.core.common.proto.EnvironmentStateProtos
import java.util.Date

internal class IdentifySend(
    private val controller: TrackingController,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val date: Date
) : () -> Unit {
    public override fun invoke() {
        controller.dataStoreSdkOperations.createUser(
            environment.envId,
            environment.userId,
            environment.identity.takeIf { it.isNotEmpty() },
            date
        )
    }
}
