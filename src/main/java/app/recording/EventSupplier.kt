/*
 * Asks the given provider to create an EventSource each time it is invoked.
 */
package app.recording

import storage.EventSource

internal class EventSupplier(private val provider: EventSource.EventSourceProvider) : () -> EventSource {
  override fun invoke(): EventSource {
    return provider.create()
  }
}
