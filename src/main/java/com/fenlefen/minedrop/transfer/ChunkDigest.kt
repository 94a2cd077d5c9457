package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.crypto.Blake2b256Stream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Feeds [data] into the running file [digest] while the chunk's own BLAKE2b-256 hash is
 * computed on the default dispatcher; returns the chunk hash.
 */
internal suspend fun chunkDigest(
    digest: Blake2b256Stream,
    data: ByteArray,
): ByteArray = coroutineScope {
    // The chunk hash and the file digest read the same array at the same time, so data must not
    // change until both finish.
    val chunkHash = async(Dispatchers.Default) { Blake2b.hash256(data) }
    digest.update(data)
    chunkHash.await()
}
