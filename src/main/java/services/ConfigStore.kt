package services

import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.UserIdentification
import io.heap.core.common.proto.TrackProtos.UserProperties

/**
 * What the upload coordinator reads from the data store, and clears once the collector has it.
 */
interface ConfigStore {
    /**
     * Only users not yet marked uploaded.
     */
    fun pendingUsers(envId: String): List<UserIdentification>

    /**
     * Marks a user as uploaded so pendingUsers leaves it out.
     */
    fun markUserUploaded(user: UserIdentification)

    fun pendingUserProperties(envId: String): List<UserProperties>

    fun markUserPropertiesUploaded(properties: UserProperties)

    /** Up to limit stored messages, oldest first, by row id. */
    fun pendingMessages(envId: String, limit: Int): Map<Long, Message>

    /**
     * Takes the row ids that are the keys of pendingMessages' result.
     */
    fun deleteMessages(ids: Collection<Long>)

    fun interface Provider {
        fun create(): ConfigStore
    }
}
