/*
 * Builds a receive plan for an offered asset by passing its metadata, store, sink and peer
 * straight to Receiver.prepare.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.AssetMeta

internal suspend fun preparePlan(
    meta: AssetMeta,
    store: Store,
    sink: AssetSink,
    peer: Peer,
): Receiver.Plan = Receiver.prepare(meta, store, sink, peer)
