/*
 * Callback told the new foreground or background state of the app.
 */
package api

import lifecycle.AppVisibility

interface AppStateListener {
    fun onAppStateChanged(state: AppVisibility.State)
}
