/*
 * Records a version-change event. It builds a track message for the active session and pageview
 * whose event holds the app visibility plus the previous and current application info. It then
 * inserts the message through the controller's data store with the transform context. Outcomes
 * supply the previous version, and the controller's info builder supplies the current one.
 */
package app.recording

import model.Outcomes
import lifecycle.AppVisibility
import transform.TransformContext
import util.IdGenerator
import util.ProtoEncoders.toProtoProperties
import util.ProtoEncoders.toTimestamp
import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos
import java.util.Date

internal class VersionChangeSend(
    private val controller: TrackingController,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val activeSession: CommonProtos.SessionInfo,
    private val date: Date,
    private val transformContext: TransformContext,
    private val pageviewInfo: CommonProtos.PageviewInfo,
    private val outcomes: Outcomes
) : () -> Unit {
    public override fun invoke() {
        controller.dataStoreSdkOperations.insertMessage(
            environment.envId,
            environment.userId,
            activeSession.id,
            date,
            TrackProtos.Message.newBuilder().apply {
                // Unlike pageview messages, this id is freshly generated, so every run yields a
                // new message id rather than reusing the pageview id.
                setId(IdGenerator.newId())
                setEnvId(environment.envId)
                setUserId(environment.userId)
                // Identity is set only when the environment has one.
                if (environment.hasIdentity()) {
                    setIdentity(environment.identity)
                }
                setTime(toTimestamp(Timestamp.newBuilder(), date))
                setLibrary(controller.infoBuilder.libraryInfo())
                setApplication(controller.infoBuilder.applicationInfo())
                setDevice(controller.infoBuilder.deviceInfo())
                setSession(activeSession)
                // The pageview is attached as context, but no pageview-message marker is set; the
                // event field below carries the content.
                setPageview(pageviewInfo)
                putAllProperties(toProtoProperties(environment.propertiesMap))
                setEvent(
                    TrackProtos.Event.newBuilder().apply {
                        // Visibility is read from AppVisibility when the item runs, not
                        // when it is built.
                        setAppVisibility(AppVisibility.currentState().toProto())
                        setVersionChange(
                            TrackProtos.VersionChange.newBuilder().apply {
                                // Previous version stays unset whenever outcomes hold no last
                                // application info.
                                outcomes.lastApplicationInfo?.let { setPreviousVersion(it) }
                                // Current version is the same application info set on the message
                                // above, read again from the info builder.
                                setCurrentVersion(controller.infoBuilder.applicationInfo())
                            }.build()
                        )
                    }.build()
                )
            },
            transformContext
        )
    }
}
