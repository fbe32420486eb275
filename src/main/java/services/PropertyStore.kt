/*
 * Declares the writes recording makes to the data store: messages, users, identities, sessions and
 * user properties, each keyed by environment and user id. Implementations come from the Provider.
 */
package services

import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Message
import transform.TransformContext
import java.util.Date

/**
 * What recording writes to the data store.
 */
interface PropertyStore {
    /**
     * SqliteDataStore merges context.properties into the message before serialising and storing
     * it.
     */
    fun insertMessage(envId: String, userId: String, sessionId: String, date: Date, message: Message.Builder, context: TransformContext)

    fun createUser(envId: String, userId: String, identity: String?, date: Date)

    fun setIdentity(envId: String, userId: String, identity: String)

    fun createSession(environment: EnvironmentState, userId: String, sessionId: String, date: Date, session: SessionInfo, context: TransformContext)

    fun addUserProperty(envId: String, userId: String, name: String, value: String)

    fun interface Provider {
        fun create(): PropertyStore
    }
}
