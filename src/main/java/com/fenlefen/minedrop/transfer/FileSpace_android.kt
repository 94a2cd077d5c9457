/*
 * Returns the bytes available to the app on the directory's filesystem.
 */
package com.fenlefen.minedrop.transfer

import android.os.StatFs
import java.nio.file.Path

internal fun availableTransferSpace(directory: Path): Long =
    StatFs(directory.toString()).availableBytes
