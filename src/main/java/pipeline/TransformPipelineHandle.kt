/*
 * Exposes the transform pipelines' callbacks through a single getter.
 */
package pipeline

interface TransformPipelineHandle {
    fun getTransformCallbacks(): TransformCallbacks
}
