package transform

/**
 * Runs each transform over an event's context, in order.
 */
class TransformPipeline(private val transforms: List<(TransformContext) -> Unit> = emptyList()) {
    /**
     * Runs on the caller's thread, in list order; a throwing transform stops the rest.
     */
    fun process(context: TransformContext) {
        transforms.forEach { it(context) }
    }
}
