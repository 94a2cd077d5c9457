/*
 * Function object that forwards each call to the view model's send.
 */
package com.fenlefen.minedrop.ui

private class TransferHomeSend(private val viewModel: GeneralTransferActions) : () -> Unit {
    override fun invoke() = viewModel.send()
}
