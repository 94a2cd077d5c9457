/*
 * Handles one incoming chunk: it returns IO_ERROR when disk space is short, otherwise writes the
 * bytes, records the chunk's digest and returns null so receiving continues.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.AssetStatus
import com.fenlefen.minedrop.wire.Chunk
import com.fenlefen.minedrop.wire.Msg

internal suspend fun receiveChunk(
    sink: AssetSink,
    msg: Msg,
    plan: Receiver.Plan,
    store: Store,
): AssetStatus? {
    // Precondition: only Chunk messages may be passed here, since the cast throws for any other
    // message.
    val c = msg as Chunk
    // Keeps 64 MiB of free space beyond the chunk itself.
    if (sink.usableSpace() < c.data.size + SPACE_RESERVE) return AssetStatus.IO_ERROR
    sink.writeChunk(plan.id, c.index, c.data)
    // This runs only after the write returns, so a recorded chunk always has its bytes written.
    store.upsertChunk(plan.id, c.index, c.digest)
    return null
}
