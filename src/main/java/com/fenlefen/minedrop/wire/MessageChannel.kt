package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.session.TransportException

/**
 * The message channel of an open session, the layer between the session and the transports.
 *
 * A closed channel is the peer's disconnection: each [send] after it fails with `TRANSPORT_ERROR`,
 * each [receive] delivers each message pending at its closing then throws `TRANSPORT_ERROR`.
 */
interface MessageChannel {
    /**
     * Sends [msg] as one logical message, framed to fit the transport;
     * returns once all parts were sent.
     *
     * @throws com.fenlefen.minedrop.session.TransportException `TRANSPORT_ERROR` when the
     *   channel is closed or the link fails.
     */
    suspend fun send(msg: Msg)

    /**
     * Returns the next fully reassembled and deserialized incoming message.
     * Suspends while nothing is pending.
     *
     * @throws com.fenlefen.minedrop.session.TransportException `TRANSPORT_ERROR` once the
     *   channel is closed and no fully received message is left.
     */
    @Throws(TransportException::class)
    suspend fun receive(): Msg

    /**
     * Closes the channel.
     */
    suspend fun close()
}
