package app.recording

import com.google.protobuf.Empty
import com.google.protobuf.GeneratedMessageLite
import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos.ApplicationInfo
import io.heap.core.common.proto.CommonProtos.DeviceInfo
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.AppVisibility
import io.heap.core.common.proto.TrackProtos.Event
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.VersionChange

// The short names that the work items call, each mapped onto the generated member.

internal fun Message.Builder.L(id: String): Message.Builder = setId(id)
internal fun Message.Builder.J(envId: String): Message.Builder = setEnvId(envId)
internal fun Message.Builder.U(userId: String): Message.Builder = setUserId(userId)
internal fun Message.Builder.M(identity: String): Message.Builder = setIdentity(identity)
internal fun Message.Builder.T(time: Timestamp): Message.Builder = setTime(time)
internal fun Message.Builder.H(application: ApplicationInfo): Message.Builder = setApplication(application)
internal fun Message.Builder.G(application: ApplicationInfo): Message.Builder = setApplication(application)
internal fun Message.Builder.G(device: DeviceInfo): Message.Builder = setDevice(device)
internal fun Message.Builder.I(device: DeviceInfo): Message.Builder = setDevice(device)
internal fun Message.Builder.H(library: LibraryInfo): Message.Builder = setLibrary(library)
internal fun Message.Builder.I(library: LibraryInfo): Message.Builder = setLibrary(library)
internal fun Message.Builder.S(sourceLibrary: LibraryInfo): Message.Builder = setSourceLibrary(sourceLibrary)
internal fun Message.Builder.Q(session: SessionInfo): Message.Builder = setSession(session)
internal fun Message.Builder.O(pageview: PageviewInfo): Message.Builder = setPageview(pageview)
internal fun Message.Builder.E(properties: Map<String, String>): Message.Builder = putAllProperties(properties)
internal fun Message.Builder.K(event: Event): Message.Builder = setEvent(event)
internal fun Message.Builder.N(pageviewMessage: Empty): Message.Builder = setPageviewMessage(pageviewMessage)

internal fun Event.Builder.w(appVisibility: AppVisibility): Event.Builder = setAppVisibility(appVisibility)
internal fun Event.Builder.z(versionChange: VersionChange): Event.Builder = setVersionChange(versionChange)

internal fun VersionChange.Builder.x(previous: ApplicationInfo): VersionChange.Builder = setPreviousVersion(previous)
internal fun VersionChange.Builder.w(current: ApplicationInfo): VersionChange.Builder = setCurrentVersion(current)

internal fun <M : GeneratedMessageLite<M, B>, B : GeneratedMessageLite.Builder<M, B>> GeneratedMessageLite.Builder<M, B>.j(): M =
    build()

internal fun EnvironmentState.l0(): Long = sessionExpirationMs
internal fun EnvironmentState.h0(): String = identity
internal fun EnvironmentState.o0(): Boolean = hasIdentity()

internal fun PageviewInfo.b0(): String = id
