package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/**
 * Получатель принял передачу, привязанную к [binding].
 */
@Serializable
data class TransferAccepted(val binding: TransferBinding) : TransferControl
