package model

import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState

/**
 * The recording state: the stored environment state, the last pageview and the options that
 * recording was started with.
 */
data class Environment(
    val environment: EnvironmentState,
    val lastPageview: PageviewInfo,
    val options: Options,
) {
    /**
     * Other classes test for "not recording" by comparing with this value for equality.
     */
    companion object {
        /** The state while nothing is recorded. */
        val empty = Environment(EnvironmentState.getDefaultInstance(), PageviewInfo.getDefaultInstance(), Options())
    }
}
