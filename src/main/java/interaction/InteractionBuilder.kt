/*
 * Builds the interaction part of a track message one field at a time, then queues the message for
 * storage. The setters only fill the proto builder and two local fields, so they can be called in
 * any order. commit copies the pageview, visibility and interaction onto the message. It then
 * hands the insert to the persistence executor, using the environment, user, session and time held
 * by the transform context.
 */
package interaction

import io.heap.core.common.proto.TrackProtos.AppVisibility
import io.heap.core.common.proto.TrackProtos.Event
import io.heap.core.common.proto.TrackProtos.Message
import services.PropertyStore
import tracking.Pageview
import transform.TransformContext
import util.SerialExecutor

/**
 * Collects an interaction onto its message, which commit stores on the persistence executor.
 */
class InteractionBuilder(
    private val message: Message.Builder,
    private val store: PropertyStore,
    private val sourceCallbacksExecutor: SerialExecutor,
    private val persistenceExecutor: SerialExecutor,
    private val context: TransformContext,
) {
    private val interaction = Event.Interaction.newBuilder()
    /**
     * Stays UNKNOWN unless setVisibility is called before commit.
     */
    private var visibility = AppVisibility.APP_VISIBILITY_UNKNOWN
    private var pageview: Pageview? = null

    fun setResponseClass(responseClass: InteractionType?) {
        // A null response class or tag name is stored as an empty string, because protobuf string
        // setters reject null.
        interaction.kind = responseClass?.name.orEmpty()
    }

    fun setTagName(tagName: String?) {
        interaction.tagName = tagName.orEmpty()
    }

    fun setNodes(nodes: List<String>) {
        // Clearing first makes a repeated call replace the nodes instead of appending to them;
        // attribute names and source properties are handled the same way.
        interaction.clearNodes().addAllNodes(nodes)
    }

    fun setId(id: String?) {
        interaction.id = id.orEmpty()
    }

    fun setAttributeNames(attributeNames: List<String>?) {
        interaction.clearAttributeNames().addAllAttributeNames(attributeNames.orEmpty())
    }

    fun setSourceProperties(sourceProperties: Map<String, String>) {
        interaction.clearSourceProperties().putAllSourceProperties(sourceProperties)
    }

    fun setVisibility(visibility: AppVisibility) {
        this.visibility = visibility
    }

    fun setPageview(pageview: Pageview?) {
        this.pageview = pageview
    }

    fun commit() {
        // Without a pageview, the message keeps whatever pageview it already had.
        pageview?.let { message.setPageview(it.pageviewInfo) }
        message.setEvent(message.event.toBuilder().setAppVisibility(visibility).setInteraction(interaction))
        // The insert runs later on the persistence executor; commit returns without waiting for
        // it.
        persistenceExecutor.execute {
            store.insertMessage(context.envId, context.userId, context.sessionId, context.timestamp, message, context)
        }
    }
}
