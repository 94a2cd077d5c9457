/*
 * Reports an asset's check outcome as a Msg, keyed by sourceKey.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data class AssetResult(
    @Serializable(with = WireStringSerializer::class) val sourceKey: String,
    val status: AssetStatus,
) : Msg
