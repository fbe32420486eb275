/*
 * Runs upload passes on one daemon thread, so scheduled and requested passes never run at once.
 * start records the target and replaces any earlier schedule. Each pass reads the target once and
 * does nothing while the state is empty. A pass stops at the first upload the collector rejects,
 * which leaves the remaining data stored. The companion remembers the last started coordinator so
 * requestUpload can find it.
 */
package services

import app.logger.Logger
import io.heap.core.common.proto.TrackProtos.MessageBatch
import model.Environment
import state.EventFactory
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Uploads what the data store holds for the recording environment while it records, at a fixed
 * interval and when asked: users first, then user properties, then messages. What the collector did not accept stays
 * for the next pass.
 */
class UploadCoordinatorService {
    /**
     * A daemon thread, so it does not keep the process alive.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "heap-upload").apply { isDaemon = true }
    }
    private var schedule: ScheduledFuture<*>? = null

    private data class Target(
        val envId: String,
        val uploader: DataUploaderService,
        val store: ConfigStore,
        val stateManager: EventFactory,
    )

    @Volatile
    private var target: Target? = null

    @Synchronized
    fun start(envId: String, uploader: DataUploaderService, store: ConfigStore, stateManager: EventFactory) {
        // Set before scheduling so the first run sees it. It is volatile because passes read it on
        // the upload thread.
        target = Target(envId, uploader, store, stateManager)
        // cancel(false) lets a running pass finish, and only one schedule is left active
        // afterwards.
        schedule?.cancel(false)
        schedule = scheduler.scheduleWithFixedDelay(::pass, INTERVAL_MS, INTERVAL_MS, TimeUnit.MILLISECONDS)
        active = this
    }

    fun uploadNow() {
        scheduler.execute(::pass)
    }

    private fun pass() {
        // Destructured once, so the whole pass uses one target even if start replaces it partway
        // through.
        val (envId, uploader, store, stateManager) = target ?: return
        if (stateManager.currentState() == Environment.empty) return
        try {
            for (user in store.pendingUsers(envId)) {
                // A rejected user upload ends the pass, so properties and messages also wait for
                // the next pass.
                if (!uploader.upload("api/identify", user.toByteArray())) return
                store.markUserUploaded(user)
            }
            for (properties in store.pendingUserProperties(envId)) {
                if (!uploader.upload("api/add_user_properties", properties.toByteArray())) return
                store.markUserPropertiesUploaded(properties)
            }
            // Drains messages in batches of up to BATCH_SIZE, deleting each batch only after it is
            // accepted. For example, 250 pending rows go out as 100, 100 and 50, and then an empty
            // read ends the loop.
            while (true) {
                val messages = store.pendingMessages(envId, BATCH_SIZE)
                if (messages.isEmpty()) return
                val batch = MessageBatch.newBuilder().addAllMessages(messages.values).build()
                if (!uploader.upload("api/track", batch.toByteArray())) return
                store.deleteMessages(messages.keys)
            }
        } catch (error: RuntimeException) {
            // Caught so that the fixed-delay schedule keeps running, since a scheduled task that
            // throws has its later runs suppressed.
            Logger.error("Upload pass failed.", null, error)
        }
    }

    fun interface Provider {
        fun create(): UploadCoordinatorService
    }

    companion object {
        const val INTERVAL_MS = 15_000L
        private const val BATCH_SIZE = 100

        @Volatile
        private var active: UploadCoordinatorService? = null

        /** Asks the started coordinator of this environment for a pass now. */
        fun requestUpload(envId: String) {
            // Does nothing unless the last started coordinator's target has this envId.
            active?.takeIf { it.target?.envId == envId }?.uploadNow()
        }
    }
}
