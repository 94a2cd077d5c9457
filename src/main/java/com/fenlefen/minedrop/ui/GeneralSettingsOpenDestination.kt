/*
 * Function object that forwards each call to the view model's openDestination.
 */
package com.fenlefen.minedrop.ui

private class GeneralSettingsOpenDestination(private val viewModel: GeneralTransferActions) : () -> Unit {
    override fun invoke() = viewModel.openDestination()
}
