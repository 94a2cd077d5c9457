/*
 * Wraps a receiver as a one-Boolean callable; each invoke casts it to TransferActions and passes
 * the flag to selectPhotos.
 */
package com.fenlefen.minedrop.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectionScreenSelectPhotos(receiver: Any) : FunctionReferenceImpl(1, receiver, TransferActions::class.java, "selectPhotos", "selectPhotos(Z)V", 0), Function1<Boolean, Any?> {
  public override fun invoke(p1: Boolean) {
    (receiver as TransferActions).selectPhotos(p1)
  }
}
