/*
 * A field-less singleton Msg, so every decoded Bye is one instance.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data object Bye : Msg
