/*
 * Function object that forwards each call to the view model's openPreviewLink.
 */
package com.fenlefen.minedrop.ui

private class GeneralTransferAppOpenPreviewLink(private val viewModel: GeneralTransferActions) : () -> Unit {
    override fun invoke() = viewModel.openPreviewLink()
}
