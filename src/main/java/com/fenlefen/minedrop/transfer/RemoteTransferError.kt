package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.ErrorCode

// The peer reported a typed wire error.
class RemoteTransferError(val code: ErrorCode) : Exception("remote transfer error: $code")
