/*
 * Tells whether this device sends or receives a transfer.
 */
package com.fenlefen.minedrop.transfer

enum class TransferDirection { SEND, RECEIVE }
