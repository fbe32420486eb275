package tracking

import io.heap.core.common.proto.CommonProtos.LibraryInfo

/**
 * The source or library that a call comes from.
 */
data class SourceInfo(val name: String, val libraryInfo: LibraryInfo)
