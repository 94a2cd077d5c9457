/*
 * Orders paths by the string form of their final name element, case-sensitively.
 */
package com.fenlefen.minedrop.android

import java.nio.file.Path

internal class FileNameComparator : Comparator<Path> {
    override fun compare(a: Path, b: Path): Int =
        compareValues(a.fileName.toString(), b.fileName.toString())
}
