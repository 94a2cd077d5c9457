package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.AssetEnd
import com.fenlefen.minedrop.wire.AssetStatus

// Finalizes the asset through the sink. When a verified duplicate already exists on disk, the
// just-promoted file is deleted so only one copy stays; the store row then points at the surviving path.
internal suspend fun finalizeAsset(
    sink: AssetSink,
    plan: Receiver.Plan,
    peer: Peer,
    end: AssetEnd,
    store: Store,
): Receiver.Outcome = when (val result = sink.finalize(plan.id, peer.name, plan.meta, end.totalSize, end.digest)) {
    is FinalizeResult.Verified -> {
        // Reuse another asset's verified path with the same digest and size, but only if that file
        // still exists; otherwise keep the new path.
        val canonical =
            store.verifiedByDigestSize(end.digest, end.totalSize, plan.id)?.rel_path?.takeIf(sink::exists)
                ?: result.relPath
        // Only a different surviving copy triggers deletion, so the new file is never removed when
        // it is the canonical one.
        if (canonical != result.relPath) sink.deleteFinal(result.relPath)
        store.markVerified(plan.id, end.digest, end.totalSize, canonical)
        Receiver.Outcome(AssetStatus.VERIFIED, canonical)
    }
    // Corrupt and I/O outcomes leave the store row unchanged here.
    FinalizeResult.Corrupt -> Receiver.Outcome(AssetStatus.CORRUPT)
    FinalizeResult.IoError -> Receiver.Outcome(AssetStatus.IO_ERROR)
}
