package tracking

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo

/**
 * A tracked pageview, handed back to the caller so later events can name it.
 */
data class Pageview(
    val sessionInfo: SessionInfo,
    val pageviewInfo: PageviewInfo,
    val sourceLibrary: LibraryInfo?,
    val bridge: RuntimeBridge?,
    val properties: PageviewProperties,
    val userInfo: Any?,
) {
    /**
     * Outside the constructor, so equals, hashCode and copy ignore it; read from sessionInfo on
     * each access.
     */
    val sessionId: String
        get() = sessionInfo.id
}
