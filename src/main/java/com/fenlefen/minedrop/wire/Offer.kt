package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/**
 * An `offer` message: the asset metadata batch.
 */
@Serializable
data class Offer(
    /**
     * The offered assets' metadata; required.
     */
    val batch: List<AssetMeta>
) : Msg
