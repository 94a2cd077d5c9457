/*
 * Serializable message that carries exactly one integer version.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data class HelloAck(
    val version: Int,
) : Msg
