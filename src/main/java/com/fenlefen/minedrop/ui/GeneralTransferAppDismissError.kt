/*
 * Function object that forwards each call to the view model's dismissError.
 */
package com.fenlefen.minedrop.ui

private class GeneralTransferAppDismissError(private val viewModel: GeneralTransferActions) : () -> Unit {
    override fun invoke() = viewModel.dismissError()
}
