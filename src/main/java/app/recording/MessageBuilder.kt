/*
 * Assembles a custom-event track message and queues it for storage. The message is filled from the
 * environment state, the tracking controller's application, device and runtime info, the session
 * and pageview, and the event's name and properties. Nothing is stored here: the unbuilt builder
 * goes to a MessageTracker on the persistence executor, which does the insert when the executor
 * runs it.
 */
package app.recording

import util.ProtoEncoders
import util.LibraryInfoProvider
import transform.TransformContext
import com.google.protobuf.Timestamp
import sdk.SdkInfo
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Event
import io.heap.core.common.proto.TrackProtos.Message
import java.util.Date

internal class MessageBuilder(
  private val trackingController: TrackingController,
  private val environment: EnvironmentState,
  private val date: Date,
  private val libraryInfo: LibraryInfo?,
  private val pageviewInfo: PageviewInfo,
  private val eventName: String,
  private val properties: Map<*, *>,
  private val sessionInfo: SessionInfo,
  private val transformContext: TransformContext
) : () -> Unit {
  override fun invoke() {
    val message = Message.newBuilder()

    // The library field always takes the LibraryInfoProvider value. The constructor's libraryInfo
    // is used only as the source library, and only when it is non-null.
    message.setLibrary(LibraryInfoProvider.libraryInfo)

    message.setEnvId(environment.envId)
    message.setUserId(environment.userId)

    // Identity is copied only when the environment has one, so an anonymous user's message leaves
    // the field unset instead of writing a default.
    if (environment.hasIdentity()) {
      message.setIdentity(environment.identity)
    }

    message.setTime(ProtoEncoders.toTimestamp(Timestamp.newBuilder(), date))

    message.setApplication(trackingController.infoBuilder.applicationInfo())
    message.setDevice(trackingController.infoBuilder.deviceInfo())
    message.setRuntime(trackingController.infoBuilder.runtimeInfo())

    if (libraryInfo != null) {
      message.setSourceLibrary(libraryInfo)
    }

    message.setSession(environment.activeSession)
    message.setPageview(pageviewInfo)
    // These message-level properties come from the environment. The event's own properties are
    // attached separately to the custom event below.
    message.putAllProperties(ProtoEncoders.toProtoProperties(environment.propertiesMap))

    val eventBuilder = Event.newBuilder().apply {
      setSdkInfo(SdkInfo.infoBuilder().build())
    }
    val customBuilder = Event.Custom.newBuilder().apply {
      setName(eventName)
      // Qualified because apply makes the custom builder the receiver, so the constructor's map
      // has to be named explicitly.
      putAllProperties(ProtoEncoders.toProtoProperties(this@MessageBuilder.properties))
    }
    eventBuilder.setCustom(customBuilder.build())
    message.setEvent(eventBuilder.build())

    // The message is handed over as a builder, not built. MessageTracker and its logger build it
    // from the same builder later.
    trackingController.persistenceExecutor.execute(
      MessageTracker(
        trackingController,
        environment,
        sessionInfo,
        date,
        message,
        transformContext
      )
    )
  }
}
