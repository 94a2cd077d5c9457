/*
 * Runs a transfer action and, instead of letting a failure propagate, turns it into a user-facing
 * error string in the controller state. Other exceptions are logged first and then mapped by their
 * type to a message.
 */
package com.fenlefen.minedrop.android

import android.util.Log
import com.fenlefen.minedrop.session.DeviceUpdateRequired
import com.fenlefen.minedrop.transfer.ContentAccessException
import com.fenlefen.minedrop.transfer.NoAvailableContent
import com.fenlefen.minedrop.transfer.TransferResumeRejected
import com.fenlefen.minedrop.ui.resumeRejectionMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun AndroidTransferController.performAction(block: suspend () -> Unit) {
    try {
        block()
    } catch (cancelled: CancellationException) {
        // This is rethrown before the generic Exception branch, so coroutine cancellation is never
        // swallowed or shown as an error.
        throw cancelled
    } catch (failure: Exception) {
        Log.e("MineDropTransfer", "Transfer action failed", failure)
        // Only error is replaced. NoAvailableContent and ContentAccessException share one
        // text, and any other Exception gets the generic one.
        mutable.update { it.copy(error = when (failure) {
            is DeviceUpdateRequired -> "Diğer cihazdaki MineDrop sürümünü güncelle."
            is TransferResumeRejected ->
                resumeRejectionMessage(failure.reason)
            is NoAvailableContent,
            is ContentAccessException -> "İçeriğe erişilemiyor. Dosyayı yeniden seç."
            is GallerySaveFailed -> "Galeriye kaydedilemedi. Alınanlar’daki kopya korunuyor."
            else -> "İşlem tamamlanamadı. Seçimi ve cihaz bağlantısını kontrol et."
        }) }
    }
}
