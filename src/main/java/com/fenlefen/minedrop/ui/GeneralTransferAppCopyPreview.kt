/*
 * Function object that forwards each call to the view model's copyPreview.
 */
package com.fenlefen.minedrop.ui

private class GeneralTransferAppCopyPreview(private val viewModel: GeneralTransferActions) : () -> Unit {
    override fun invoke() = viewModel.copyPreview()
}
