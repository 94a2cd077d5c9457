/*
 * Lists the verdict kinds a Decision can carry, serialized by name.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
enum class DecisionKind { NEW, SKIP, RESUME, REJECT_NO_SPACE }
