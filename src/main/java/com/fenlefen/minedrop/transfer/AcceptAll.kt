/*
 * Approves every offered asset list unconditionally, returning true without inspecting metadata.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.AssetMeta

internal suspend fun acceptAll(metas: List<AssetMeta>): Boolean = true
