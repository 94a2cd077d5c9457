/*
 * Wraps a receiver as a no-argument callable; each invoke casts the receiver to TransferActions
 * and then calls cancelQrPairing.
 */
package com.fenlefen.minedrop.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TransferAppCancelQrPairingAgain(receiver: Any) : FunctionReferenceImpl(0, receiver, TransferActions::class.java, "cancelQrPairing", "cancelQrPairing()V", 0), Function0<Any?> {
  public override fun invoke() {
    (receiver as TransferActions).cancelQrPairing()
  }
}
