/*
 * Implements the recording, cleanup and upload-read interfaces over one SQLite database of four
 * tables keyed by environment id. Recording inserts users, sessions, messages and properties.
 * findStale and remove prune old sessions and users together with their dependent rows. The upload
 * coordinator reads rows with uploaded = 0 or pending message ids, then flags them uploaded or
 * deletes them. Writes of more than one statement go through the transaction helper so they commit
 * or roll back together.
 */
package services

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.UserIdentification
import io.heap.core.common.proto.TrackProtos.UserProperties
import transform.TransformContext
import util.LibraryInfoProvider
import util.ProtoEncoders
import com.google.protobuf.Timestamp
import java.util.Date

/**
 * The data store: users, sessions, messages and user properties waiting for upload, in one SQLite
 * database.
 */
class SqliteDataStore(context: Context) :
    SQLiteOpenHelper(context, "heap-data.db", null, 1), PropertyStore, Tracker, ConfigStore {

    override fun onCreate(db: SQLiteDatabase) {
        // Composite primary keys make a repeated user, session or property hit the conflict
        // handling instead of adding a row. The uploaded column marks rows the collector has
        // accepted.
        db.execSQL("CREATE TABLE users (env_id TEXT NOT NULL, user_id TEXT NOT NULL, identity TEXT, created INTEGER NOT NULL, uploaded INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (env_id, user_id))")
        db.execSQL("CREATE TABLE sessions (env_id TEXT NOT NULL, user_id TEXT NOT NULL, session_id TEXT NOT NULL, last_activity INTEGER NOT NULL, PRIMARY KEY (env_id, user_id, session_id))")
        // AUTOINCREMENT ids only grow and are not reused after deletion, so ordering by id gives
        // insertion order.
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, env_id TEXT NOT NULL, user_id TEXT NOT NULL, session_id TEXT NOT NULL, payload BLOB NOT NULL)")
        db.execSQL("CREATE TABLE user_properties (env_id TEXT NOT NULL, user_id TEXT NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL, uploaded INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (env_id, user_id, name))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    override fun insertMessage(envId: String, userId: String, sessionId: String, date: Date, message: Message.Builder, context: TransformContext) {
        // The properties are merged and the message serialised before the transaction opens, so a
        // failing build writes nothing.
        val payload = message.putAllProperties(context.properties).build().toByteArray()
        transaction { db ->
            db.insertOrThrow("messages", null, ContentValues().apply {
                put("env_id", envId)
                put("user_id", userId)
                put("session_id", sessionId)
                put("payload", payload)
            })
            // The message row and its session's last activity are written in one transaction, so
            // either both are stored or neither is.
            touchSession(db, envId, userId, sessionId, date)
        }
    }

    override fun createUser(envId: String, userId: String, identity: String?, date: Date) {
        // CONFLICT_REPLACE deletes and reinserts an existing row. As a result, created takes the
        // new date, uploaded falls back to 0 and the rowid changes.
        writableDatabase.insertWithOnConflict("users", null, ContentValues().apply {
            put("env_id", envId)
            put("user_id", userId)
            put("identity", identity)
            put("created", date.time)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun setIdentity(envId: String, userId: String, identity: String) {
        // Unlike createUser, an existing row keeps its created time. Only the identity changes,
        // and uploaded is reset so the new identity is sent again.
        writableDatabase.execSQL(
            "INSERT INTO users (env_id, user_id, identity, created) VALUES (?, ?, ?, ?) " +
                "ON CONFLICT (env_id, user_id) DO UPDATE SET identity = excluded.identity, uploaded = 0",
            arrayOf<Any>(envId, userId, identity, System.currentTimeMillis())
        )
    }

    override fun createSession(environment: EnvironmentState, userId: String, sessionId: String, date: Date, session: SessionInfo, context: TransformContext) {
        // Only the environment id, user, session and date are stored; the session info and context
        // are not kept.
        touchSession(writableDatabase, environment.envId, userId, sessionId, date)
    }

    override fun addUserProperty(envId: String, userId: String, name: String, value: String) {
        // Replacing resets uploaded to 0, so a changed value, or the same value set again, goes
        // out on a later pass.
        writableDatabase.insertWithOnConflict("user_properties", null, ContentValues().apply {
            put("env_id", envId)
            put("user_id", userId)
            put("name", name)
            put("value", value)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Keys name the table and rowid, for example session:12 or user:5, and remove parses them
     * back. Cutoffs are bound as epoch milliseconds.
     */
    override fun findStale(envId: String, userId: String, sessionId: String, sessionCutoff: Date, userCutoff: Date): Map<String, Date> {
        val stale = LinkedHashMap<String, Date>()
        readableDatabase.rawQuery(
            "SELECT rowid, last_activity FROM sessions WHERE env_id = ? AND last_activity < ? AND NOT (user_id = ? AND session_id = ?)",
            arrayOf(envId, sessionCutoff.time.toString(), userId, sessionId)
        ).use { while (it.moveToNext()) stale["session:${it.getLong(0)}"] = Date(it.getLong(1)) }
        // A user counts as stale when it was created before userCutoff and no session of it was
        // active at or after sessionCutoff, which includes users with no sessions at all. The
        // current user id is always excluded.
        readableDatabase.rawQuery(
            "SELECT rowid, created FROM users AS u WHERE env_id = ? AND user_id <> ? AND created < ? AND NOT EXISTS " +
                "(SELECT 1 FROM sessions AS s WHERE s.env_id = u.env_id AND s.user_id = u.user_id AND s.last_activity >= ?)",
            arrayOf(envId, userId, userCutoff.time.toString(), sessionCutoff.time.toString())
        ).use { while (it.moveToNext()) stale["user:${it.getLong(0)}"] = Date(it.getLong(1)) }
        return stale
    }

    /** Removes a stale session or user and everything stored under it. */
    override fun remove(key: String) {
        // A key without a colon splits into one part, and taking the second part throws
        // IndexOutOfBoundsException before any delete. Any kind other than "session" is treated as
        // a user.
        val (kind, rowId) = key.split(":", limit = 2)
        transaction { db ->
            if (kind == "session") {
                // Messages go first, because this subquery finds them through the session row's
                // env, user and session ids.
                db.execSQL(
                    "DELETE FROM messages WHERE EXISTS (SELECT 1 FROM sessions AS s WHERE s.rowid = ? AND s.env_id = messages.env_id " +
                        "AND s.user_id = messages.user_id AND s.session_id = messages.session_id)",
                    arrayOf(rowId)
                )
                db.execSQL("DELETE FROM sessions WHERE rowid = ?", arrayOf(rowId))
            } else {
                // Every dependent table is matched through the user row, so that row is deleted
                // only after this loop.
                for (table in listOf("messages", "sessions", "user_properties")) {
                    db.execSQL(
                        "DELETE FROM $table WHERE EXISTS (SELECT 1 FROM users AS u WHERE u.rowid = ? AND u.env_id = $table.env_id AND u.user_id = $table.user_id)",
                        arrayOf(rowId)
                    )
                }
                db.execSQL("DELETE FROM users WHERE rowid = ?", arrayOf(rowId))
            }
        }
    }

    /**
     * A null identity leaves the proto field unset, which reads back as an empty string.
     */
    override fun pendingUsers(envId: String): List<UserIdentification> =
        readableDatabase.rawQuery("SELECT user_id, identity, created FROM users WHERE env_id = ? AND uploaded = 0", arrayOf(envId)).use {
            buildList {
                while (it.moveToNext()) {
                    add(UserIdentification.newBuilder().apply {
                        this.envId = envId
                        userId = it.getString(0)
                        if (!it.isNull(1)) identity = it.getString(1)
                        time = ProtoEncoders.toTimestamp(Timestamp.newBuilder(), Date(it.getLong(2)))
                        library = LibraryInfoProvider.libraryInfo
                    }.build())
                }
            }
        }

    /** Only while the identity is still the one uploaded. */
    override fun markUserUploaded(user: UserIdentification) {
        // COALESCE maps a null identity to an empty string to match that unset field. If
        // setIdentity changed the identity after the read, nothing matches and the user stays
        // pending.
        writableDatabase.execSQL(
            "UPDATE users SET uploaded = 1 WHERE env_id = ? AND user_id = ? AND COALESCE(identity, '') = ?",
            arrayOf(user.envId, user.userId, user.identity)
        )
    }

    override fun pendingUserProperties(envId: String): List<UserProperties> {
        // Groups rows by user id, in the order first seen, into one message per user.
        val byUser = LinkedHashMap<String, UserProperties.Builder>()
        readableDatabase.rawQuery("SELECT user_id, name, value FROM user_properties WHERE env_id = ? AND uploaded = 0", arrayOf(envId)).use {
            while (it.moveToNext()) {
                byUser.getOrPut(it.getString(0)) {
                    UserProperties.newBuilder().setEnvId(envId).setUserId(it.getString(0)).setLibrary(LibraryInfoProvider.libraryInfo)
                }.putProperties(it.getString(1), it.getString(2))
            }
        }
        return byUser.values.map { it.build() }
    }

    /** Only the values that are still the ones uploaded. */
    override fun markUserPropertiesUploaded(properties: UserProperties) = transaction { db ->
        for ((name, value) in properties.propertiesMap) {
            // A value replaced after the read no longer matches, so its row stays pending for the
            // next pass.
            db.execSQL(
                "UPDATE user_properties SET uploaded = 1 WHERE env_id = ? AND user_id = ? AND name = ? AND value = ?",
                arrayOf(properties.envId, properties.userId, name, value)
            )
        }
    }

    override fun pendingMessages(envId: String, limit: Int): Map<Long, Message> =
        readableDatabase.rawQuery("SELECT id, payload FROM messages WHERE env_id = ? ORDER BY id LIMIT ?", arrayOf(envId, limit.toString())).use {
            val messages = LinkedHashMap<Long, Message>()
            // A payload that does not parse throws out of this call.
            while (it.moveToNext()) messages[it.getLong(0)] = Message.parseFrom(it.getBlob(1))
            messages
        }

    /**
     * Each id gets its own DELETE, but all of them run in one transaction, so a batch is removed
     * as a whole.
     */
    override fun deleteMessages(ids: Collection<Long>) = transaction { db ->
        ids.forEach { db.execSQL("DELETE FROM messages WHERE id = ?", arrayOf(it)) }
    }

    private fun touchSession(db: SQLiteDatabase, envId: String, userId: String, sessionId: String, date: Date) {
        // MAX keeps last_activity from moving backwards when an older date is written later.
        db.execSQL(
            "INSERT INTO sessions (env_id, user_id, session_id, last_activity) VALUES (?, ?, ?, ?) " +
                "ON CONFLICT (env_id, user_id, session_id) DO UPDATE SET last_activity = MAX(last_activity, excluded.last_activity)",
            arrayOf<Any>(envId, userId, sessionId, date.time)
        )
    }

    /**
     * Changes commit only if the block returns normally. If it throws, setTransactionSuccessful is
     * skipped, endTransaction rolls the changes back, and the exception propagates.
     */
    private fun transaction(block: (SQLiteDatabase) -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            block(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
