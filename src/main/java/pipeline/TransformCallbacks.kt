package pipeline

/**
 * Callbacks of the transform pipelines; the controller hands out one with nothing to do.
 */
interface TransformCallbacks
