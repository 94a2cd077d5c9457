package com.fenlefen.minedrop.session

/** Thrown when a handshake is rejected. */
class HandshakeRejected(cause: Throwable? = null) :
    TransportException("handshake rejected", cause)
