/*
 * Persists EnvironmentState records keyed by environment id, and declares a Provider that creates
 * such a store on request.
 */
package environment

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState

/**
 * Keeps each environment's state across launches.
 */
interface EnvironmentStateStore {
    fun save(environmentState: EnvironmentState)

    fun load(environmentId: String): EnvironmentState?

    fun delete(environmentId: String)

    fun interface Provider {
        fun create(): EnvironmentStateStore
    }
}
