/*
 * Produces the log text for a committed custom event, building the message from its builder on
 * each invocation.
 */
package app.recording

import io.heap.core.common.proto.TrackProtos.Message

internal class CustomEventLogger(private val message: Message.Builder) : () -> String {
  override fun invoke(): String {
    return "Committed custom event message:\n " + message.build();
  }
}
