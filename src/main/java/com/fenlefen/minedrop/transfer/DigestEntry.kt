package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.crypto.Blake2b256Stream

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Computes the Blake2b-256 of one chunk on the default dispatcher while feeding
 * the same bytes to the whole-file hasher, and returns the chunk digest.
 */
internal suspend fun digestEntry(
  hash: Blake2b256Stream,
  data: ByteArray,
): ByteArray =
  coroutineScope {
    // The chunk digest runs on another thread while the whole-file hasher reads the same array, so
    // data must stay unchanged until this returns.
    val part: Deferred<ByteArray> = async(Dispatchers.Default) { Blake2b.hash256(data) }
    hash.update(data)
    part.await()
  }
