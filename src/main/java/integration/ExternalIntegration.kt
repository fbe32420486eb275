package integration

/**
 * A partner SDK that is told when a pageview starts a new session.
 */
interface ExternalIntegration {
    fun onNewSession()
}
