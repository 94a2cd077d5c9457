/*
 * Serializable message carrying only a source key, encoded through WireStringSerializer.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data class AssetAbort(@Serializable(WireStringSerializer::class) val sourceKey: String) : Msg
