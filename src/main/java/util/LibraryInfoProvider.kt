/*
 * Holds one LibraryInfo message with a fixed name and version, built once when the object is first
 * used.
 */
package util

import io.heap.core.common.proto.CommonProtos.LibraryInfo

object LibraryInfoProvider {
    val libraryInfo: LibraryInfo = LibraryInfo.newBuilder().setName("heap-android-core").setVersion("1.0.0").build()
}
