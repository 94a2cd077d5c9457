/*
 * Function object that forwards each call to the view model's dismissNotice.
 */
package com.fenlefen.minedrop.ui

private class GeneralTransferAppDismissNotice(private val viewModel: GeneralTransferActions) : () -> Unit {
    override fun invoke() = viewModel.dismissNotice()
}
