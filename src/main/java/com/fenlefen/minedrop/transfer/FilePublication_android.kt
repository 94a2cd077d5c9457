/*
 * Moves a finished transfer file into place through AtomicFiles.publish, which takes both paths as
 * bytes and returns an error code where zero means success. EEXIST becomes
 * FileAlreadyExistsException, and any other code becomes a FileSystemException.
 */
package com.fenlefen.minedrop.transfer

import android.system.ErrnoException
import android.system.OsConstants
import com.fenlefen.minedrop.files.AtomicFiles
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.Path

@Throws(FileSystemException::class)
internal fun publishTransferFile(source: Path, destination: Path) {
    val sourcePath = source.toString()
    val destinationPath = destination.toString()
    // Paths with malformed UTF-16 throw while being encoded instead of being passed with
    // replacement characters.
    val error = AtomicFiles.publish(
        sourcePath.encodeToByteArray(throwOnInvalidSequence = true),
        destinationPath.encodeToByteArray(throwOnInvalidSequence = true),
    )
    when {
        error == 0 -> Unit
        error == OsConstants.EEXIST -> throw FileAlreadyExistsException(destinationPath)
        else -> throw FileSystemException(
            sourcePath,
            destinationPath,
            ErrnoException("renameat2", error).message,
        )
    }
}
