/*
 * Applies the capture options to the tracking controller's info builder. A true flag disables
 * capture, and a false flag leaves the builder unchanged rather than re-enabling it.
 */
package app.recording

import io.heap.core.Options

internal class OptionsApplier(
  private val options: Options,
  private val trackingController: TrackingController
) : () -> Unit {
  override fun invoke() {
    if (options.disableDeviceCapture) {
      trackingController.infoBuilder.disableDeviceCapture()
    }
    if (options.disableApplicationCapture) {
      trackingController.infoBuilder.disableApplicationCapture()
    }
  }
}
