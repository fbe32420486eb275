/*
 * Opens a session and then inserts a pageview message into it through the controller's data store.
 * Both calls use the same env id, user id, session id and date. The message matches PageviewSend's
 * message except that it never carries a source library.
 */
package app.recording

import transform.TransformContext
import util.ProtoEncoders.toProtoProperties
import util.ProtoEncoders.toTimestamp
import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos
import java.util.Date

internal class SessionPageviewSend(
    private val controller: TrackingController,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val activeSession: CommonProtos.SessionInfo,
    private val date: Date,
    private val transformContext: TransformContext,
    private val pageviewInfo: CommonProtos.PageviewInfo
) : () -> Unit {
    public override fun invoke() {
        // The session is created first, from the whole environment and the session info, before
        // the pageview insert below.
        controller.dataStoreSdkOperations.createSession(
            environment,
            environment.userId,
            activeSession.id,
            date,
            activeSession,
            transformContext
        )
        controller.dataStoreSdkOperations.insertMessage(
            environment.envId,
            environment.userId,
            activeSession.id,
            date,
            TrackProtos.Message.newBuilder().apply {
                // The message id is the pageview id, which ties this message to the pageview it
                // records.
                setId(pageviewInfo.id)
                setEnvId(environment.envId)
                setUserId(environment.userId)
                // Identity is copied only if the environment has one.
                if (environment.hasIdentity()) {
                    setIdentity(environment.identity)
                }
                // Time, session and pageview come from the same constructor values that
                // createSession received, so both store calls agree.
                setTime(toTimestamp(Timestamp.newBuilder(), date))
                setLibrary(controller.infoBuilder.libraryInfo())
                setApplication(controller.infoBuilder.applicationInfo())
                setDevice(controller.infoBuilder.deviceInfo())
                setSession(activeSession)
                setPageview(pageviewInfo)
                putAllProperties(toProtoProperties(environment.propertiesMap))
                // The empty marker makes this a pageview message rather than an event.
                setPageviewMessage(Empty.getDefaultInstance())
            },
            transformContext
        )
    }
}
