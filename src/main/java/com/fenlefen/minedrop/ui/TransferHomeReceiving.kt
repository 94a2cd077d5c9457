/*
 * Function object that passes its Boolean unchanged to the view model's receiving.
 */
package com.fenlefen.minedrop.ui

private class TransferHomeReceiving(private val viewModel: GeneralTransferActions) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) = viewModel.receiving(active)
}
