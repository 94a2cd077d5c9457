/*
 * Wraps a receiver as a no-argument callable; each invoke casts it to TransferActions and calls
 * scanQr.
 */
package com.fenlefen.minedrop.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsScreenScanQr(receiver: Any) : FunctionReferenceImpl(0, receiver, TransferActions::class.java, "scanQr", "scanQr()V", 0), Function0<Any?> {
  public override fun invoke() {
    (receiver as TransferActions).scanQr()
  }
}
