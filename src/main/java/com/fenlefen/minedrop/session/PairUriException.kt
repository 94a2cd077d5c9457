package com.fenlefen.minedrop.session

/**
 * Base class for the reasons the `minedrop://pair` parser rejects a
 * deep link.
 */
public sealed class PairUriException(message: String?, cause: Throwable? = null) : Exception(message, cause)

public class BadUri : PairUriException("invalid pairing URI")

public class BadHost : PairUriException("invalid pairing host")

public class BadPort : PairUriException("invalid pairing port")

public class BadPsk : PairUriException("invalid pairing key")

public class BadVersion : PairUriException("unsupported pairing version")
