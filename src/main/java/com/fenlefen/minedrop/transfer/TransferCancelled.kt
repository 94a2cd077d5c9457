package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.TransportException

/** The peer cancelled this transfer (a TransferCancel for its binding). */
class TransferCancelled : TransportException("transfer was cancelled")
