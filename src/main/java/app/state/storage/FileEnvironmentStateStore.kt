/*
 * Stores each environment state proto in its own private app file, named from the environment id.
 * Saves and deletes are handed to a SerialExecutor, which is registered with WorkerRegistry when
 * the store is built. Loads run on the caller's thread. Every file access holds a lock that all
 * instances share.
 */
package app.state.storage

import android.content.Context
import core.StateStoreException
import core.WorkerRegistry
import environment.EnvironmentStateStore
import util.SerialExecutor
import app.logger.Logger
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.io.IOException

class FileEnvironmentStateStore(private val context: Context) :
        EnvironmentStateStore {

    private val worker = SerialExecutor()

    init {
        WorkerRegistry.register(worker)
    }

    override fun save(environmentState: EnvironmentState) {
        worker.execute {
            try {
                synchronized(lock) {
                    // MODE_PRIVATE replaces any existing file, so the file keeps only the most
                    // recent save.
                    context.openFileOutput(
                            fileNameOf(environmentState.envId),
                            Context.MODE_PRIVATE)
                            .use { outStream ->
                                outStream.write(environmentState.toByteArray())
                            }
                }
            } catch (error: IOException) {
                throw StateStoreException("Failed to save environment state.", error)
            }
        }
    }

    /**
     * A missing file or a failed parse raises an IOException. The error is logged and load returns
     * null instead of throwing.
     */
    override fun load(environmentId: String): EnvironmentState? = try {
        synchronized(lock) {
            context.openFileInput(fileNameOf(environmentId)).use { input ->
                EnvironmentState.parseFrom(input)
            }
        }
    } catch (err: IOException) {
        Logger.log("No environment state found for envId $environmentId", error = err)
        null
    }

    override fun delete(environmentId: String) {
        worker.execute {
            synchronized(lock) {
                context.deleteFile(fileNameOf(environmentId))
            }
        }
    }

    // Creates the store on first use and hands out that same instance afterwards.
    class LazyStoreProvider(private val context: Context) : EnvironmentStateStore.Provider {
        /**
         * The store is built on the first create() call and later calls return it. Each provider
         * therefore registers only one worker.
         */
        private val store by lazy { FileEnvironmentStateStore(context) }
        override fun create(): EnvironmentStateStore = store
    }

    companion object {
        // Shared by all instances, so reads, writes and deletes of the state files never overlap.
        private val lock = Any()

        /**
         * The id goes into the name unchanged, so it must not contain a path separator.
         */
        private fun fileNameOf(envId: String) = "heap-state-$envId"
    }
}
