package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/**
 * An `offer_reply` message: the [Decision]s replying to an [Offer].
 */
@Serializable
data class OfferReply(
    /**
     * The decisions; required.
     */
    val items: List<Decision>
) : Msg
