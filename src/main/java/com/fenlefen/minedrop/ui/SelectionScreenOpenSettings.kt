/*
 * Wraps a receiver as a no-argument callable; each invoke casts it to TransferActions and then
 * calls openSettings.
 */
package com.fenlefen.minedrop.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectionScreenOpenSettings(receiver: Any) : FunctionReferenceImpl(0, receiver, TransferActions::class.java, "openSettings", "openSettings()V", 0), Function0<Any?> {
  public override fun invoke() {
    (receiver as TransferActions).openSettings()
  }
}
