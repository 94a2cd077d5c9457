/*
 * Serializable message that carries a list of integer versions, which may be empty.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data class Hello(
    val versions: List<Int>,
) : Msg
