/*
 * Function object that forwards each call to the view model's dismissPreview.
 */
package com.fenlefen.minedrop.ui

private class GeneralTransferAppDismissPreview(private val viewModel: GeneralTransferActions) : () -> Unit {
    override fun invoke() = viewModel.dismissPreview()
}
