package services

import java.util.Date

/**
 * Finds and removes stored data that is too old to upload.
 */
interface Tracker {
    /**
     * The keys of the sessions last active before sessionCutoff and of the users created before
     * userCutoff that have no sessions left, leaving out the current user and session.
     */
    fun findStale(envId: String, userId: String, sessionId: String, sessionCutoff: Date, userCutoff: Date): Map<String, Date>

    /**
     * Takes a key returned by findStale.
     */
    fun remove(key: String)

    fun interface Provider {
        fun create(): Tracker
    }
}
