package tracking

/**
 * What is known of a pageview when it is tracked.
 */
data class PageviewProperties(
    val sourceProperties: Map<*, *> = emptyMap<String, String>(),
    val pageviewProperties: Map<*, *> = emptyMap<String, String>(),
    val title: String? = null,
    val componentName: String? = null,
    val url: String? = null,
)
