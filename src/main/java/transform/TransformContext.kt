package transform

import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * One event's ids and time as the transform pipelines see them. Properties that a transform adds
 * are stored with the event's messages.
 */
data class TransformContext(
    val envId: String,
    val userId: String,
    val sessionId: String,
    val timestamp: Date,
) {
    /**
     * Outside the constructor, so equals and hashCode ignore it and copy starts empty. It rejects
     * null keys and values.
     */
    val properties: MutableMap<String, String> = ConcurrentHashMap()
}
