/*
 * Wraps a receiver as a no-argument callable; each invoke casts it to TransferActions and calls
 * finish.
 */
package com.fenlefen.minedrop.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ProgressScreenFinish(receiver: Any) : FunctionReferenceImpl(0, receiver, TransferActions::class.java, "finish", "finish()V", 0), Function0<Any?> {
  public override fun invoke() {
    (receiver as TransferActions).finish()
  }
}
