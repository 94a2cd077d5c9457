/*
 * Function object that forwards each call to the view model's refresh.
 */
package com.fenlefen.minedrop.ui

private class TransferHomeRefresh(private val viewModel: GeneralTransferActions) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
