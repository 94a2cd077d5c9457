package com.fenlefen.minedrop.wire

/**
 * Root of the application messages carried by the logical framing.
 */
sealed interface Msg
