package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.store.Store

// Drops the received chunks (DB + partial file) and resets the asset.
internal suspend fun discardPartial(store: Store, plan: Receiver.Plan, sink: AssetSink) {
    // The asset is reset only after its chunk rows and partial file are gone.
    store.deleteChunks(plan.id)
    sink.deletePartial(plan.id)
    store.resetAsset(plan.id)
}
