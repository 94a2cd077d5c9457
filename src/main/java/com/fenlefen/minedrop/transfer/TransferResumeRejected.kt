package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.TransportException

/** Thrown when the receiver rejects resuming a transfer. */
public class TransferResumeRejected(
    public val reason: TransferRejection,
) : TransportException("resume was rejected: $reason")
