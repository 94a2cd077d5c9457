/*
 * Function object that forwards each call to the view model's scanQr.
 */
package com.fenlefen.minedrop.ui

private class TransferHomeScanQr(private val viewModel: GeneralTransferActions) : () -> Unit {
    override fun invoke() = viewModel.scanQr()
}
