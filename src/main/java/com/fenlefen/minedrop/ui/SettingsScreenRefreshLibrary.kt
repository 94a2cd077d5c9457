/*
 * Wraps a receiver as a no-argument callable; each invoke casts it to TransferActions and then
 * calls refreshLibrary.
 */
package com.fenlefen.minedrop.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsScreenRefreshLibrary(receiver: Any) : FunctionReferenceImpl(0, receiver, TransferActions::class.java, "refreshLibrary", "refreshLibrary()V", 0), Function0<Any?> {
  public override fun invoke() {
    (receiver as TransferActions).refreshLibrary()
  }
}
