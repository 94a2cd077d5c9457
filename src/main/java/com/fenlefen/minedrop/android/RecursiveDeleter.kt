/*
 * Deletes a tree walked by Files.walkFileTree, each file as it is visited and each directory after
 * its children, when it is empty. A directory iteration error is rethrown, which stops the walk
 * partway.
 */
package com.fenlefen.minedrop.android

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

internal class RecursiveDeleter : SimpleFileVisitor<Path>() {
    override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
        Files.delete(file)
        return FileVisitResult.CONTINUE
    }

    override fun postVisitDirectory(directory: Path, failure: IOException?): FileVisitResult {
        if (failure != null) {
            throw failure
        }
        Files.delete(directory)
        return FileVisitResult.CONTINUE
    }
}
