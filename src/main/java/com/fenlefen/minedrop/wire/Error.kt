/*
 * Serializable message that carries an ErrorCode and optional detail text, null by default.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data class Error(
    val code: ErrorCode,
    @Serializable(with = WireStringSerializer::class) val detail: String? = null,
) : Msg
