/*
 * Serializable message with no fields, declared as a single shared object instance.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data object KeepAlive : Msg
