/*
 * Forwards each call to dismissPreview, the same target as GeneralTransferAppDismissPreview.
 */
package com.fenlefen.minedrop.ui

private class GeneralTransferAppDismissPreviewFromLink(private val viewModel: GeneralTransferActions) : () -> Unit {
    override fun invoke() = viewModel.dismissPreview()
}
