// Stand-in for the partner SDK behind integration.ExternalIntegration, which can't be had here: it
// only logs that a pageview started a new session.
package partner

import app.logger.Logger
import integration.ExternalIntegration

object PartnerSdk : ExternalIntegration {
    override fun onNewSession() {
        Logger.debug("Partner SDK stand-in: a new session started.")
    }
}
