package com.fenlefen.minedrop.session

/**
 * Base class for the reasons the `minedrop://pair` parser rejects a
 * deep link.
 */
public sealed class PairUriException(message: String?, cause: Throwable? = null) : Exception(message, cause)
