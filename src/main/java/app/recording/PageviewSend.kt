/*
 * Builds one pageview track message from the environment, active session and pageview info. It
 * inserts the message through the controller's data store, keyed by env id, user id and session
 * id, and passes the transform context along. Library, application and device info are read from
 * the controller's info builder when the item runs, not when it is built.
 */
package app.recording

import tracking.SourceInfo
import transform.TransformContext
import util.ProtoEncoders.toProtoProperties
import util.ProtoEncoders.toTimestamp
import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos
import java.util.Date

internal class PageviewSend(
    private val controller: TrackingController,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val activeSession: CommonProtos.SessionInfo,
    private val date: Date,
    private val transformContext: TransformContext,
    private val pageviewInfo: CommonProtos.PageviewInfo,
    private val librarySource: SourceInfo?
) : () -> Unit {
    public override fun invoke() {
        controller.dataStoreSdkOperations.insertMessage(
            environment.envId,
            environment.userId,
            activeSession.id,
            date,
            TrackProtos.Message.newBuilder().apply {
                // The message id reuses the pageview's id, so the message and its pageview share
                // one id.
                setId(pageviewInfo.id)
                setEnvId(environment.envId)
                setUserId(environment.userId)
                // Identity is set only when the environment has one; otherwise the field stays
                // unset.
                if (environment.hasIdentity()) {
                    setIdentity(environment.identity)
                }
                setTime(toTimestamp(Timestamp.newBuilder(), date))
                setLibrary(controller.infoBuilder.libraryInfo())
                setApplication(controller.infoBuilder.applicationInfo())
                setDevice(controller.infoBuilder.deviceInfo())
                // Source library is added only when librarySource and its libraryInfo are both
                // non-null.
                librarySource?.libraryInfo?.let { setSourceLibrary(it) }
                setSession(activeSession)
                setPageview(pageviewInfo)
                putAllProperties(toProtoProperties(environment.propertiesMap))
                // The empty pageview-message field marks this message as a pageview, where
                // VersionChangeSend sets an event instead.
                setPageviewMessage(Empty.getDefaultInstance())
            },
            transformContext
        )
    }
}
