/*
 * Asks the given provider to create a FilterSource each time it is invoked, mirroring
 * EventSupplier.
 */
package app.recording

import storage.FilterSource

internal class FilterSupplier(private val provider: FilterSource.FilterSourceProvider) : () -> FilterSource {
  override fun invoke(): FilterSource {
    return provider.create()
  }
}
