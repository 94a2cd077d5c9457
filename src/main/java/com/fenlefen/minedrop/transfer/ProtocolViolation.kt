/*
 * An internal exception that carries only the message given to its constructor.
 */
package com.fenlefen.minedrop.transfer

internal class ProtocolViolation(message: String) : Exception(message)
