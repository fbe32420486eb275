/*
 * Saves the environment's identity for its env and user ids through the controller's data store,
 * unchanged even when empty.
 */
package app.recording

import io.heap.core.common.proto.EnvironmentStateProtos

internal class IdentitySend(private val controller: TrackingController, private val environment: EnvironmentStateProtos.EnvironmentState) : () -> Unit {
    public override fun invoke() {
        controller.dataStoreSdkOperations.setIdentity(environment.envId, environment.userId, environment.identity)
    }
}
