/*
 * Wraps a receiver as a no-argument callable; each invoke casts it to TransferActions and calls
 * pause.
 */
package com.fenlefen.minedrop.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ProgressScreenPause(receiver: Any) : FunctionReferenceImpl(0, receiver, TransferActions::class.java, "pause", "pause()V", 0), Function0<Any?> {
  public override fun invoke() {
    (receiver as TransferActions).pause()
  }
}
