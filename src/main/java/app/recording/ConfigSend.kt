package app.recording

import transform.TransformContext

/**
 * Work item that runs the controller's async transform pipeline over an event's context.
 */
internal class ConfigSend(
    private val controller: TrackingController,
    private val context: TransformContext
) : () -> Unit {
    /**
     * Runs on whatever thread invokes this work item.
     */
    override fun invoke() {
        controller.asyncTransformPipeline.process(context)
    }
}
