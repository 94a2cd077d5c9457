/*
 * Wraps a receiver as a no-argument callable; each invoke casts it to TransferActions and calls
 * sendNew.
 */
package com.fenlefen.minedrop.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ProgressScreenSendNew(receiver: Any) : FunctionReferenceImpl(0, receiver, TransferActions::class.java, "sendNew", "sendNew()V", 0), Function0<Any?> {
  public override fun invoke() {
    (receiver as TransferActions).sendNew()
  }
}
