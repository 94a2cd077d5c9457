/*
 * Describes one asset on the wire: its key, file name, optional size, creation time and optional
 * group key.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data class AssetMeta(
    @Serializable(with = WireStringSerializer::class) val sourceKey: String,
    @Serializable(with = WireStringSerializer::class) val fileName: String,
    val size: Long?,
    val createdAt: Long,
    @Serializable(with = WireStringSerializer::class) val groupKey: String?,
)
