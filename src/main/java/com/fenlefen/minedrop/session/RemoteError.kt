package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.wire.ErrorCode

/**
 * The remote side rejected the operation with [code].
 */
public class RemoteError(public val code: ErrorCode) : TransportException("remote error: $code")
