/*
 * Exception that carries a TransferFailure reason alongside its message and optional cause.
 */
package com.fenlefen.minedrop.transfer

class TransferStorageException(
    val reason: TransferFailure,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
