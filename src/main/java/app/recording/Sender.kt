package app.recording

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import services.UploadCoordinatorService
import java.util.Date

/**
 * Asks the upload coordinator to upload the environment's stored data now.
 */
internal object Sender {
    /**
     * The upload request is keyed by the environment's id alone.
     */
    fun send(environment: EnvironmentState, date: Date) {
        UploadCoordinatorService.requestUpload(environment.envId)
    }
}
