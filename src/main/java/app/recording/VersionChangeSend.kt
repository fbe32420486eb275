package app.recording

import model.Outcomes as AppStateSource
import lifecycle.AppVisibility
import transform.TransformContext as SendCallback
import util.IdGenerator
import util.ProtoEncoders.toProtoProperties as convertProperties
import util.ProtoEncoders.toTimestamp
import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos
import java.util.Date

/**
 * Work item that stores a version-change event for the active session, recording the previous and
 * current application info.
 */
internal class VersionChangeSend(
    private val controller: TrackingController,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val activeSession: CommonProtos.SessionInfo,
    private val date: Date,
    private val sendCallback: SendCallback,
    private val pageviewInfo: CommonProtos.PageviewInfo,
    private val appStateSource: AppStateSource
) : () -> Unit {
    public override fun invoke() {
        controller.dataStoreSdkOperations.insertMessage(
            environment.envId,
            environment.userId,
            activeSession.id,
            date,
            TrackProtos.Message.newBuilder().apply {
                // Unlike a pageview message, this one gets a freshly generated id, so each version
                // change is a distinct message.
                L(IdGenerator.newId())
                J(environment.envId)
                U(environment.userId)
                if (environment.o0()) {
                    M(environment.identity)
                }
                T(toTimestamp(Timestamp.newBuilder(), date))
                H(controller.infoBuilder.libraryInfo())
                G(controller.infoBuilder.applicationInfo())
                I(controller.infoBuilder.deviceInfo())
                Q(activeSession)
                O(pageviewInfo)
                E(convertProperties(environment.propertiesMap))
                K(
                    TrackProtos.Event.newBuilder().apply {
                        // Visibility is read from AppVisibility when the item runs, not
                        // when it is built.
                        w(AppVisibility.currentState().toProto())
                        z(
                            TrackProtos.VersionChange.newBuilder().apply {
                                // Left unset when no earlier application info is known, such as on
                                // a first launch.
                                appStateSource.lastApplicationInfo?.let { x(it) }
                                // The current application info becomes the new version side of the
                                // change.
                                w(controller.infoBuilder.applicationInfo())
                            }.j()
                        )
                    }.j()
                )
            },
            sendCallback
        )
    }
}
