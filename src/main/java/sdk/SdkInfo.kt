/*
 * Hands out a new builder seeded from the shared library info.
 */
package sdk

import io.heap.core.common.proto.CommonProtos.LibraryInfo
import util.LibraryInfoProvider

object SdkInfo {
    fun infoBuilder(): LibraryInfo.Builder = LibraryInfoProvider.libraryInfo.toBuilder()
}
