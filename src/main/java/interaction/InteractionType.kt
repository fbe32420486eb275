package interaction

/**
 * The kind of an interaction.
 */
enum class InteractionType {
    CLICK,
    TOUCH,
    CHANGE,
    SUBMIT;

    /**
     * Earlier event names win, e.g. ["focus", "click", "submit"] gives CLICK.
     */
    companion object {
        /** The first event name that names a kind, e.g. "click"; null when none does. */
        fun from(events: List<String>): InteractionType? =
            events.firstNotNullOfOrNull { event -> values().firstOrNull { it.name.equals(event, ignoreCase = true) } }
    }
}
