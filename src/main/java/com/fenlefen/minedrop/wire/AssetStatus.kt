/*
 * Lists the three outcomes an AssetResult can carry for one asset.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
enum class AssetStatus { VERIFIED, CORRUPT, IO_ERROR }
