/*
 * Pairing-URI error that carries the name of the missing parameter and includes that name in its
 * message.
 */
package com.fenlefen.minedrop.session

public class MissingParam(
    public val parameter: String,
) : PairUriException("missing pairing parameter: $parameter")
