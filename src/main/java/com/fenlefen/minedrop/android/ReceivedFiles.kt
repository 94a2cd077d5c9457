/*
 * Converts between paths under the app's private receive folder and document ids, which are either
 * "received" for the folder itself or "received:" followed by a slash-separated relative path.
 * root resolves and creates the folder, and resolve checks the id syntax and then walks each
 * component, refusing symbolic links. id turns a path back into an id and then runs resolve on it,
 * so every id it returns passes the same checks. uri and authority build document URIs.
 */
package com.fenlefen.minedrop.android

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/** Maps files in the app-owned Alınanlar folder to document ids and back. */
object ReceivedFiles {
    /**
     * Also the root's document id, and with a colon added, the prefix of every other id.
     */
    const val ROOT = "received"
    private const val PREFIX = "$ROOT:"

    fun root(context: Context): Path {
        // filesDir is made real first, so the result compares equal to later real paths.
        val directory = context.filesDir.toPath().toRealPath().resolve("Alınanlar")
        if (Files.isSymbolicLink(directory)) throw FileNotFoundException("receive root is a symbolic link")
        Files.createDirectories(directory)
        // A real path is returned so that startsWith checks in id and in the provider compare
        // canonical forms.
        return directory.toRealPath()
    }

    fun resolve(context: Context, id: String): Path {
        val base = root(context)
        if (id == ROOT) return base
        if (!id.startsWith(PREFIX)) throw FileNotFoundException("unknown receive document")
        val relative = id.removePrefix(PREFIX)
        val components = relative.split('/')
        // Rejects empty ids, backslashes, NUL, empty components such as in "a//b" or a trailing
        // slash, dot components as in "received:a/../b", and the transfer folder at top level.
        if (relative.isEmpty() || '\\' in relative || '\u0000' in relative ||
            components.any { it.isEmpty() || it == "." || it == ".." } ||
            components.first() == ".minedrop-transfer"
        ) {
            throw FileNotFoundException("unsafe receive document")
        }
        var candidate = base
        // Each step is checked, so a link in a middle folder is refused as well as one in the
        // final name.
        components.forEach { component ->
            candidate = candidate.resolve(component)
            // Refuse any path component that is a symbolic link.
            if (Files.isSymbolicLink(candidate)) {
                throw FileNotFoundException("receive document became a symbolic link")
            }
        }
        // A path that does not exist also ends here, since both checks are false for it.
        if (!Files.isDirectory(candidate, LinkOption.NOFOLLOW_LINKS) &&
            !Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)
        ) {
            throw FileNotFoundException("receive document is unavailable")
        }
        return candidate
    }

    fun id(context: Context, path: Path): String {
        val base = root(context)
        // normalize removes ".." without following links, and the resolve call below then refuses
        // any links.
        val absolute = path.toAbsolutePath().normalize()
        if (!absolute.startsWith(base)) throw FileNotFoundException("document is outside received files")
        // For example, base/docs/a.pdf becomes "received:docs/a.pdf".
        val id = if (absolute == base) ROOT else PREFIX + base.relativize(absolute).joinToString("/")
        // The result is discarded, and the call is made only so that unsafe or missing paths
        // throw.
        resolve(context, id)
        return id
    }

    fun uri(context: Context, path: Path): Uri {
        return DocumentsContract.buildDocumentUri(authority(context), id(context, path))
    }

    /**
     * Derived from the package name, and it is the same authority the provider's cursors watch.
     */
    fun authority(context: Context) = "${context.packageName}.documents"
}
